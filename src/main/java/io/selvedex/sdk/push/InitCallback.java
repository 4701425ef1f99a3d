/*
 * Completes initialization after the initializer reports back: it picks either a device-info send
 * or a no-op as the action, hands it with the preference store to ApiJsonUtils.checkDisabled, and
 * maps that boolean to one result on the wrapped callback.
 */
package io.selvedex.sdk.push;

import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.device.DeviceInfoSender;
import io.selvedex.sdk.helper.ApiJsonUtils;

public class InitCallback implements ResultCallback<String> {
    public final InitializingSdkContext owner;
    public final ResultCallback callback;

    public InitCallback(InitializingSdkContext owner, ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCallback.ResultStatus status, String message) {
        // The incoming status and message are only logged; they do not affect which result is
        // passed on.
        AbxLog.d(status.toString() + ": " + message, true);

        AppComponent comp = (AppComponent) owner.container;
        PreferenceStore preferenceStore = comp.preferenceStore;
        EventDispatcher eventDispatcher = (EventDispatcher) comp.eventDispatcher;
        boolean shouldStop = false;
        // When the dispatcher says to skip device info, an empty action takes the place of
        // DeviceInfoSender.send.
        if (eventDispatcher.shouldSkipDeviceInfo()) {
            shouldStop = ApiJsonUtils.checkDisabled(preferenceStore, () -> {});
        } else {
            DeviceInfoSender deviceInfoSender = new DeviceInfoSender(owner.repository);
            shouldStop = ApiJsonUtils.checkDisabled(preferenceStore, deviceInfoSender::send);
        }

        if (shouldStop) {
            callback.onResult(ResultCallback.ResultStatus.FAILURE, "Selvedex Disabled");
        } else {
            callback.onResult(ResultCallback.ResultStatus.SUCCESS, "초기화 완료");
        }


    }

}
