package io.selvedex.sdk.device;

import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.repository.Repository;
import io.selvedex.sdk.settings.SettingKey;

/**
 * Hands the collected device id to the TV-attribution beacon, which the repository starts only when
 * the app config turns it on and the beacon library is present.
 */
public class DeviceInfoSender {
    private final Repository repository;

    public DeviceInfoSender(Repository repository) {
        this.repository = repository;
    }

    public void send() {
        // The cast means the repository must be a RepositoryImpl; the stored dfn id may be null
        // when none was saved.
        String dfnId = ((RepositoryImpl) repository).settings.getString(SettingKey.STRING_DFN_ID, null);
        repository.startTvAttributionBeacon(dfnId);
    }
}
