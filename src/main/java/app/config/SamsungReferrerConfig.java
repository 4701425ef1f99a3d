package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Configuration for samsung referrer settings.
 */
@AnyThread
public interface SamsungReferrerConfig {

    /**
     * Returns a bundle representing this object.
     *
     * @return The bundle as a Json object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * The timeout.
     *
     * @return The timeout in milliseconds.
     */
    long getTimeoutMillis();

    /**
     * The number of retries.
     *
     * @return The retries.
     */
    int getRetries();

    /**
     * Flag to control if the samsung referrer should be used.
     *
     * @return {@code true} for enabled, {@code false} otherwise.
     */
    boolean isEnabled();
}
