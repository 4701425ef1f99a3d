package profile;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * A privacy profile from the privacy section of remote config.
 */
public interface Profile {

    /**
     * ProfileImpl returns a fresh copy on each call.
     */
    @NonNull
    JsonMap toJson();
}
