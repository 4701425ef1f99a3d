package io.selvedex.sdk.display;

import android.content.Context;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    /** Density-independent pixels to pixels on this device. */
    public static float dpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
