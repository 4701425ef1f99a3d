package io.selvedex.sdk.inappview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.display.DimensionUtils;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Turns window insets into margins on the message view so it stays clear of system bars and
 * cutouts.
 */
public class InsetsHandler {
  private final View view;
  private final DfnInAppMessage inAppMessage;

  InsetsHandler(View view, DfnInAppMessage inAppMessage) {
    this.view = view;
    this.inAppMessage = inAppMessage;
  }

  void handle(WindowInsetsCompat insets) {
    if (CommonUtils.isNull(insets)) return;

    ViewGroup.LayoutParams baseParams = view.getLayoutParams();
    // Only margin-based layout params can hold the insets; any other kind is left unchanged.
    if (baseParams == null || !(baseParams instanceof ViewGroup.MarginLayoutParams)) {
      AbxLog.d("Not applying window insets.", true);
      return;
    }

    ViewGroup.MarginLayoutParams layoutParams;
    try {
      layoutParams = (ViewGroup.MarginLayoutParams) baseParams;
    } catch (Exception e) {
      AbxLog.w(e, true);
      return;
    }

    Context context = view.getContext();

    int inset_left = 0;

    // Each side uses the larger of the cutout safe inset and the system-window inset. For example,
    // a 40px top bar and a 60px notch give a 60px top margin.
    if (insets.getDisplayCutout2() != null) {
      inset_left = Math.max(insets.getDisplayCutout2().getSafeInsetLeft(), ((WindowInsets) insets.insets).getSystemWindowInsetLeft());
    } else {
      inset_left = ((WindowInsets) insets.insets).getSystemWindowInsetLeft();
    }

    int inset_top = 0;

    if (insets.getDisplayCutout2() != null) {
      inset_top = Math.max(insets.getDisplayCutout2().getSafeInsetTop(), ((WindowInsets) insets.insets).getSystemWindowInsetTop());
    } else {
      inset_top = ((WindowInsets) insets.insets).getSystemWindowInsetTop();
    }

    int inset_right = 0;

    if (insets.getDisplayCutout2() != null) {
      inset_right = Math.max(insets.getDisplayCutout2().getSafeInsetRight(), ((WindowInsets) insets.insets).getSystemWindowInsetRight());
    } else {
      inset_right = ((WindowInsets) insets.insets).getSystemWindowInsetRight();
    }

    int inset_bottom = 0;

    if (insets.getDisplayCutout2() != null) {
      inset_bottom = Math.max(insets.getDisplayCutout2().getSafeInsetBottom(), ((WindowInsets) insets.insets).getSystemWindowInsetBottom());
    } else {
      inset_bottom = ((WindowInsets) insets.insets).getSystemWindowInsetBottom();
    }

    String inAppMessageType = inAppMessage.getType();

    // Sticky banners add their 8dp side and top spacing on top of the insets; the bottom gets
    // none.
    if ("sticky_banner".equals(inAppMessageType)) {
      inset_left += (int) DimensionUtils.dpToPx(context, 8);
      inset_top += (int) DimensionUtils.dpToPx(context, 8);
      inset_right += (int) DimensionUtils.dpToPx(context, 8);
    }

    AbxLog.d("insets: " + inset_left + "/" + inset_top + "/" + inset_right + "/" + inset_bottom, true);

    // The margins are changed in place, with no new layout request made here.
    layoutParams.setMargins(inset_left, inset_top, inset_right, inset_bottom);
  }
}
