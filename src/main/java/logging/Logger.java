package logging;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * A logger for one domain and one component, writing to the Android log.
 */
public final class Logger {

    @NonNull
    private final String tag;

    Logger(@NonNull String domain, @NonNull String name) {
        // The tag is domain and name joined by a slash: "net" and "Event" give "net/Event".
        this.tag = domain + "/" + name;
    }

    public void debug(@NonNull String message) {
        Log.d(tag, message);
    }

    public void trace(@NonNull String message) {
        Log.v(tag, message);
    }

    /**
     * Package-private; other packages log at info level through LoggerFactory.logDiagnostic.
     */
    void info(@NonNull String message) {
        Log.i(tag, message);
    }
}
