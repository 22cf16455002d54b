package kd.bos.logging;

/**
 * Stand-in for the platform's logger: messages with "{}" placeholders; a trailing throwable is
 * printed with its stack trace.
 */
public interface Log {

    boolean isInfoEnabled();

    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
