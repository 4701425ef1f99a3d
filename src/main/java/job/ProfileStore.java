package job;

import android.content.Context;
import android.content.SharedPreferences;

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
import org.json.JSONException;
import payload.LinkType;
import tracking.EventQueue;

/**
 * The tracker's stored state: the init response and its time, the device, the install, the settings and the event
 * queue. The device id, the start count and the default parameters are kept in the app's preferences between
 * starts; the rest lives as long as the process.
 */
@AnyThread
public final class ProfileStore {

    private final Init init = new Init();
    private final Main main;
    private final Install install = new Install();
    private final Settings settings;
    /**
     * Not written to preferences here; queued events last only as long as this store.
     */
    private final EventQueue queue = new EventQueue();

    /** Opens the stored profile and counts this start. */
    public ProfileStore(@NonNull Context context) {
        // Private to this app. The keys device_id, start_count and default_parameters in this file
        // are what survive between starts.
        SharedPreferences preferences = context.getSharedPreferences("tracker_profile", Context.MODE_PRIVATE);
        // Each ProfileStore built counts one start, so a second instance in the same process
        // counts the start twice.
        main = new Main(preferences);
        settings = new Settings(preferences);
    }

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
        // Both flags must be true; consent enabled alone does not restrict.
        return consent.isGdprEnabled() && consent.isGdprApplies();
    }

    /** The init response, defaults until an init is stored, and the time of that init (0 before). */
    public static final class Init {
        /**
         * Volatile, so readers on any thread see a newly stored response without taking the lock.
         */
        private volatile RemoteConfig response = RemoteConfigImpl.defaults();
        private volatile long runtime;

        @NonNull
        public RemoteConfig getResponse() {
            return response;
        }

        public long getRuntime() {
            return runtime;
        }

        /**
         * Synchronized so two stores cannot interleave their response, runtime and URLs. The
         * getters do not lock, so a reader may briefly see the new response with the old runtime.
         */
        public synchronized void setResponse(@NonNull RemoteConfig response, long runtimeMillis) {
            this.response = response;
            this.runtime = runtimeMillis;
            // Every LinkType picks up the new URLs, including payloads already built whose own URL
            // is not valid, since they read it when sent.
            LinkType.setUrls(response.getNetworking().getUrls());
        }
    }

    /** The device and its starts, the first start being 1. */
    public static final class Main {
        private final String deviceId;
        private final int startCount;

        Main(@NonNull SharedPreferences preferences) {
            String stored = preferences.getString("device_id", null);
            // First start makes a random UUID; later starts reuse the stored one until the
            // preferences are cleared.
            deviceId = stored != null ? stored : UUID.randomUUID().toString();
            // Stored count plus one: nothing stored gives 1, 4 stored gives 5. Past
            // Integer.MAX_VALUE it wraps negative.
            startCount = preferences.getInt("start_count", 0) + 1;
            // apply() writes in the background; the in-memory values are used at once either way.
            preferences.edit().putString("device_id", deviceId).putInt("start_count", startCount).apply();
        }

        public int getStartCount() {
            return startCount;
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
        /**
         * Volatile, so a deeplink set on one thread is seen on others.
         */
        private volatile InstantAppDeeplink instantAppDeeplink;

        public void setInstantAppDeeplink(@NonNull InstantAppDeeplink deeplink) {
            this.instantAppDeeplink = deeplink;
        }
    }

    /** The app's settings. */
    public static final class Settings {
        @NonNull
        private final SharedPreferences preferences;
        private volatile JsonMap defaultParameters;

        Settings(@NonNull SharedPreferences preferences) {
            this.preferences = preferences;
            try {
                // Nothing stored yet reads as "{}", an empty map.
                defaultParameters = Json.parse(preferences.getString("default_parameters", "{}"));
            } catch (JSONException e) {
                // Only text written by setDefaultParameters is stored, and it always parses back.
                throw new IllegalStateException(e);
            }
        }

        @NonNull
        public JsonMap getDefaultParameters() {
            // The live map, not a copy: edits to it stay in memory and are saved only by
            // setDefaultParameters.
            return defaultParameters;
        }

        public void setDefaultParameters(@NonNull JsonMap defaultParameters) {
            this.defaultParameters = defaultParameters;
            // Stores the map's text as it is now; later edits to the same map are not saved until
            // the next call.
            preferences.edit().putString("default_parameters", defaultParameters.toString()).apply();
        }
    }
}
