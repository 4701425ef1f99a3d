/*
 * Read-only view of the endpoint URIs configured under networking.urls. Every getter is non-null
 * and safe on any thread, and toJson returns the whole section as a JsonMap.
 */
package app.config;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * The endpoint URIs of the "networking.urls" section of remote config.
 */
@AnyThread
public interface UrlSettings {

    @NonNull
    JsonMap toJson();

    @NonNull
    Uri getInit();

    @NonNull
    Uri getInstall();

    @NonNull
    Uri getAttribution();

    @NonNull
    Uri getUpdate();

    @NonNull
    Uri getIdentityLink();

    @NonNull
    Uri getSmartlink();

    @NonNull
    Uri getPushTokenAdd();

    @NonNull
    Uri getPushTokenRemove();

    @NonNull
    Uri getSessionStart();

    @NonNull
    Uri getSessionEnd();

    @NonNull
    Uri getEvent();

    @NonNull
    JsonMap getEventByName();
}
