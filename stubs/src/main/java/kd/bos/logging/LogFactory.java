// Stand-in of the platform: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps info, warn and error to INFO, WARNING and SEVERE levels.
 */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(() -> format(format, args));
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable cause) {
                logger.log(Level.SEVERE, message, cause);
            }

            @Override
            public void error(String format, Object... args) {
                logger.severe(() -> format(format, args));
            }

            @Override
            public void error(Throwable cause) {
                logger.log(Level.SEVERE, String.valueOf(cause), cause);
            }
        };
    }

    /** Fills the {} placeholders of a message in order. */
    private static String format(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // One argument 7 turns "a {} b {}" into "a 7 b {}"; extra arguments are dropped.
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }
}
