/*
 * Gathers fourteen configuration sections into one object with final fields and converts the whole
 * set to and from a single JSON map, each section under its own key. fromBundle pulls each sub-map
 * by key and hands it to that section's factory; toBundle asks each section to serialize itself
 * and stores the result under the same key. The private no-argument constructor instead fills
 * every section from that section's own defaults. Some section types are read with fromJson and
 * written with toJson while others use fromBundle and toBundle, so each key must be paired with
 * the matching method on both sides.
 */
package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.Json;
import json.JsonMap;

/**
 * Every field is final and assigned once in a constructor; no method here reassigns or replaces a
 * section.
 */
@AnyThread
public final class RemoteConfigImpl implements RemoteConfig {

    /**
     * Each section field is assigned by both constructors, and the getters return it unchanged.
     */
    @NonNull
    private final AttributionConfig attribution;

    @NonNull
    private final ConfigSettings config;

    @NonNull
    private final DeeplinksConfig deeplinks;

    @NonNull
    private final OverrideSettings general;

    /**
     * Serialized under huawei_referrer; field names and JSON keys differ in naming style, as also
     * for installReferrer, instantApps, pushNotifications and samsungReferrer.
     */
    @NonNull
    private final RetryLimit huaweiReferrer;

    @NonNull
    private final ResendSettings install;

    @NonNull
    private final RetryPolicy installReferrer;

    @NonNull
    private final DeeplinkSettings instantApps;

    @NonNull
    private final TrackingSettings networking;

    @NonNull
    private final PrivacyConfig privacy;

    @NonNull
    private final PushConfig pushNotifications;

    @NonNull
    private final SamsungReferrerConfig samsungReferrer;

    @NonNull
    private final SessionsConfig sessions;

    /**
     * Stored under the meta_referrer key and typed as SourcesSettings; the key is fixed by this
     * class, not derived from the type name.
     */
    @NonNull
    private final SourcesSettings metaReferrer;

    /**
     * Instantiates a new Remote config.
     */
    private RemoteConfigImpl() {
        // Each section supplies its own defaults, so a default remote config is just those
        // per-section defaults combined; changing a section's defaults changes what this
        // constructor produces.
        this.attribution = AttributionConfigImpl.defaults();
        this.config = ConfigSettingsImpl.defaults();
        this.deeplinks = DeeplinksConfigImpl.defaults();
        this.general = OverrideConfig.defaults();
        this.huaweiReferrer = RetryLimitConfig.defaults();
        this.install = ResendConfig.defaults();
        this.installReferrer = RetryPolicyConfig.defaults();
        this.instantApps = DeeplinkConfig.defaults();
        this.networking = TrackingConfig.defaults();
        this.privacy = PrivacyConfigImpl.defaults();
        this.pushNotifications = PushConfigImpl.defaults();
        this.samsungReferrer = SamsungReferrerConfigImpl.defaults();
        this.sessions = SessionsConfigImpl.defaults();
        this.metaReferrer = SourcesConfig.defaults();
    }

    /**
     * Returns a new Remote Config instance with default values.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static RemoteConfig defaults() {
        // Builds a new instance on every call rather than returning a shared one.
        return new RemoteConfigImpl();
    }

    /**
     * Returns a new Remote Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static RemoteConfig fromBundle(@NonNull JsonMap bundle) {
        // Each section map is fetched with the flag true and passed to the section factory without
        // a null check. Inside a section, missing entries take that factory's per-key defaults;
        // for example, an attribution map with no wait entry gives a wait of 3.0 seconds, and one
        // with no enabled entry stays enabled.
        AttributionConfig attribution = AttributionConfigImpl.fromBundle(bundle.getJsonMap("attribution", true));
        ConfigSettings config = ConfigSettingsImpl.fromBundle(bundle.getJsonMap("config", true));
        DeeplinksConfig deeplinks = DeeplinksConfigImpl.fromBundle(bundle.getJsonMap("deeplinks", true));
        // This and the other OverrideConfig, RetryLimitConfig, ResendConfig, RetryPolicyConfig,
        // DeeplinkConfig, TrackingConfig and SourcesConfig sections use fromJson; toBundle mirrors
        // them with toJson.
        OverrideSettings general = OverrideConfig.fromJson(bundle.getJsonMap("general", true));
        RetryLimit huaweiReferrer = RetryLimitConfig.fromJson(bundle.getJsonMap("huawei_referrer", true));
        ResendSettings install = ResendConfig.fromJson(bundle.getJsonMap("install", true));
        RetryPolicy installReferrer = RetryPolicyConfig.fromJson(bundle.getJsonMap("install_referrer", true));
        DeeplinkSettings instantApps = DeeplinkConfig.fromJson(bundle.getJsonMap("instant_apps", true));
        TrackingSettings networking = TrackingConfig.fromJson(bundle.getJsonMap("networking", true));
        PrivacyConfig privacy = PrivacyConfigImpl.fromBundle(bundle.getJsonMap("privacy", true));
        PushConfig pushNotifications = PushConfigImpl.fromBundle(bundle.getJsonMap("push_notifications", true));
        SamsungReferrerConfig samsungReferrer = SamsungReferrerConfigImpl.fromBundle(bundle.getJsonMap("samsung_referrer", true));
        SessionsConfig sessions = SessionsConfigImpl.fromBundle(bundle.getJsonMap("sessions", true));
        SourcesSettings metaReferrer = SourcesConfig.fromJson(bundle.getJsonMap("meta_referrer", true));
        // Arguments must follow the constructor's parameter order, which lists the sections
        // alphabetically by field name except metaReferrer, which comes last.
        return new RemoteConfigImpl(
                attribution,
                config,
                deeplinks,
                general,
                huaweiReferrer,
                install,
                installReferrer,
                instantApps,
                networking,
                privacy,
                pushNotifications,
                samsungReferrer,
                sessions,
                metaReferrer
        );
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        // Writes the same fourteen keys that fromBundle reads, each produced by the section's own
        // serializer; a section added here must also be read in fromBundle, and the reverse, or it
        // will not survive a round trip.
        JsonMap bundle = Json.build();
        bundle.setJsonMap("attribution", attribution.toBundle());
        bundle.setJsonMap("config", config.toBundle());
        bundle.setJsonMap("deeplinks", deeplinks.toBundle());
        bundle.setJsonMap("general", general.toJson());
        bundle.setJsonMap("huawei_referrer", huaweiReferrer.toJson());
        bundle.setJsonMap("install", install.toJson());
        bundle.setJsonMap("install_referrer", installReferrer.toJson());
        bundle.setJsonMap("instant_apps", instantApps.toJson());
        bundle.setJsonMap("networking", networking.toJson());
        bundle.setJsonMap("privacy", privacy.toBundle());
        bundle.setJsonMap("push_notifications", pushNotifications.toBundle());
        bundle.setJsonMap("samsung_referrer", samsungReferrer.toBundle());
        bundle.setJsonMap("sessions", sessions.toBundle());
        bundle.setJsonMap("meta_referrer", metaReferrer.toJson());
        return bundle;
    }

    /**
     * Attribution configuration.
     *
     * @return The attribution config.
     */
    @Override
    @NonNull
    public AttributionConfig getAttribution() {
        // Getters return the stored section objects themselves, not copies, unlike the list
        // getters in PrivacyConfigImpl.
        return attribution;
    }

    /**
     * Samsung referrer configuration.
     *
     * @return The samsung referrer config.
     */
    @Override
    @NonNull
    public SamsungReferrerConfig getSamsungReferrer() {
        return samsungReferrer;
    }

    /**
     * Meta referrer configuration.
     *
     * @return The meta referrer config.
     */
    @Override
    @NonNull
    public SourcesSettings getMetaReferrer() {
        // Returns the section read from and written to the meta_referrer key.
        return metaReferrer;
    }

    /**
     * Install referrer configuration.
     *
     * @return The install referrer config.
     */
    @Override
    @NonNull
    public RetryPolicy getInstallReferrer() {
        return installReferrer;
    }

    /**
     * Install configuration.
     *
     * @return The install config.
     */
    @Override
    @NonNull
    public ResendSettings getInstall() {
        return install;
    }

    /**
     * Huawei referrer configuration.
     *
     * @return The huawei referrer config.
     */
    @Override
    @NonNull
    public RetryLimit getHuaweiReferrer() {
        return huaweiReferrer;
    }

    /**
     * Instant apps configuration.
     *
     * @return The instant apps config.
     */
    @Override
    @NonNull
    public DeeplinkSettings getInstantApps() {
        return instantApps;
    }

    /**
     * Remote config configuration.
     *
     * @return The config config.
     */
    @Override
    @NonNull
    public ConfigSettings getConfig() {
        // The section under the config key, which carries the staleness and init token settings.
        return config;
    }

    /**
     * The general overrides.
     *
     * @return The general overrides.
     */
    @Override
    @NonNull
    public OverrideSettings getGeneral() {
        return general;
    }

    /**
     * Session configuration.
     *
     * @return The sessions config.
     */
    @Override
    @NonNull
    public SessionsConfig getSessions() {
        return sessions;
    }

    /**
     * Networking configuration.
     *
     * @return The networking config.
     */
    @Override
    @NonNull
    public TrackingSettings getNetworking() {
        return networking;
    }

    /**
     * Deeplink configuration.
     */
    @Override
    @NonNull
    public DeeplinksConfig getDeeplinks() {
        return deeplinks;
    }

    /**
     * Privacy configuration.
     *
     * @return The privacy config.
     */
    @Override
    @NonNull
    public PrivacyConfig getPrivacy() {
        // Returns the same PrivacyConfig instance on every call; copying happens only inside its
        // own list getters.
        return privacy;
    }

    /**
     * Push notification configuration.
     *
     * @return The push notifications config.
     */
    @Override
    @NonNull
    public PushConfig getPushNotifications() {
        return pushNotifications;
    }

    /**
     * Public, unlike the no-argument constructor, so callers can assemble a config from individual
     * sections; it stores each reference as given and performs no null check of its own.
     */
    public RemoteConfigImpl(@NonNull AttributionConfig attribution,
                     @NonNull ConfigSettings config,
                     @NonNull DeeplinksConfig deeplinks,
                     @NonNull OverrideSettings general,
                     @NonNull RetryLimit huaweiReferrer,
                     @NonNull ResendSettings install,
                     @NonNull RetryPolicy installReferrer,
                     @NonNull DeeplinkSettings instantApps,
                     @NonNull TrackingSettings networking,
                     @NonNull PrivacyConfig privacy,
                     @NonNull PushConfig pushNotifications,
                     @NonNull SamsungReferrerConfig samsungReferrer,
                     @NonNull SessionsConfig sessions,
                     @NonNull SourcesSettings metaReferrer) {
        this.attribution = attribution;
        this.config = config;
        this.deeplinks = deeplinks;
        this.general = general;
        this.huaweiReferrer = huaweiReferrer;
        this.install = install;
        this.installReferrer = installReferrer;
        this.instantApps = instantApps;
        this.networking = networking;
        this.privacy = privacy;
        this.pushNotifications = pushNotifications;
        this.samsungReferrer = samsungReferrer;
        this.sessions = sessions;
        this.metaReferrer = metaReferrer;
    }
}
