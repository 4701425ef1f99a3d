package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Configuration for config settings.
 */
@AnyThread
public interface ConfigSettings {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * The init token.
     *
     * @return The init token.
     */
    @NonNull
    String getInitToken();

    /**
     * Return the staleness of the config in milliseconds.
     *
     * @return The staleness in milliseconds as a long.
     */
    long getStalenessMillis();
}
