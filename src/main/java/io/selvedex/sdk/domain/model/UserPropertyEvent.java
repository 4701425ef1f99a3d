package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** A user-property event: the properties to save, as key and value. */
public class UserPropertyEvent extends JSONObject {
}
