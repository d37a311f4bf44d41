package fi.selbenix.maggio.library;

public class LoggingThrowable extends Throwable {
    LoggingThrowable(String message, Throwable throwable) {
        // Example: message "could not get package info" with a NameNotFoundException "x" gives
        // "could not get package info (class ...NameNotFoundException: x)". Class.toString() adds
        // the "class " prefix.
        super(message + (throwable != null ? " (" + throwable.getClass().toString() + ": " + throwable.getMessage() + ")" : " (no exception)"));

        // Inject the stacktrace of the original exception
        // Using new LoggingThrowable().getStackTrace() still contains traces of this class and the
        // constructor. We want first item to be the location of the original reportException call
        if (throwable != null) {
            setStackTrace(throwable.getStackTrace());
        } else {
            // Without a cause, the trace is captured here and begins inside this constructor.
            setStackTrace(new Throwable().getStackTrace());
        }
    }
}
