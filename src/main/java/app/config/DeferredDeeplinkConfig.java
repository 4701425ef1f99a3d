package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;

/**
 * Configuration for deferred deeplink settings.
 */
@AnyThread
public interface DeferredDeeplinkConfig {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * The match flag.
     *
     * @return {@code true} for match, otherwise {@code false}.
     */
    boolean isMatch();

    /**
     * The deferred deeplink.
     *
     * @return The deferred deeplink or {@code null}.
     */
    @Nullable
    JsonMap getDeeplink();
}
