// Stand-in of the platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable cause);

    void error(Throwable cause);
}
