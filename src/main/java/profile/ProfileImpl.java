/*
 * Holds a privacy profile's JSON, copied on the way in by fromJson and on the way out by toJson,
 * so callers' edits never reach the stored map.
 */
package profile;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * A privacy profile kept as its JSON map.
 */
public final class ProfileImpl implements Profile {

    @NonNull
    private final JsonMap json;

    private ProfileImpl(@NonNull JsonMap json) {
        this.json = json;
    }

    @NonNull
    public static Profile fromJson(@NonNull JsonMap json) {
        return new ProfileImpl(json.copy());
    }

    @NonNull
    @Override
    public JsonMap toJson() {
        return json.copy();
    }
}
