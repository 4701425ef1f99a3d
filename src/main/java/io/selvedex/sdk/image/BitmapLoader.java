/*
 * Decodes a picture from an app drawable or over HTTP, then shrinks it, never enlarging it, so it
 * fits within the given width and height.
 */
package io.selvedex.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.selvedex.sdk.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads a picture from a drawable resource ("drawable://ID") or a URL, scaled down to fit a size. */
public class BitmapLoader {

    private final Context context;

    public BitmapLoader(Context context) {
        this.context = context;
    }

    public Bitmap load(String uri, int width, int height) throws IOException {
        Bitmap bitmap;
        // After the prefix, a drawable uri must carry a decimal resource id; anything else makes
        // parseInt throw NumberFormatException.
        if (uri.startsWith(ResourceType.DRAWABLE.prefix)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    Integer.parseInt(uri.substring(ResourceType.DRAWABLE.prefix.length())));
        } else {
            // A blocking call on the calling thread. Connecting and reading each time out after 10
            // seconds and surface as IOException, and the connection is disconnected even when
            // reading fails.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        }
        if (bitmap == null) {
            throw new IOException("not a picture: " + uri);
        }
        // 2000x1000 into 500x500 gives min(1, 0.25, 0.5) = 0.25, so 500x250. A 300x200 picture
        // gives a scale of 1 and is returned as is. Math.max keeps each side at least 1 pixel,
        // e.g. 4000x1 scaled to 100x1.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        return scale == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
