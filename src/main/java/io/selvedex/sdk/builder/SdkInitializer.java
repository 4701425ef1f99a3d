package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.SessionState;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.ComponentContainer;
import io.selvedex.sdk.core.EventInfoProvider;
import io.selvedex.sdk.device.DynamicDeviceInfoCollector;
import io.selvedex.sdk.domain.model.DeviceProfile;
import io.selvedex.sdk.domain.model.InitializeResult;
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
    public final InitializeResult.InitializeMode sdkState;
    private final String appKey;

    public SdkInitializer(ComponentContainer container, String appKey, InitializeResult.InitializeMode mode) {
        AppComponent component = (AppComponent) container;
        this.sessionState = component.getSessionState();
        this.deviceInfo = component.getDeviceInfoCollector();
        this.preferenceStore = component.getPreferenceStore();
        this.context = component.getAppContext();
        this.userProperties = component.userPropertiesProvider.getUserProperties();
        this.sdkState = mode;
        this.appKey = appKey;
    }

    public void saveLastOpenId(String openId) {
        preferenceStore.update(new SettingUpdate(SettingKey.STRING_LAST_OPEN_ID, openId, 5,
                SdkInitializer.class.getName(), true));
    }

    public InitializeResult create() {
        long now = System.currentTimeMillis();
        String openId = CommonUtils.randomUUIDWithCurrentTime(now);
        String datetime = CommonUtils.getCurrentUTCInDBFormat(now);
        saveLastOpenId(openId);
        PreferenceStore p = preferenceStore;
        DeviceProfile profile = new DeviceProfile(p.getString(SettingKey.STRING_ADID, null),
                p.getString(SettingKey.STRING_GAID, null), p.getString(SettingKey.STRING_UUID, null),
                p.getString(SettingKey.STRING_IDFA, null), p.getString(SettingKey.STRING_IDFV, null),
                p.getString(SettingKey.STRING_IGAW_ID, null), p.getString(SettingKey.STRING_DFN_ID, null),
                p.getBoolean(SettingKey.BOOLEAN_AD_ID_OPT_OUT, false), null,
                p.getString(SettingKey.STRING_REGISTRATION_ID, null), p.getBoolean(SettingKey.BOOLEAN_IS_PUSH_ENABLE, false),
                false);
        JSONObject eventData = new JSONObject();
        try {
            EventModelBuilder builder = new EventModelBuilder(new EventInfoProvider.DefaultEventInfo(), p);
            builder.eventRequest = new EventRequest(openId, null, "abx", sdkState.name().toLowerCase(java.util.Locale.US),
                    null, 0L, 0L, datetime);
            eventData.put("common", new CommonInfoBuilder(p, context, deviceInfo).build().getJson());
            eventData.put("evt", builder.build().getJson());
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return new InitializeResult(profile, userProperties, sdkState, datetime, eventData,
                appKey != null ? appKey : p.getString(SettingKey.STRING_APPKEY, null));
    }
}
