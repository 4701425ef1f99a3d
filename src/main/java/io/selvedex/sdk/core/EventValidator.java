package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.helper.ApiJsonUtils;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

/** Refuses events without a group or name, and every event while the SDK is stopped or paused. */
public class EventValidator {
    private final PreferenceStore settings;

    public EventValidator(PreferenceStore settings) {
        this.settings = settings;
    }

    public boolean isInvalid(EventRequest request) {
        // Empty counts the same as missing.
        if (CommonUtils.isNullOrEmpty(request.category) || CommonUtils.isNullOrEmpty(request.eventName)) {
            AbxLog.w("event:: no group or name, event dropped", true);
            return true;
        }
        // A stopped or paused SDK makes every event invalid; the callback passed does nothing.
        return ApiJsonUtils.isStopped(settings, () -> { });
    }
}
