package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.Json;
import json.JsonMap;
import util.TimeUtil;

/**
 * Holds the staleness window and the init token. Both come from the "config" section.
 */
@AnyThread
public final class ConfigSettingsImpl implements ConfigSettings {

    private final double staleness;

    @NonNull
    private final String initToken;

    /**
     * Instantiates a new Config config.
     */
    private ConfigSettingsImpl() {
        // The default staleness is 14400 seconds, which is 14400000 milliseconds or four hours.
        this.staleness = 14400.0;
        this.initToken = "";
    }

    /**
     * Returns a new Config Config instance with default values.
     */
    @NonNull
    public static ConfigSettings defaults() {
        return new ConfigSettingsImpl();
    }

    /**
     * Returns a new Config Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static ConfigSettings fromBundle(@NonNull JsonMap bundle) {
        // Staleness is given in seconds and may be fractional. A missing value uses the same 14400
        // seconds as the defaults.
        double staleness = bundle.getDouble("staleness", 14400.0);
        String initToken = bundle.getString("init_token", "");
        return new ConfigSettingsImpl(staleness, initToken);
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        JsonMap bundle = Json.build();
        bundle.setDouble("staleness", staleness);
        bundle.setString("init_token", initToken);
        return bundle;
    }

    /**
     * The init token.
     *
     * @return The init token.
     */
    @Override
    @NonNull
    public String getInitToken() {
        return initToken;
    }

    /**
     * Return the staleness of the config in milliseconds.
     *
     * @return The staleness in milliseconds as a long.
     */
    @Override
    public long getStalenessMillis() {
        // Converted on each read. For example, 14400.0 seconds gives 14400000 milliseconds.
        return TimeUtil.secondsToMillis(staleness);
    }

    private ConfigSettingsImpl(double staleness, @NonNull String initToken) {
        this.staleness = staleness;
        this.initToken = initToken;
    }
}
