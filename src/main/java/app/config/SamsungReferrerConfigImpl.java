package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.Json;
import json.JsonMap;
import util.TimeUtil;

/**
 * Samsung referrer lookup is on by default, with one retry, a one-second retry wait and a
 * ten-second timeout.
 */
@AnyThread
public final class SamsungReferrerConfigImpl implements SamsungReferrerConfig {

    private final boolean enabled;

    private final int retries;

    /**
     * retryWait is read and written in JSON but has no getter here. It is kept so that toBundle
     * preserves the value.
     */
    private final double retryWait;

    private final double timeout;

    private SamsungReferrerConfigImpl() {
        this.enabled = true;
        this.retries = 1;
        this.retryWait = 1.0;
        this.timeout = 10.0;
    }

    /**
     * Returns a new Samsung Referrer Config instance with default values.
     */
    @NonNull
    public static SamsungReferrerConfig defaults() {
        return new SamsungReferrerConfigImpl();
    }

    /**
     * Returns a new Samsung Referrer Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static SamsungReferrerConfig fromBundle(@NonNull JsonMap bundle) {
        boolean enabled = bundle.getBoolean("enabled", Boolean.TRUE);
        // Retries is a plain int taken from JSON. Only the default of 1 applies when the key is
        // missing or unreadable.
        int retries = bundle.getInt("retries", 1);
        double retryWait = bundle.getDouble("retry_wait", 1.0);
        double timeout = bundle.getDouble("timeout", 10.0);
        return new SamsungReferrerConfigImpl(enabled, retries, retryWait, timeout);
    }

    /**
     * Returns a bundle representing this object.
     *
     * @return The bundle as a Json object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        JsonMap bundle = Json.build();
        bundle.setBoolean("enabled", enabled);
        bundle.setInt("retries", retries);
        bundle.setDouble("retry_wait", retryWait);
        bundle.setDouble("timeout", timeout);
        return bundle;
    }

    /**
     * The timeout.
     *
     * @return The timeout in milliseconds.
     */
    @Override
    public long getTimeoutMillis() {
        // A timeout of 10.0 seconds gives 10000 milliseconds.
        return TimeUtil.secondsToMillis(timeout);
    }

    /**
     * The number of retries.
     *
     * @return The retries.
     */
    @Override
    public int getRetries() {
        return retries;
    }

    /**
     * Flag to control if the samsung referrer should be used.
     *
     * @return {@code true} for enabled, {@code false} otherwise.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private SamsungReferrerConfigImpl(boolean enabled, int retries, double retryWait, double timeout) {
        this.enabled = enabled;
        this.retries = retries;
        this.retryWait = retryWait;
        this.timeout = timeout;
    }
}
