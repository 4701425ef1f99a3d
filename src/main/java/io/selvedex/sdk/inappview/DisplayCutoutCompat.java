/*
 * Wraps a DisplayCutout and hands on its four safe insets, in pixels.
 */
package io.selvedex.sdk.inappview;

import android.view.DisplayCutout;

/** The safe insets of a display cutout. */
public class DisplayCutoutCompat {
    /**
     * Must not be null; every getter reads the cutout again on each call.
     */
    private final DisplayCutout cutout;

    public DisplayCutoutCompat(DisplayCutout cutout) {
        this.cutout = cutout;
    }

    public int getSafeInsetLeft() {
        return cutout.getSafeInsetLeft();
    }

    public int getSafeInsetTop() {
        return cutout.getSafeInsetTop();
    }

    public int getSafeInsetRight() {
        return cutout.getSafeInsetRight();
    }

    public int getSafeInsetBottom() {
        return cutout.getSafeInsetBottom();
    }
}
