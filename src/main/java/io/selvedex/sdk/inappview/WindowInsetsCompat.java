/*
 * Wraps a platform WindowInsets held as Object, so access to the display cutout can be gated by
 * API level. getDisplayCutout returns null below Android P or when the insets carry no cutout.
 * Equality and hashing delegate to the wrapped object.
 */
package io.selvedex.sdk.inappview;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class WindowInsetsCompat {
  /**
   * Callers cast this back to WindowInsets.
   */
  public final Object insets;
  
  public WindowInsetsCompat(Object insets) {
    this.insets = insets;
  }

  public DisplayCutoutCompat getDisplayCutout() {
    DisplayCutoutCompat result = null;

    // DisplayCutout and WindowInsets.getDisplayCutout were added in API 28 (Android P), so the
    // call is skipped on earlier versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      DisplayCutout cutout =  ((WindowInsets)insets).getDisplayCutout();

      if (cutout != null) {
        result = new DisplayCutoutCompat(cutout);
      }
    }

    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || WindowInsetsCompat.class != o.getClass()) {
      return false;
    }

    WindowInsetsCompat other = (WindowInsetsCompat) o;

    return insets == null ? other.insets == null : insets.equals(other.insets);
  }

  @Override
  public int hashCode() {
    return insets == null ? 0 : insets.hashCode();
  }
}
