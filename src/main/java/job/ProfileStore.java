package job;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.config.GdprConfig;
import app.config.RemoteConfig;
import app.config.RemoteConfigImpl;
import deeplink.InstantAppDeeplink;
import json.Json;
import json.JsonMap;
import payload.LinkType;
import tracking.EventQueue;

/**
 * The tracker's stored state, kept for the life of the process: the init response and its time, the device,
 * the install, the settings and the event queue.
 */
@AnyThread
public final class ProfileStore {

    private final Init init = new Init();
    private final Main main = new Main();
    private final Install install = new Install();
    private final Settings settings = new Settings();
    private final EventQueue queue = new EventQueue();

    @NonNull
    public Init init() {
        return init;
    }

    @NonNull
    public Main main() {
        return main;
    }

    @NonNull
    public Install install() {
        return install;
    }

    @NonNull
    public Settings getSettings() {
        return settings;
    }

    @NonNull
    public EventQueue getQueue() {
        return queue;
    }

    /**
     * Restricted while the init config says consent is required (enabled and applies): no consent is given here.
     */
    public boolean isConsentRestricted() {
        GdprConfig consent = init.getResponse().getPrivacy().getIntelligentConsent();
        return consent.isGdprEnabled() && consent.isGdprApplies();
    }

    /** The init response, defaults until an init is stored, and the time of that init (0 before). */
    public static final class Init {
        private volatile RemoteConfig response = RemoteConfigImpl.defaults();
        private volatile long runtime;

        @NonNull
        public RemoteConfig getResponse() {
            return response;
        }

        public long getRuntime() {
            return runtime;
        }

        public synchronized void setResponse(@NonNull RemoteConfig response, long runtimeMillis) {
            this.response = response;
            this.runtime = runtimeMillis;
            LinkType.setUrls(response.getNetworking().getUrls());
        }
    }

    /** The device and its starts. */
    public static final class Main {
        private final String deviceId = UUID.randomUUID().toString();

        public int getStartCount() {
            return 1;
        }

        @Nullable
        public String getInstantAppReferrer() {
            return null;
        }

        @Nullable
        public String getCustomDeviceId() {
            return null;
        }

        @NonNull
        public String getDeviceId() {
            return deviceId;
        }
    }

    /** The install: the deeplink an instant app was opened with. */
    public static final class Install {
        private volatile InstantAppDeeplink instantAppDeeplink;

        public void setInstantAppDeeplink(@NonNull InstantAppDeeplink deeplink) {
            this.instantAppDeeplink = deeplink;
        }
    }

    /** The app's settings. */
    public static final class Settings {
        private volatile JsonMap defaultParameters = Json.build();

        @NonNull
        public JsonMap getDefaultParameters() {
            return defaultParameters;
        }

        public void setDefaultParameters(@NonNull JsonMap defaultParameters) {
            this.defaultParameters = defaultParameters;
        }
    }
}
