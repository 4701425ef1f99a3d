package io.selvedex.sdk.download;

import android.content.Context;
import android.graphics.Bitmap;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.image.BitmapLoader;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.IOException;

/** Loads a picture from a URL, giving null instead of failing. */
public class RemoteBitmapLoader {

    private final Context context;

    public RemoteBitmapLoader(Context context) {
        this.context = context;
    }

    /**
     * The picture at the URL scaled to fit width by height, or null when the URL is null or empty or every try fails.
     * A failed load is tried again up to retries times.
     */
    public Bitmap load(String url, int width, int height, int retries) {
        if (CommonUtils.isNullOrEmpty(url)) {
            return null;
        }
        // Makes retries + 1 tries in all, so retries 2 gives three; a negative value makes none
        // and gives null.
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                // A new BitmapLoader is made for each try; only an IOException leads to another
                // try, and other exceptions propagate.
                return new BitmapLoader(context).load(url, width, height);
            } catch (IOException e) {
                AbxLog.w("picture not loaded from " + url, e, true);
            }
        }
        return null;
    }
}
