package io.selvedex.sdk.domain.model;

import java.util.HashMap;
import java.util.Map;

/** The user's properties, each value with its data type in front ("string:u1"). */
public class UserProperties {
    /**
     * Mutable: whoever holds this object can change the map.
     */
    public final Map<String, Object> properties = new HashMap<>();
}
