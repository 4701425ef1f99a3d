/*
 * Holds one process-wide set of providers, made eagerly with the class, so getInstance always
 * hands back the same set. Most are plain Provider instances. Location, session, reporting and
 * privacy use subclasses that add their own way of publishing. Each provider keeps its last
 * published value and replays it to any observer subscribed later, so a value published before
 * subscribing is still delivered.
 */
package core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

import analytics.PrivacyInfo;

/**
 * The providers whose values go into the reports; init subscribes the observers of {@link ConfigValues} to them.
 */
public final class ComponentRegistry {
    /**
     * Built during class initialisation, which the JVM runs once, so there is no lazy check and no
     * lock.
     */
    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    public final LocationProvider locationProvider = new LocationProvider();
    public final Provider<JSONObject> deviceProvider = new Provider<>();
    public final Provider<Boolean> networkProvider = new Provider<>();
    public final Provider<Boolean> appStateProvider = new Provider<>();
    public final Provider<String> lifecycleProvider = new Provider<>();
    public final SessionProvider sessionProvider = new SessionProvider();
    public final Provider<JSONObject> userProvider = new Provider<>();
    public final Provider<Boolean> consentProvider = new Provider<>();
    public final ReportingProvider reportingProvider = new ReportingProvider();
    public final Provider<String> localeProvider = new Provider<>();
    public final Provider<String> installProvider = new Provider<>();
    public final PrivacyProvider privacyProvider = new PrivacyProvider();
    public final Provider<JSONObject> eventProvider = new Provider<>();
    public final Provider<JSONObject> errorProvider = new Provider<>();
    public final Provider<JSONObject> configProvider = new Provider<>();

    private ComponentRegistry() {
    }

    /** Never null. */
    public static ComponentRegistry getInstance() {
        return INSTANCE;
    }

    /** The device's last known location, published only while location reporting is on. */
    public static final class LocationProvider extends Provider<Location> {
        /**
         * Defaults to false, so refresh publishes null until reporting is switched on. It is
         * volatile so a change made on one thread is seen by refresh on another.
         */
        private volatile boolean reportLocation;

        public void setReportLocation(boolean report) {
            reportLocation = report;
        }

        /**
         * Publishes null when reporting is off, the location service is missing, the permission is
         * lacking or no fix is cached. Observers then overwrite their last location with null
         * instead of keeping a stale one.
         */
        void refresh(Context context) {
            Location location = null;
            if (reportLocation) {
                try {
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // PASSIVE_PROVIDER returns a fix that other providers or apps already
                    // obtained, without asking for new location updates.
                    location = manager == null ? null : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (SecurityException e) {
                    Logger.warn("LocationProvider", "No location permission");
                }
            }
            publish(location);
        }
    }

    /** The current session id (null between sessions); autoStart starts a session with the first activity. */
    public static final class SessionProvider extends Provider<String> {
        /**
         * Public and volatile, so any thread can switch automatic session start off before the
         * first activity appears.
         */
        public volatile boolean autoStart = true;
    }

    public static final class PrivacyProvider extends Provider<PrivacyInfo> {
        /**
         * Publishes the given object as is; a null replaces every observer's last value with null.
         */
        public void updatePrivacyInfo(PrivacyInfo info) {
            publish(info);
        }
    }
}
