// Stand-in of the platform: a logger.
package kd.bos.logging;

/**
 * warn has no format overload.
 */
public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable cause);

    void error(String format, Object... args);

    void error(Throwable cause);
}
