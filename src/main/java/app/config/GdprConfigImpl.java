package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.Json;
import json.JsonMap;

/**
 * Intelligent Consent configuration.
 */
@AnyThread
public final class GdprConfigImpl implements GdprConfig {

    private final boolean gdprEnabled;

    private final boolean gdprApplies;

    /**
     * Both flags default to false when there is no consent configuration.
     */
    private GdprConfigImpl() {
        this.gdprEnabled = false;
        this.gdprApplies = false;
    }

    /**
     * Returns a new Intelligent Consent Config instance with default values.
     *
     * @return The default config.
     */
    @NonNull
    public static GdprConfig defaults() {
        return new GdprConfigImpl();
    }

    /**
     * Returns a new Intelligent Consent Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @NonNull
    public static GdprConfig fromBundle(@NonNull JsonMap bundle) {
        // A missing or non-boolean value reads as false, which matches the defaults. Each flag is
        // read independently, so a bundle may set one without the other.
        boolean gdprEnabled = bundle.getBoolean("gdpr_enabled", Boolean.FALSE);
        boolean gdprApplies = bundle.getBoolean("gdpr_applies", Boolean.FALSE);
        return new GdprConfigImpl(gdprEnabled, gdprApplies);
    }

    /**
     * Returns a bundle representing this object.
     *
     * @return The bundle as a Json object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        // Always writes both keys, so a stored bundle never relies on the fallback values.
        JsonMap bundle = Json.build();
        bundle.setBoolean("gdpr_enabled", gdprEnabled);
        bundle.setBoolean("gdpr_applies", gdprApplies);
        return bundle;
    }

    /**
     * Whether GDPR applies.
     *
     * @return {@code true} if it applies, {@code false} otherwise.
     */
    @Override
    public boolean isGdprApplies() {
        return gdprApplies;
    }

    /**
     * GDPR enabled.
     *
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    @Override
    public boolean isGdprEnabled() {
        return gdprEnabled;
    }

    private GdprConfigImpl(boolean gdprEnabled, boolean gdprApplies) {
        this.gdprEnabled = gdprEnabled;
        this.gdprApplies = gdprApplies;
    }
}
