// Stand-in for the platform's log factory: logs go to java.util.logging, errors only by default.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    /**
     * Every info and warn message is written at FINE, so under the default java.util.logging level
     * it is dropped even when isInfoEnabled or isWarnEnabled reports true; the platform logger
     * writes each message at its own level.
     */
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            public boolean isWarnEnabled() {
                return logger.isLoggable(Level.WARNING);
            }

            public void debug(String message, Object... args) {
                logger.log(Level.FINE, message, args);
            }

            public void info(String message, Object... args) {
                logger.log(Level.FINE, message, args);
            }

            public void warn(String message, Object... args) {
                logger.log(Level.FINE, message, args);
            }

            public void warn(Throwable throwable) {
                logger.log(Level.FINE, String.valueOf(throwable), throwable);
            }

            public void warn(String message, Throwable throwable) {
                logger.log(Level.FINE, message, throwable);
            }

            public void error(String message, Object... args) {
                logger.log(Level.SEVERE, message, args);
            }

            public void error(Throwable throwable) {
                logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
            }

            public void error(String message, Throwable throwable) {
                logger.log(Level.SEVERE, message, throwable);
            }
        };
    }
}
