package io.selvedex.sdk.builder;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.EventInfoProvider;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the event model of eventRequest: a new event id (unless the request has one), the
 * previous event's id from STRING_PREV_ID, the time and the user properties. The new id is left in
 * the request's previousId, for the caller to store as the next event's previous id.
 */
public class EventModelBuilder {
    /**
     * Must be set before build is called.
     */
    public EventRequest eventRequest;
    private final EventInfoProvider infoProvider;
    private final PreferenceStore settings;

    public EventModelBuilder(EventInfoProvider infoProvider, PreferenceStore settings) {
        this.infoProvider = infoProvider;
        this.settings = settings;
    }

    public EventModel build() {
        EventRequest request = eventRequest;
        try {
            long now = System.currentTimeMillis();
            // A request that brings its own id keeps it; otherwise each build makes a new one.
            String id = request.id != null ? request.id : UUID.randomUUID().toString();
            JSONObject json = new JSONObject();
            json.put("event_id", id);
            // With no stored previous id the value is null and the key is left out of the JSON.
            json.put("prev_id", settings.getString(SettingKey.STRING_PREV_ID, null));
            json.put("group", request.category);
            json.put("event_name", request.eventName);
            json.put("event_datetime", request.datetime != null ? request.datetime : CommonUtils.getCurrentUTCInDBFormat(now));
            json.put("param", CommonUtils.getJSONObjectFromMap(request.properties));
            json.put("user_properties", infoProvider.getUserProperties());
            // Set only when the whole JSON was built, so a failed build leaves previousId as it
            // was.
            request.previousId = id;
            return new EventModel(request.eventName, json);
        } catch (JSONException e) {
            AbxLog.e(e, true);
            // Returns null on failure, so callers must check before using the model.
            return null;
        }
    }
}
