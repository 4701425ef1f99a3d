package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.Json;
import json.JsonMap;
import util.TimeUtil;

/**
 * Sessions are on by default, with a minimum of 30 seconds and a window of 600 seconds.
 */
@AnyThread
public final class SessionsConfigImpl implements SessionsConfig {

    private final boolean enabled;

    private final double minimum;

    private final double window;

    /**
     * Instantiates a new Session config.
     */
    private SessionsConfigImpl() {
        this.enabled = true;
        this.minimum = 30.0;
        this.window = 600.0;
    }

    /**
     * Returns a new Sessions Config instance with default values.
     */
    @NonNull
    public static SessionsConfig defaults() {
        return new SessionsConfigImpl();
    }

    /**
     * Returns a new Sessions Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static SessionsConfig fromBundle(@NonNull JsonMap bundle) {
        boolean enabled = bundle.getBoolean("enabled", Boolean.TRUE);
        // Both values are in seconds and may be fractional. A missing key falls back to the same
        // default as the constructor.
        double minimum = bundle.getDouble("minimum", 30.0);
        double window = bundle.getDouble("window", 600.0);
        return new SessionsConfigImpl(enabled, minimum, window);
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        JsonMap bundle = Json.build();
        bundle.setBoolean("enabled", enabled);
        bundle.setDouble("minimum", minimum);
        bundle.setDouble("window", window);
        return bundle;
    }

    /**
     * Return the session window in milliseconds.
     *
     * @return A window in milliseconds.
     */
    @Override
    public long getWindowMillis() {
        // A window of 600.0 seconds gives 600000 milliseconds.
        return TimeUtil.secondsToMillis(window);
    }

    /**
     * Return the minimum session time in milliseconds.
     *
     * @return A minimum in milliseconds.
     */
    @Override
    public long getMinimumMillis() {
        // A minimum of 30.0 seconds gives 30000 milliseconds.
        return TimeUtil.secondsToMillis(minimum);
    }

    /**
     * Flag to control if sessions are enabled.
     *
     * @return {@code true} for enabled, {@code false} otherwise.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private SessionsConfigImpl(boolean enabled, double minimum, double window) {
        this.enabled = enabled;
        this.minimum = minimum;
        this.window = window;
    }
}
