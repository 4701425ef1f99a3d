package io.selvedex.sdk.core;

import org.json.JSONObject;

/** What an event carries beside its own data: the user's properties at the time. */
public interface EventInfoProvider {
    /**
     * Called once per event, so the properties are those at build time.
     */
    JSONObject getUserProperties();

    /** For an event built outside the running SDK: no user properties. */
    class DefaultEventInfo implements EventInfoProvider {
        @Override
        public JSONObject getUserProperties() {
            // A new object each call, so a caller may change it freely.
            return new JSONObject();
        }
    }
}
