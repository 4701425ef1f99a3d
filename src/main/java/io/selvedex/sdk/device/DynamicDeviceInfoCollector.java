/*
 * Gathers device state from Android services and settings and writes each value into the shared
 * preference store, either directly or through the base class's saveValue. collectInitialInfo and
 * refreshDeviceInfo write display, network, battery, locale, time-zone and auto-time values.
 * collectAdvertisingId refreshes those values first. When ad-id tracking is on, it hands the
 * advertising id to an AdIdResultHandler, which calls back into saveAdIdIfMissing and buildIgawId.
 * When tracking is off, it clears a cached real id, sends an adid_changed event and rebuilds the
 * IGAW id from the UUID that StaticDeviceInfoCollector stores.
 */
package io.selvedex.sdk.device;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.helper.ApiJsonUtils;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.push.EventDispatcher;
import io.selvedex.sdk.push.SdkMarker;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DynamicDeviceInfoCollector extends DeviceInfoCollectorBase {
    /**
     * collectAdvertisingId casts this to DefaultAdIdProvider whenever tracking is enabled, so it
     * must be that type then.
     */
    public AdIdProvider adIdProvider;
    public SdkMarker eventSender;
    public Context context;

    public DynamicDeviceInfoCollector(@NonNull PreferenceStore preferences,
                                      @NonNull Context context,
                                      SdkMarker eventSender,
                                      AdIdProvider adIdProvider) {
        super(preferences);
        this.context = context;
        this.eventSender = eventSender;
        this.adIdProvider = adIdProvider;
    }

    /**
     * Writes the same keys, with the same getters and flags, as refreshDeviceInfo; each getter
     * queries the system at call time.
     */
    public void collectInitialInfo() {

        preferences.save(new SettingUpdate(SettingKey.STRING_RESOLUTION, getScreenResolution(), 5,
                DynamicDeviceInfoCollector.class.getName(), false));
        saveValue(SettingKey.BOOLEAN_IS_PORTRAIT, isPortrait(), 5, false);
        preferences.save(new SettingUpdate(SettingKey.STRING_NETWORK, getNetworkType(), 5,
                DynamicDeviceInfoCollector.class.getName(), false));
        saveValue(SettingKey.INT_BATT_L, getBatteryLevel(), 5, false);
        saveValue(SettingKey.BOOLEAN_BATT_C, isCharging(), 5, false);
        preferences.save(new SettingUpdate(SettingKey.STRING_LANGUAGE, getLanguageCode(), 5,
                DynamicDeviceInfoCollector.class.getName(), false));
        preferences.save(new SettingUpdate(SettingKey.STRING_COUNTRY, getCountryCode(), 5,
                DynamicDeviceInfoCollector.class.getName(), true));
        saveValue(SettingKey.INT_TIME_ZONE_OFFSET, getTimeZoneOffset(), 5, true);
        saveValue(SettingKey.INT_DEVICE_TIME_TYPE, getAutoTimeType(), 5, true);
    }

    /**
     * collectAdvertisingId calls this first, so the changeable device values are current before
     * the ad id is handled.
     */
    public void refreshDeviceInfo() {
        preferences.save(new SettingUpdate(SettingKey.STRING_RESOLUTION, getScreenResolution(), 5,
                DynamicDeviceInfoCollector.class.getName(), false));
        saveValue(SettingKey.BOOLEAN_IS_PORTRAIT, isPortrait(), 5, false);
        preferences.save(new SettingUpdate(SettingKey.STRING_NETWORK, getNetworkType(), 5,
                DynamicDeviceInfoCollector.class.getName(), false));
        saveValue(SettingKey.INT_BATT_L, getBatteryLevel(), 5, false);
        saveValue(SettingKey.BOOLEAN_BATT_C, isCharging(), 5, false);
        preferences.save(new SettingUpdate(SettingKey.STRING_LANGUAGE, getLanguageCode(), 5,
                DynamicDeviceInfoCollector.class.getName(), false));
        preferences.save(new SettingUpdate(SettingKey.STRING_COUNTRY, getCountryCode(), 5,
                DynamicDeviceInfoCollector.class.getName(), true));
        saveValue(SettingKey.INT_TIME_ZONE_OFFSET, getTimeZoneOffset(), 5, true);
        saveValue(SettingKey.INT_DEVICE_TIME_TYPE, getAutoTimeType(), 5, true);
    }

    /**
     * Completes by calling callback.onCollected once on every path that returns normally. With
     * tracking enabled, the call goes through AdIdResultHandler.storeAdInfo; with tracking
     * disabled, it comes directly at the end. The tracking flag defaults to true when it was never
     * set.
     */
    public void collectAdvertisingId(@NonNull CollectionCallback callback) {
        refreshDeviceInfo();
        boolean idCollectionEnabled = preferences.getBoolean(SettingKey.BOOLEAN_ENABLE_ADID_TRACKING, true);
        if (idCollectionEnabled) { // ADIDを取得する。
            AdIdResultHandler handler = new AdIdResultHandler(this, callback);
            // The provider's context serves both the Play services lookup and the Amazon
            // secure-settings lookup.
            DefaultAdIdProvider provider = (DefaultAdIdProvider) adIdProvider;
            AdvertisingIdClient.Info advertisingIdInfo;
            try {
                // Any exception from the Play services lookup is logged and treated as no result,
                // so the fallbacks below are tried.
                advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(provider.context);
            } catch (Exception e) {
                AbxLog.w(e, true);
                advertisingIdInfo = null;
            }
            // A Play services result counts only when its id is non-empty. Otherwise Amazon
            // devices are tried next, and every other device stores a null id with tracking
            // limited.
            if (advertisingIdInfo != null && !CommonUtils.isNullOrEmpty(advertisingIdInfo.getId())) {
                handler.storeAdInfo(new AdIdProvider.AdIdInfo(advertisingIdInfo.getId(),
                        advertisingIdInfo.isLimitAdTrackingEnabled()));
            } else if ("Amazon".equals(Build.MANUFACTURER)) {
                // Amazon devices expose the advertising id through secure settings.
                ContentResolver contentResolver = provider.context.getContentResolver();
                // Both settings may be absent. A null id makes the handler store an empty GAID and
                // use the non-ad-id fallbacks for ADID and IGAW id. A missing limit flag defaults
                // to 0, which means not limited.
                handler.storeAdInfo(new AdIdProvider.AdIdInfo(Settings.Secure.getString(contentResolver, "advertising_id"),
                        Settings.Secure.getInt(contentResolver, "limit_ad_tracking", 0) == 1));
            } else {
                // With no id source working, a null id with limitAdTracking true records an
                // opt-out and leaves ADID and IGAW id to their fallbacks.
                handler.storeAdInfo(new AdIdProvider.AdIdInfo(null, true));
            }
        } else { // ADIDを削除する。
            // With tracking off, only a cached real ad id is removed; a missing id or one with the
            // uuid: prefix skips the removal block.
            String adId = preferences.getString(SettingKey.STRING_ADID, null);
            if (isValidAdId(adId)) {
                // Check cached ADID and if it exists, removes it.
                if (adId != null) {
                    // The dropped id is reported as abx:prev_gaid in an abx adid_changed event,
                    // which StandardEventFilter counts as standard. The cast requires eventSender
                    // to be an EventDispatcher.
                    Map<String, Object> params = new HashMap<>();
                    params.put("abx:prev_gaid", adId);
                    EventRequest adIdChangedEvent = new EventRequest("abx", "adid_changed",
                            CommonUtils.parseValueWithDataType(params,
                                    CommonUtils.FixType.PREFIX),
                            0L, 0L);
                    ((EventDispatcher) eventSender).dispatch(adIdChangedEvent);
                }

                // ADID and GAID are cleared before saveAdIdIfMissing(null), so that call sees an
                // empty ADID and can store the uuid: fallback in its place.
                preferences.save(new SettingUpdate(SettingKey.STRING_ADID, null, 5,
                        DynamicDeviceInfoCollector.class.getName(), true));
                preferences.save(new SettingUpdate(SettingKey.STRING_GAID, null, 5,
                        DynamicDeviceInfoCollector.class.getName(), true));

                saveAdIdIfMissing(null);
            }

            // This runs whether or not an id was removed. Because no ad info is passed, the IGAW
            // id is rebuilt from the DFN id or the UUID.
            preferences.save(new SettingUpdate(SettingKey.STRING_IGAW_ID, buildIgawId(null), 5,
                    DynamicDeviceInfoCollector.class.getName(), true));
            callback.onCollected();
        }
    }

    /**
     * Rejects null, empty and uuid:-prefixed values, so the fallback written by saveAdIdIfMissing
     * never counts as a real id; for example, "uuid:abc" gives false.
     */
    public final boolean isValidAdId(String adId) {
        if (CommonUtils.isNullOrEmpty(adId)) return false;
        if (adId.startsWith("uuid:")) return false;

        return true;
    }

    /**
     * Rejects null info, an empty id and the zeroed id that storeAdInfo also blanks. Unlike
     * isValidAdId, it does not check for the uuid: prefix.
     */
    public final boolean isValidAdInfo(AdIdProvider.AdIdInfo info) {
        if (info == null)
            return false;

        if (TextUtils.isEmpty(info.adId))
            return false;

        return !"00000000-0000-0000-0000-000000000000".equals(info.adId);
    }

    /**
     * Gets country code of SIM card if available or locale country.
     *
     * @return The country code in String.
     */
    public final String getCountryCode() {

        // Any exception, for example from a null telephony service, falls through to the locale
        // country. The same happens for a SIM that is not ready, a CDMA phone, or an empty network
        // country.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Grab the sim card to get the country, or Check for cdma
            // since we only get info from sim cards
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                    && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // This reads the country of the registered network and upper-cases it with a fixed
                // locale, so "kr" becomes "KR".
                String countryCode = telephonyManager.getNetworkCountryIso();
                if (!CommonUtils.isNullOrEmpty(countryCode))
                    return countryCode.toUpperCase(Locale.US);
            }
        } catch (Exception ignore) {
        }
        // Use locale as a backup
        return Locale.getDefault().getCountry();
    }

    /**
     * Saves the advertising id, or a UUID-based fallback, if no ADID is cached yet.
     */
    public final void saveAdIdIfMissing(final AdIdProvider.AdIdInfo adIdInfo) {
        // Only an empty slot is filled. Once a real id or a uuid: fallback is stored, it is never
        // replaced here, so STRING_ADID must be cleared first to change it.
        String cachedAdid = preferences.getString(SettingKey.STRING_ADID, null);

        if (TextUtils.isEmpty(cachedAdid)) { // Cached ADID doesn't exists.
            String adid;

            if (isValidAdInfo(adIdInfo)) {
                adid = adIdInfo.adId;
            } else {
                // Fall back to the stored UUID
                String uuid = preferences.getString(SettingKey.STRING_UUID, null);
                // Example: with no cached ADID, null info and stored UUID "abc", the value saved
                // is "uuid:abc"; if no UUID is stored yet, null is saved.
                adid = uuid != null ? "uuid:" + uuid : null;
            }

            preferences.save(new SettingUpdate(SettingKey.STRING_ADID, adid, 5,
                    DynamicDeviceInfoCollector.class.getName(), true));
        }
    }

    /**
     * Gets the upper-cased language code of the current locale.
     *
     * @return The language code, or "unknown" if none is configured.
     */
    public final String getLanguageCode() {
        // On API 24 and later, the first configuration locale is preferred. Any failure or empty
        // language falls back to the default locale below, so "en" gives "EN" and an empty
        // language gives "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                String languageCode = null;
                if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().getLocales().size() > 0) {
                    languageCode = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
                }
                if (!CommonUtils.isNullOrEmpty(languageCode))
                    return languageCode.toUpperCase(Locale.US);
            } catch (Exception e) {
            }
        }

        String languageCode = Locale.getDefault().getLanguage();
        if (CommonUtils.isNullOrEmpty(languageCode)) return "unknown";
        return languageCode.toUpperCase(Locale.US);
    }

    /**
     * Gets the type of current active network.
     * (Returns one of wifi/mobile/unknown.)
     *
     * @return The network type in String.
     */
    @SuppressLint("MissingPermission")
    public final String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return "unknown";

        // getActiveNetwork needs the network-state permission, whose lint warning is suppressed
        // above. Wi-Fi is tested before cellular, so a network with both transports reports wifi.
        // No active network, no capabilities, or any other transport gives unknown.
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "wifi";
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "mobile";
                }
            }
        }
        return "unknown";
    }

    /**
     * Gets screen resolution of the device.
     *
     * @return Concatenated string with resolution of width and height, with 'x' in between.
     * (ex: width 10, height 20 => "10x20")
     */
    public final String getScreenResolution() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) return null;

        Display display = windowManager.getDefaultDisplay();

        Point point = new Point();

        // getSize reports the size in the current orientation, and the swap below puts y first
        // when not portrait. A landscape size of x 1920, y 1080 therefore comes out as
        // "1080x1920".
        display.getSize(point);

        return isPortrait() ? point.x + "x" + point.y
                : point.y + "x" + point.x;
    }

    /**
     * Gets on or off status of auto time from device settings.
     *
     * @return 0 for unknown, 1 for on, and 2 for off
     */
    public final int getAutoTimeType() {
        // The -1 default marks an unset value and maps to 0; a setting of 1 maps to 1, and 0 maps
        // to 2.
        int autoTime = Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.AUTO_TIME, -1);

        return autoTime == 1 ? 1 : (autoTime == 0 ? 2 : 0);
    }

    /**
     * Gets timezone offset from GMT in minute.
     *
     * @return Timezone offset in minute.
     */
    public final int getTimeZoneOffset() {
        try {
            TimeZone timeZone = TimeZone.getDefault();
            boolean daylight = timeZone.inDaylightTime(new Date());
            // The code expects a 9-character short name for the current daylight state, with the
            // sign at index 3 and hh:mm after it. Any other length gives 0.
            String timeZoneString = timeZone.getDisplayName(daylight, TimeZone.SHORT);

            if (CommonUtils.isNullOrEmpty(timeZoneString) || timeZoneString.length() != 9) return 0;

            // For example, "GMT-05:30" gives hours "05" and minutes "30", and the offset of 330 is
            // negated to -330. A value without a colon throws, and the catch below leads to 0.
            String hours = timeZoneString.substring(4, 9).split(":")[0];
            String minutes = timeZoneString.substring(4, 9).split(":")[1];

            int offset = Integer.valueOf(hours) * 60 + Integer.valueOf(minutes);
            if (timeZoneString.charAt(3) == '+') {
                return offset;
            } else {
                return offset * -1;
            }
        } catch (AssertionError | Exception e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }

        return 0;
    }

    /**
     * Gets battery level from device.
     *
     * @return Battery level in percentage value.
     */
    public int getBatteryLevel() {
        // registerReceiver with a null receiver returns the current sticky battery broadcast
        // without registering anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = -1;
        int batteryScale = -1;

        if (batteryStatus != null) {
            batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        // The cast truncates the percentage: level 45 of scale 100 gives 45, and level 2 of scale
        // 3 gives 66.
        return (int) (batteryLevel / (float) batteryScale * 100);
    }

    /**
     * Checks if the device is connected to AC, USB or wireless power.
     *
     * @return Charging status.
     */
    public final boolean isCharging() {
        // Without the sticky broadcast, the plug state stays -1 and the result is false.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = -1;

        if (intent != null) {
            chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC
                || chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /**
     * Checks the current orientation of the device.
     *
     * @return Whether or not the device is in portrait mode.
     */
    public final boolean isPortrait() {
        int orientation = context.getResources().getConfiguration().orientation;

        // Square or undefined orientations count as not portrait, which also selects the swapped
        // order in getScreenResolution.
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Uses the first available source: a valid ad id hashed with the !gaWrk suffix, else the
     * stored DFN id unhashed, else the stored UUID hashed with the same suffix. Each result is
     * prefixed with iga:.
     */
    public final String buildIgawId(AdIdProvider.AdIdInfo adIdInfo) {
        if (isValidAdInfo(adIdInfo)) {
            return "iga:" + ApiJsonUtils.hash(adIdInfo.adId + "!gaWrk");
        }

        String deviceId = preferences.getString(SettingKey.STRING_DFN_ID, null);
        if (!TextUtils.isEmpty(deviceId)) {
            return "iga:" + deviceId;
        }

        String uuid = preferences.getString(SettingKey.STRING_UUID, null);
        String key = uuid + "!gaWrk";
        return "iga:" + ApiJsonUtils.hash(key);
    }

}
