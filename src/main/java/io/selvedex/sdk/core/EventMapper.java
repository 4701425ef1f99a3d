/*
 * Reads the provider's current user properties, copies their map while holding that object's
 * monitor, and turns the copy into JSON, so each event gets a snapshot that later changes to the
 * map cannot alter.
 */
package io.selvedex.sdk.core;

import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;

/** Gives each event the current user properties. */
public class EventMapper implements EventInfoProvider {
    private final UserPropertiesProvider provider;

    public EventMapper(UserPropertiesProvider provider) {
        this.provider = provider;
    }

    @Override
    public org.json.JSONObject getUserProperties() {
        UserProperties properties = provider.getUserProperties();
        synchronized (properties) {
            return CommonUtils.getJSONObjectFromMap(new HashMap<>(properties.properties));
        }
    }
}
