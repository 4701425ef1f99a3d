package io.selvedex.sdk.alert;

import android.content.Context;
import android.graphics.Bitmap;

import io.selvedex.sdk.download.RemoteBitmapLoader;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

/** Loads the big picture of a push: the chosen alert's "img" URL, else the base alert's. */
public final class AlertImageLoader {

    private AlertImageLoader() {
    }

    /** The picture, or null when neither alert names one or it cannot be loaded. */
    public static Bitmap load(Context context, JSONObject baseAlert, JSONObject selectedAlert) {
        // selectedAlert must not be null; baseAlert may be.
        String url = AlertJsonUtils.isValidKey(selectedAlert, "img") ? selectedAlert.optString("img") : null;
        // An empty image URL on the chosen alert also falls back to the base alert.
        if (CommonUtils.isNullOrEmpty(url) && baseAlert != null && AlertJsonUtils.isValidKey(baseAlert, "img")) {
            url = baseAlert.optString("img");
        }
        // url may still be null here.
        return new RemoteBitmapLoader(context).load(url, 1038, 519, 0);
    }
}
