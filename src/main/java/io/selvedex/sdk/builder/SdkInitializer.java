/*
 * Assembles an InitializeRequest from the shared AppComponent. create takes one clock reading for
 * both the open id and the UTC datetime, and stores the id as the last open id. It reads the
 * stored device and push values into a DeviceProfile. It then builds event data holding the common
 * block and one abx event named after the mode.
 */
package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.SessionState;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.ComponentContainer;
import io.selvedex.sdk.core.EventInfoProvider;
import io.selvedex.sdk.device.DynamicDeviceInfoCollector;
import io.selvedex.sdk.domain.model.DeviceProfile;
import io.selvedex.sdk.domain.model.InitializeRequest;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an initialize, restart or delete request (create) from the stored device values, with a
 * new open id and the current time.
 */
public class SdkInitializer {
    public final SessionState sessionState;
    public final DynamicDeviceInfoCollector deviceInfo;
    public final PreferenceStore preferenceStore;
    public final Context context;
    public final UserProperties userProperties;
    public final InitializeRequest.InitializeMode mode;
    private final String appKey;

    public SdkInitializer(ComponentContainer container, String appKey, InitializeRequest.InitializeMode mode) {
        // The cast means only an AppComponent works here; any other ComponentContainer throws
        // ClassCastException.
        AppComponent component = (AppComponent) container;
        this.sessionState = component.getSessionState();
        this.deviceInfo = component.getDeviceInfoCollector();
        this.preferenceStore = component.getPreferenceStore();
        this.context = component.getAppContext();
        // User properties are fetched once here, so every request this builder creates carries
        // them as they were at construction.
        this.userProperties = component.userPropertiesProvider.getUserProperties();
        this.mode = mode;
        this.appKey = appKey;
    }

    public void saveLastOpenId(String openId) {
        preferenceStore.update(new SettingUpdate(SettingKey.STRING_LAST_OPEN_ID, openId, 5,
                SdkInitializer.class.getName(), true));
    }

    public InitializeRequest create() {
        long now = System.currentTimeMillis();
        String openId = CommonUtils.randomUUIDWithCurrentTime(now);
        String datetime = CommonUtils.getCurrentUTCInDBFormat(now);
        // The open id is stored before any JSON is built, so it stays saved even if building the
        // event data fails.
        saveLastOpenId(openId);
        DeviceProfile profile = new DeviceProfile(preferenceStore.getString(SettingKey.STRING_ADID, null),
                preferenceStore.getString(SettingKey.STRING_GAID, null), preferenceStore.getString(SettingKey.STRING_UUID, null),
                preferenceStore.getString(SettingKey.STRING_IDFA, null), preferenceStore.getString(SettingKey.STRING_IDFV, null),
                preferenceStore.getString(SettingKey.STRING_IGAW_ID, null), preferenceStore.getString(SettingKey.STRING_DFN_ID, null),
                preferenceStore.getBoolean(SettingKey.BOOLEAN_AD_ID_OPT_OUT, false), null,
                preferenceStore.getString(SettingKey.STRING_REGISTRATION_ID, null), preferenceStore.getBoolean(SettingKey.BOOLEAN_IS_PUSH_ENABLE, false),
                false);
        JSONObject eventData = new JSONObject();
        try {
            EventModelBuilder builder = new EventModelBuilder(new EventInfoProvider.DefaultEventInfo(), preferenceStore);
            // The event is built from the open id, abx, the lowercased mode name and the shared
            // datetime. Lowercasing uses the US locale so the device's default locale cannot
            // change the letters.
            builder.eventRequest = new EventRequest(openId, null, "abx", mode.name().toLowerCase(java.util.Locale.US),
                    null, 0L, 0L, datetime);
            eventData.put("common", new CommonInfoBuilder(preferenceStore, context, deviceInfo).build().getJson());
            // A JSONException from either put is only logged, and the request is still built, with
            // eventData holding whatever was added before the failure.
            eventData.put("evt", builder.build().getJson());
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        // An app key given to the constructor takes precedence; null falls back to the stored
        // STRING_APPKEY, which may itself be null.
        return new InitializeRequest(profile, userProperties, mode, datetime, eventData,
                appKey != null ? appKey : preferenceStore.getString(SettingKey.STRING_APPKEY, null));
    }
}
