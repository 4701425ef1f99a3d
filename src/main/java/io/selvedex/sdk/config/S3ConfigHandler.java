/*
 * Keeps a set of remotely controlled SDK switches and limits (pause and all-stop flags, blocked
 * events, property size limit, ping settings, feature toggles, event sampling) in public fields
 * mirrored in a PreferenceStore. loadSettings fills the fields from storage with fallbacks, and
 * the constructor runs it first. requestAppConfig fetches a JSON config over the network, writes
 * each recognised key to storage and then calls loadSettings, so the fields end up matching
 * storage. Most flag and number values arrive as strings that readMappedValue turns into integers,
 * with -1 meaning absent or unrecognised. isEventBlocked answers lookups against the loaded block
 * list.
 */
package io.selvedex.sdk.config;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.helper.ApiJsonUtils;
import io.selvedex.sdk.network.ApiClient;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is held in public, non-final fields. The initial values below only last until
 * loadSettings, run by the constructor, replaces them with stored values or its own fallbacks.
 */
public class S3ConfigHandler {

    // DEFAULT VALUE OF S3 CONFIG
    public JSONArray blockedEvents;
    public boolean selvedexPaused;
    /**
     * When this all-stop flag is true, loadSettings and the config response both also force the
     * pause flag to true.
     */
    public boolean selvedexAllStopped;
    public int propertyMaxSize = 100;
    /**
     * Fallback that loadSettings restores whenever no value is stored under the IP/port key.
     * Config responses only persist values of the same length, 17 characters.
     */
    public String skIpPort = "12700000000104200";
    public int skPingVersion = 1;
    /**
     * Held in milliseconds. loadSettings overwrites this 300 with 300000, or with the stored
     * seconds times 1000.
     */
    public int skPingPeriodMs = 300;
    public boolean inAppMessageActive = false;

    public ApiClient apiClient;
    public PreferenceStore settings;
    public boolean tvAttributionActive = false;
    public boolean skBroadbandActive = false;
    /**
     * Stays null only if the first stored sampling string fails to parse. With nothing stored,
     * loadSettings assigns an empty object.
     */
    public JSONObject eventSamplings;

    public S3ConfigHandler(PreferenceStore settings, Context context, ApiClient apiClient) {
        this.settings = settings;
        this.apiClient = apiClient;
        // Must run last, after settings is assigned, because loadSettings reads every value from
        // that store.
        loadSettings();
    }

    /**
     * Rebuilds every field from the store. The numeric keys use -1 as the "missing" sentinel, and
     * the string keys use null. Two fields keep their previous value when the stored JSON does not
     * parse: blockedEvents and eventSamplings.
     */
    public void loadSettings() {
        // DEFAULT VALUE
        String jsonString = settings.getString(SettingKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, null);
        // A missing key clears the block list to null, which isEventBlocked treats as "nothing
        // blocked".
        if (jsonString != null) {
            try {
                blockedEvents = new JSONArray(jsonString);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        else {
            blockedEvents = null;
        }

        long l;
        l = settings.getLong(SettingKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, -1L);
        l = settings.getLong(SettingKey.LONG_S3_CONFIG_APP_SCAN_STOP, -1L);
        l = settings.getLong(SettingKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1L);
        // -1 means nothing stored, so the limit falls back to 100. A stored 50 gives 50, and the
        // cast keeps only the low 32 bits of the long.
        propertyMaxSize = (l == -1 ? 100 : (int) l);

        l = settings.getLong(SettingKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1L);
        // Any stored value other than 1 means not paused. Example: 1 gives true, while 0 or 2 give
        // false.
        selvedexPaused = (l == -1 ? false : l == 1);

        l = settings.getLong(SettingKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1L);
        selvedexAllStopped = (l == -1 ? false : l == 1);
        // All-stop implies pause. Example: stored pause 0 with all-stop 1 leaves both flags true,
        // matching what the config response writes.
        selvedexPaused = (selvedexAllStopped ? true : selvedexPaused);

        // SK IP Port
        String ipPortJsonString = settings.getString(SettingKey.STRING_S3_CONFIG_SK_IP_PORT, null);
        if(ipPortJsonString != null){
            skIpPort = ipPortJsonString;
        }
        else {
            skIpPort = "12700000000104200";
        }

        // getInt widens into the shared long variable, so the -1 check works the same way as for
        // the long keys.
        l = settings.getInt(SettingKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        skPingVersion = (l == -1 ? 1 : (int) l);

        l = settings.getInt(SettingKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
        // The key holds seconds and is converted here. Nothing stored gives 300000 ms, and a
        // stored 5 gives 5000 ms.
        skPingPeriodMs = (l == -1 ? 300000 : (int)l * 1000);

        //Default value (false)
        l = settings.getLong(SettingKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
        inAppMessageActive = ((l == -1) ? false :  (l == 1));

        String eventSamplingJson = settings.getString(SettingKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, null);
        if(eventSamplingJson != null){
            try {
                eventSamplings = new JSONObject(eventSamplingJson);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        else{
            // Missing sampling data becomes an empty object, so the toString call in the log below
            // has an object to work on in this case.
            eventSamplings = new JSONObject();
        }

        //Default value (false)
        l = settings.getLong(SettingKey.LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, -1L);
        tvAttributionActive = (l == -1 ? false :  (l == 1));

        //Default value (false)
        l = settings.getLong(SettingKey.LONG_S3_CONFIG_SK_BROADBAND_ATTRIBUTION_ACTIVE, -1L);
        skBroadbandActive = (l == -1 ? false :  (l == 1));

        // These debug lines report the final values after all fallbacks. The ping period is
        // printed divided back into seconds.
        AbxLog.d("Initialized default value - selvedex pause       : " + selvedexPaused, true);
        AbxLog.d("Initialized default value - banned event list  : " + blockedEvents, true);
        AbxLog.d("Initialized default value - property max size  : " + propertyMaxSize, true);
        AbxLog.d("Initialized default value - selvedex all stop    : " + selvedexAllStopped, true);
        AbxLog.d("Initialized default value - sk ip port         : " + skIpPort, true);
        AbxLog.d("Initialized default value - sk ping version    : " + skPingVersion, true);
        AbxLog.d("Initialized default value - sk ping period sec : " + skPingPeriodMs/1000, true);
        AbxLog.d("Initialized default value - inAppMessage active : " + inAppMessageActive, true);
        AbxLog.d("Initialized default value - eventSamplings : " + eventSamplings.toString(), true);
        AbxLog.d("Initialized default value - TVAttribution(without support library) active : " + tvAttributionActive, true);
        AbxLog.d("Initialized default value - SkBroadband Attribution active : " + skBroadbandActive, true);
    }

    /**
     * Reports through the callback in every outcome. It fails at once without a request when the
     * GDPR forget-me check or the stored all-stop check is positive. Otherwise it reports whatever
     * the network listener or the surrounding catch produces.
     */
    public void requestAppConfig(final ResultCallback<String> callback) {
        if(ApiJsonUtils.isGdprForgetMe(settings, () -> {
            /* nothing to do */
        })){
            callback.onResult(ResultCallback.ResultStatus.FAILURE, "SELVEDEX GDPR :: don't synchronize with server");
            return;
        }

        if(ApiJsonUtils.isSelvedexAllStop(settings)) {
            callback.onResult(ResultCallback.ResultStatus.FAILURE, "SELVEDEX ALL STOP :: don't synchronize with server");
            return;
        }

        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);
        ApiConnection<Void> apiConnection = null;
        try {
            // The listener does the real work. onSuccess parses the body and persists each
            // recognised key. It then reloads all fields from storage, records the sync date and
            // reports SUCCESS.
            apiConnection = new ApiConnection<>(new ApiConnection.ApiConnectionListener<Void>() {
                @Override
                public void onSuccess(String body, int responseCode, Void param) {
                    //응답 결과를 활용하여 application setting 하기
                    try {
                        // An empty or null body skips all parsing, but the code after the try
                        // still reloads, stamps the date and reports SUCCESS.
                        if (!CommonUtils.isNullOrEmpty(body)) {
                            JSONObject configJson = new JSONObject(body);

                            // SELVEDEX PAUSE
                            int tempSelvedexPause = readMappedValue(configJson, "red");
                            if (tempSelvedexPause != -1) {
                                selvedexPaused = (tempSelvedexPause == 1);
                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, Long.valueOf(tempSelvedexPause), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX PAUSE : " + selvedexPaused, true);
                            }

                            // SELVEDEX ALL STOP
                            int tempSelvedexAllStop = readMappedValue(configJson, "blue");
                            if (tempSelvedexAllStop != -1) {
                                selvedexAllStopped = (tempSelvedexAllStop == 1);

                                // Turning all-stop on also stores the pause key with the same
                                // value, 1. Turning all-stop off leaves the stored pause
                                // untouched.
                                if (selvedexAllStopped) {
                                    selvedexPaused = true;
                                    settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, Long.valueOf(tempSelvedexAllStop), 5, S3ConfigHandler.class.getName(), true));
                                }

                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, Long.valueOf(tempSelvedexAllStop), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + selvedexAllStopped, true);
                            }

                            // APPLICATION SCAN PERIOD
                            int tempScanPeriod = readMappedValue(configJson, "pink");
                            if (tempScanPeriod != -1) {
                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, Long.valueOf(tempScanPeriod), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }

                            // APPLICATION SCAN STOP
                            int tempScanStop = readMappedValue(configJson, "yellow");
                            if (tempScanStop != -1) {
                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_APP_SCAN_STOP, Long.valueOf(tempScanStop), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }

                            // PROPERTY MAX SIZE
                            int tempPropertyMax = readMappedValue(configJson, "green");
                            if (tempPropertyMax != -1) {
                                propertyMaxSize = tempPropertyMax;
                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, Long.valueOf(tempPropertyMax), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + propertyMaxSize, true);
                            }

                            // BAN LIST
                            if (configJson.has("white") && configJson.get("white") instanceof JSONArray) {
                                blockedEvents = (JSONArray) configJson.get("white");
                                settings.save(new SettingUpdate(SettingKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, blockedEvents.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::BANNED LIST : " + blockedEvents.toString(), true);
                            }

                            // SK IP PORT
                            if (configJson.has("beige") && configJson.get("beige") instanceof String) {
                                skIpPort = (String) configJson.get("beige");
                                if (skIpPort.length() != 17) {
                                    AbxLog.d("CONFIG::SK IP PORT : Wrong SK_IP_PORT!!", true);
                                } else {
                                    // save if ok
                                    settings.save(new SettingUpdate(SettingKey.STRING_S3_CONFIG_SK_IP_PORT, skIpPort, 5, S3ConfigHandler.class.getName(), true));
                                    AbxLog.d("CONFIG::SK IP PORT : " + skIpPort, true);
                                }
                            }

                            // SK PING VERSION
                            int tempSkPingVersion = readMappedValue(configJson, "brown");
                            if (tempSkPingVersion != -1) {
                                skPingVersion = tempSkPingVersion;
                                settings.save(new SettingUpdate(SettingKey.INT_S3_CONFIG_SK_PING_VERSION, Integer.valueOf(tempSkPingVersion), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING VER : " + skPingVersion, true);
                            }

                            // SK PING PERIOD SEC
                            int tempSkPingPeriodSec = readMappedValue(configJson, "ivory");
                            // The raw seconds are assigned and saved here. The loadSettings call
                            // below then recomputes the field from storage as seconds times 1000,
                            // for example 60 becomes 60000.
                            if (tempSkPingPeriodSec != -1) {
                                skPingPeriodMs = tempSkPingPeriodSec;
                                settings.save(new SettingUpdate(SettingKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, Integer.valueOf(tempSkPingPeriodSec), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING PERIOD SEC : " + skPingPeriodMs, true);
                            }

                            // InAppMessage Active
                            int tempInAppMessageActive = readMappedValue(configJson, "purple");
                            if (tempInAppMessageActive != -1) {
                                inAppMessageActive = (tempInAppMessageActive == 1);
                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, Long.valueOf(tempInAppMessageActive), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::InAppMessage Active : " + inAppMessageActive, true);
                            }

                            // EVENT SAMPLING DATA
                            if(configJson.optJSONObject("eventSamplings") != null){
                                JSONObject eventSamplingJson = configJson.getJSONObject("eventSamplings");
                                settings.save(new SettingUpdate(SettingKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, eventSamplingJson.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::EVENT SAMPLING FILTER : " + eventSamplingJson.toString(), true);
                            }

                            // TVAttribution Active
                            int tempTvAttributionActive = readMappedValue(configJson, "cyan");
                            if (tempTvAttributionActive != -1) {
                                // Disable or Enable TV_ATTRIBUTION
                                tvAttributionActive = (tempTvAttributionActive == 1);
                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, Long.valueOf(tempTvAttributionActive), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::TVAttribution Active : " + tvAttributionActive, true);
                            }

                            // SkBroadbandAttribution Active
                            int tempSkBroadbandActive = readMappedValue(configJson, "coral");
                            if (tempSkBroadbandActive != -1) {
                                skBroadbandActive = (tempSkBroadbandActive == 1);
                                settings.save(new SettingUpdate(SettingKey.LONG_S3_CONFIG_SK_BROADBAND_ATTRIBUTION_ACTIVE, Long.valueOf(tempSkBroadbandActive), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SkBroadbandAttribution Active : " + skBroadbandActive, true);
                            }
                        }
                    } catch (JSONException e) {
                        AbxLog.d("CONFIG : The format received from server is not valid. Can't create new JSONObject.", true);
                        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                    }

                    // Resyncs every field with storage, applying the same fallbacks and unit
                    // conversions as at construction.
                    loadSettings();

                    // Records the day of this sync in yyyyMMdd form under the remote-config update
                    // date key.
                    String currentDate = ApiJsonUtils.getCurrentDate("yyyyMMdd");
                    settings.save(new SettingUpdate(SettingKey.STRING_REMOTE_CONFIG_UPDATE_DATE, currentDate, 5, S3ConfigHandler.class.getName(), true));
                    callback.onResult(ResultCallback.ResultStatus.SUCCESS, "App-Config : connectSuccess ! : " + body);
                }

                @Override
                public void onFailure(int code, Void param) {
                    // Any failure from the connection reaches the caller only through the
                    // callback, carrying the response code.
                    callback.onResult(ResultCallback.ResultStatus.FAILURE, "AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + code);
                }
            }, null);
            // The stored app key is formatted into the config URL template.
            String appKey = settings.getString(SettingKey.STRING_APPKEY, null);
            String url = String.format(ApiUrls.sdkConfigUrl, appKey);
            apiConnection.execute(apiClient.createRequest(url), false);
        } catch (Exception e) {
            AbxLog.e(e, false);
            callback.onResult(ResultCallback.ResultStatus.FAILURE, "AppSyncConfig Failed : " + e.toString());
        }
    }

    /**
     * Returns the integer mapped to the decoded form of a string value, or -1 when the key is
     * missing, the value is not mapped or reading fails. Values that are not strings are decoded
     * as an empty string.
     */
    public final int readMappedValue(JSONObject json, String item) {
        if (json.has(item)) {
            try {
                Object obj = json.get(item);
                String mappedColor = ApiJsonUtils.decode(obj instanceof String ? (String) obj : "");
                if (ColorCodes.colorMap.containsKey(mappedColor)) {
                    return ColorCodes.colorMap.get(mappedColor);
                }
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        // -1 is the shared "no usable value" marker that every caller checks before changing a
        // field.
        return -1;
    }

    /**
     * Entries in the block list have the form type:name, where type is abx or custom. For example,
     * "custom:purchase" blocks only eventName purchase with eventType custom. The method returns
     * true on the first exact match.
     */
    public boolean isEventBlocked(String eventName, String eventType) {
        if (blockedEvents == null || blockedEvents.length() == 0) {
            return false;
        } else {
            for (int i = 0; i < blockedEvents.length(); i++) {
                try {
                    // split drops trailing empty strings, so "custom:" yields one segment and is
                    // skipped. "custom:a:b" yields three segments and is skipped too.
                    String[] segments = blockedEvents.getString(i).split(":");
                    if (segments.length == 2) {
                        if (segments[0].equals("abx") || segments[0].equals("custom")) {
                            // The entry's type must equal the caller's eventType, so "abx:login"
                            // never blocks a custom event named login.
                            if (eventType.equals("custom") && segments[0].equals("custom")) {
                                if (segments[1].equals(eventName)) {
                                    AbxLog.d("S3ConfigHandler :: custom event is blocked ! : " + eventName, true);
                                    return true;
                                }
                            } else if (eventType.equals("abx") && segments[0].equals("abx")) {
                                if (segments[1].equals(eventName)) {
                                    AbxLog.d("S3ConfigHandler :: ABX event is blocked ! : " + eventName, true);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A failure on one entry is logged, and the loop goes on to check the
                    // remaining entries.
                    AbxLog.e("Blocked Event Exception: ", e, true);
                }
            }
        }
        // Reached when no entry matches both the type and the name.
        return false;
    }
}
