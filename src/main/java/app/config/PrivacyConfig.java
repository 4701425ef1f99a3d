package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;

import json.JsonMap;
import profile.Profile;

/**
 * Configuration for privacy settings.
 */
@AnyThread
public interface PrivacyConfig {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * Intelligent Consent configuration.
     *
     * @return The intelligent consent config.
     */
    @NonNull
    GdprConfig getIntelligentConsent();

    /**
     * Enable allowlisting mode for event names.
     *
     * @return {@code true} to enable, {@code false} otherwise.
     */
    boolean isAllowEventNamesEnabled();

    /**
     * List of event names to allowlist.
     *
     * @return The list.
     */
    @NonNull
    List<String> getAllowEventNames();

    /**
     * List of datapoints to denylist.
     *
     * @return The list.
     */
    @NonNull
    List<String> getDenyDatapoints();

    /**
     * List of identity links to denylist.
     *
     * @return The list.
     */
    @NonNull
    List<String> getDenyIdentityLinks();

    /**
     * List of custom ids to allowlist.
     *
     * @return The list.
     */
    @NonNull
    List<String> getAllowCustomIds();

    /**
     * List of profiles.
     *
     * @return The list.
     */
    @NonNull
    List<Profile> getProfiles();

    /**
     * List of event names to denylist.
     *
     * @return The list.
     */
    @NonNull
    List<String> getDenyEventNames();
}
