// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {
    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable throwable);

    void warn(String message, Throwable throwable);

    void error(String message, Object... args);

    void error(Throwable throwable);

    void error(String message, Throwable throwable);
}
