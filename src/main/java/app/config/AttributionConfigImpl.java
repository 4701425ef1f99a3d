package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.Json;
import json.JsonMap;
import util.TimeUtil;

/**
 * Attribution is on by default, with a wait of three seconds before fetching.
 */
@AnyThread
public final class AttributionConfigImpl implements AttributionConfig {

    private final boolean enabled;

    private final double waitSeconds;

    /**
     * Instantiates a new Attribution config.
     */
    private AttributionConfigImpl() {
        this.enabled = true;
        // Stored in seconds, as in the JSON, and converted only when read. For example, 3.0
        // seconds gives 3000 from getWaitMillis.
        this.waitSeconds = 3.0;
    }

    /**
     * Returns a new Attribution Config instance with default values.
     */
    @NonNull
    public static AttributionConfig defaults() {
        return new AttributionConfigImpl();
    }

    /**
     * Returns a new Attribution Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static AttributionConfig fromBundle(@NonNull JsonMap bundle) {
        boolean enabled = bundle.getBoolean("enabled", Boolean.TRUE);
        // The wait may be fractional. A value of 0.5 reads back as 500 milliseconds.
        double waitSeconds = bundle.getDouble("wait", 3.0);
        return new AttributionConfigImpl(enabled, waitSeconds);
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        JsonMap bundle = Json.build();
        bundle.setBoolean("enabled", enabled);
        bundle.setDouble("wait", waitSeconds);
        return bundle;
    }

    /**
     * The time in milliseconds to wait until attempting to fetch the attribution.
     *
     * @return The wait in milliseconds.
     */
    @Override
    public long getWaitMillis() {
        // The stored value stays a double in seconds. The conversion to milliseconds happens on
        // every call and is not cached.
        return TimeUtil.secondsToMillis(waitSeconds);
    }

    /**
     * Flag to control if attribution is enabled.
     *
     * @return {@code true} for enabled, {@code false} otherwise.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private AttributionConfigImpl(boolean enabled, double waitSeconds) {
        this.enabled = enabled;
        this.waitSeconds = waitSeconds;
    }
}
