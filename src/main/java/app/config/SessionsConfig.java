package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Configuration for sessions settings.
 */
@AnyThread
public interface SessionsConfig {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * Return the session window in milliseconds.
     *
     * @return A window in milliseconds.
     */
    long getWindowMillis();

    /**
     * Return the minimum session time in milliseconds.
     *
     * @return A minimum in milliseconds.
     */
    long getMinimumMillis();

    /**
     * Flag to control if sessions are enabled.
     *
     * @return {@code true} for enabled, {@code false} otherwise.
     */
    boolean isEnabled();
}
