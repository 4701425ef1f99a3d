package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Configuration for intelligent consent settings.
 */
@AnyThread
public interface GdprConfig {

    /**
     * Returns a bundle representing this object.
     *
     * @return The bundle as a Json object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * Whether GDPR applies.
     *
     * @return {@code true} if it applies, {@code false} otherwise.
     */
    boolean isGdprApplies();

    /**
     * GDPR enabled.
     *
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    boolean isGdprEnabled();
}
