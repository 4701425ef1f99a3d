/*
 * Takes one advertising-id result and writes the derived settings through the collector's
 * preference store: the ADID if none is cached yet, then the GAID, the opt-out flag and the IGAW
 * id. Only after these writes does it fire the callback.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;

public class AdIdResultHandler {
    public final DynamicDeviceInfoCollector deviceInfo;
    public final CollectionCallback callback;


    public AdIdResultHandler(DynamicDeviceInfoCollector deviceInfo, CollectionCallback callback) {
        this.deviceInfo = deviceInfo;
        this.callback = callback;
    }

    /**
     * Saves the values, then tells the callback that collection has finished.
     */
    public void storeAdInfo(AdIdProvider.AdIdInfo adIdInfo) {
        // This runs first, so an empty ADID slot is filled from this result or from the uuid:
        // fallback; an ADID that is already cached is left unchanged.
        deviceInfo.saveAdIdIfMissing(adIdInfo);
        // A missing or zeroed advertising id is stored as an empty GAID.
        String adId = adIdInfo.adId;
        String gaid = adId == null || adId.equals("00000000-0000-0000-0000-000000000000") ? "" : adId;
        deviceInfo.preferences.save(new SettingUpdate(SettingKey.STRING_GAID, gaid, 5,
                DynamicDeviceInfoCollector.class.getName(), true));
        deviceInfo.saveValue(SettingKey.BOOLEAN_AD_ID_OPT_OUT, adIdInfo.limitAdTracking, 5, true);
        deviceInfo.preferences.save(new SettingUpdate(SettingKey.STRING_IGAW_ID, deviceInfo.buildIgawId(adIdInfo), 5,
                DynamicDeviceInfoCollector.class.getName(), true));
        // This is the only place where the enabled-tracking path of collectAdvertisingId reports
        // completion.
        callback.onCollected();
    }

}
