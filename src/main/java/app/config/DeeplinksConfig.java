package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;

/**
 * Configuration for deeplinks settings.
 */
@AnyThread
public interface DeeplinksConfig {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * The minimum timeout in milliseconds.
     *
     * @return The minimum timeout.
     */
    long getTimeoutMinimumMillis();

    /**
     * The deferred prefetch configuration.
     *
     * @return The deferred prefetch configuration.
     */
    @Nullable
    DeferredDeeplinkConfig getDeferredPrefetch();

    /**
     * Enable allow deferred deeplinks.
     *
     * @return {@code true} for enabled, otherwise {@code false}.
     */
    boolean isAllowDeferred();

    /**
     * The maximum timeout in milliseconds.
     *
     * @return The maximum timeout.
     */
    long getTimeoutMaximumMillis();
}
