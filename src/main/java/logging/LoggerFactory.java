package logging;

import androidx.annotation.NonNull;

/**
 * Makes the loggers of the SDK's components.
 */
public final class LoggerFactory {

    /**
     * One shared factory; it holds no state.
     */
    private static final LoggerFactory INSTANCE = new LoggerFactory();

    private LoggerFactory() {
    }

    @NonNull
    public static LoggerFactory getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Logger createLogger(@NonNull String domain, @NonNull String name) {
        // A new Logger on each call; none are cached.
        return new Logger(domain, name);
    }

    /**
     * Logs a diagnostic message, one that is shown at info level.
     */
    public static void logDiagnostic(@NonNull Logger logger, @NonNull String message) {
        // Lets other packages log at info level.
        logger.info(message);
    }
}
