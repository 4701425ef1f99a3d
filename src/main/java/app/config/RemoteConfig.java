package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Configuration for remote config settings.
 */
@AnyThread
public interface RemoteConfig {

    /**
     * Returns a bundle representing this object.
     */
    @NonNull
    JsonMap toBundle();

    /**
     * Attribution configuration.
     *
     * @return The attribution config.
     */
    @NonNull
    AttributionConfig getAttribution();

    /**
     * Samsung referrer configuration.
     *
     * @return The samsung referrer config.
     */
    @NonNull
    SamsungReferrerConfig getSamsungReferrer();

    /**
     * Meta referrer configuration.
     *
     * @return The meta referrer config.
     */
    @NonNull
    SourcesSettings getMetaReferrer();

    /**
     * Install referrer configuration.
     *
     * @return The install referrer config.
     */
    @NonNull
    RetryPolicy getInstallReferrer();

    /**
     * Install configuration.
     *
     * @return The install config.
     */
    @NonNull
    ResendSettings getInstall();

    /**
     * Huawei referrer configuration.
     *
     * @return The huawei referrer config.
     */
    @NonNull
    RetryLimit getHuaweiReferrer();

    /**
     * Instant apps configuration.
     *
     * @return The instant apps config.
     */
    @NonNull
    DeeplinkSettings getInstantApps();

    /**
     * Remote config configuration.
     *
     * @return The config config.
     */
    @NonNull
    ConfigSettings getConfig();

    /**
     * The general overrides.
     *
     * @return The general overrides.
     */
    @NonNull
    OverrideSettings getGeneral();

    /**
     * Session configuration.
     *
     * @return The sessions config.
     */
    @NonNull
    SessionsConfig getSessions();

    /**
     * Networking configuration.
     *
     * @return The networking config.
     */
    @NonNull
    TrackingSettings getNetworking();

    /**
     * Deeplink configuration.
     */
    @NonNull
    DeeplinksConfig getDeeplinks();

    /**
     * Privacy configuration.
     *
     * @return The privacy config.
     */
    @NonNull
    PrivacyConfig getPrivacy();

    /**
     * Push notification configuration.
     *
     * @return The push notifications config.
     */
    @NonNull
    PushConfig getPushNotifications();
}
