/*
 * Holds one eagerly made observer per provider in ComponentRegistry, with the same value types, so
 * each field mirrors the provider of the same name. An observer keeps only the last value handed
 * to it. get returns null until its provider has published, so every reader must handle null. The
 * fields are final, so subscriptions made once against these instances stay valid for the process.
 */
package core;

import org.json.JSONObject;

import analytics.PrivacyInfo;

import android.location.Location;

/**
 * The latest values of each provider, read when a report is built.
 */
public final class ConfigValues {
    private static final ConfigValues INSTANCE = new ConfigValues();

    public final Observer<Location> locationObserver = new Observer<>();
    public final Observer<JSONObject> deviceObserver = new Observer<>();
    public final Observer<Boolean> networkObserver = new Observer<>();
    public final Observer<Boolean> appStateObserver = new Observer<>();
    public final Observer<String> lifecycleObserver = new Observer<>();
    public final Observer<String> sessionObserver = new Observer<>();
    public final Observer<JSONObject> userObserver = new Observer<>();
    public final Observer<Boolean> consentObserver = new Observer<>();
    /**
     * Integer because ReportingProvider publishes the HTTP status of each report it sends, or -1
     * when the connection failed.
     */
    public final Observer<Integer> reportingObserver = new Observer<>();
    public final Observer<String> localeObserver = new Observer<>();
    public final Observer<String> installObserver = new Observer<>();
    public final Observer<PrivacyInfo> privacyObserver = new Observer<>();
    public final Observer<JSONObject> eventObserver = new Observer<>();
    public final Observer<JSONObject> errorObserver = new Observer<>();
    public final Observer<JSONObject> configObserver = new Observer<>();

    private ConfigValues() {
    }

    public static ConfigValues getInstance() {
        return INSTANCE;
    }
}
