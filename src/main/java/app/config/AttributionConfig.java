package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Configuration for attribution settings.
 */
@AnyThread
public interface AttributionConfig {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * The time in milliseconds to wait until attempting to fetch the attribution.
     *
     * @return The wait in milliseconds.
     */
    long getWaitMillis();

    /**
     * Flag to control if attribution is enabled.
     *
     * @return {@code true} for enabled, {@code false} otherwise.
     */
    boolean isEnabled();
}
