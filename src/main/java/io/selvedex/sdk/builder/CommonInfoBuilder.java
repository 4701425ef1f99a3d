/*
 * Builds the request's common JSON by reading each listed setting from the preference store's
 * cache and naming it after its key. A value missing from the cache is written as JSON null, so
 * every listed key always appears in the output.
 */
package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.device.DynamicDeviceInfoCollector;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the "common" part of a request from the stored app and device values. */
public class CommonInfoBuilder {
    /**
     * Keys are put in this order, and each name's text up to its first underscore is a type prefix
     * that build strips; a name with no underscore would be kept whole.
     */
    private static final SettingKey[] KEYS = {
            SettingKey.STRING_APPKEY, SettingKey.STRING_PACKAGE_NAME, SettingKey.STRING_APP_VERSION,
            SettingKey.STRING_SDK_VERSION, SettingKey.STRING_API_VERSION, SettingKey.STRING_PLATFORM,
            SettingKey.STRING_OS, SettingKey.STRING_MODEL, SettingKey.STRING_VENDOR, SettingKey.STRING_CARRIER,
            SettingKey.STRING_ADID, SettingKey.STRING_GAID, SettingKey.STRING_UUID, SettingKey.STRING_IGAW_ID,
            SettingKey.BOOLEAN_AD_ID_OPT_OUT, SettingKey.STRING_LANGUAGE, SettingKey.STRING_COUNTRY,
            SettingKey.STRING_NETWORK, SettingKey.STRING_RESOLUTION, SettingKey.INT_TIME_ZONE_OFFSET,
            SettingKey.STRING_REGISTRATION_ID, SettingKey.BOOLEAN_IS_PUSH_ENABLE,
    };

    private final PreferenceStore settings;

    public CommonInfoBuilder(PreferenceStore settings, Context context, DynamicDeviceInfoCollector deviceInfo) {
        this.settings = settings;
    }

    public CommonInfo build() {
        JSONObject json = new JSONObject();
        for (SettingKey key : KEYS) {
            // Drops everything up to the first underscore and lowercases the rest in the US
            // locale: STRING_APP_VERSION becomes app_version, and BOOLEAN_IS_PUSH_ENABLE becomes
            // is_push_enable.
            String name = key.name().substring(key.name().indexOf('_') + 1).toLowerCase(java.util.Locale.US);
            // The cache is looked up by the key's full enum name, not by the shortened JSON name.
            Object value = settings.cache.get(key.name());
            try {
                json.put(name, value == null ? JSONObject.NULL : value);
            } catch (JSONException ignore) {
                // names are never null
            }
        }
        return new CommonInfo(json);
    }
}
