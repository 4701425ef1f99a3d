package io.selvedex.sdk.device;

import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;

/** Base of the device info collectors: they save what they collect in the settings. */
public class DeviceInfoCollectorBase {
    public final PreferenceStore preferences;

    public DeviceInfoCollectorBase(PreferenceStore preferences) {
        this.preferences = preferences;
    }

    /**
     * The collector's class name goes with each update as its source; the flush flag is passed
     * through unchanged.
     */
    public void saveValue(SettingKey key, Object value, int priority, boolean flush) {
        preferences.save(new SettingUpdate(key, value, priority, getClass().getName(), flush));
    }
}
