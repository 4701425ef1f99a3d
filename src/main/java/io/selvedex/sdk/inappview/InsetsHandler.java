/*
 * Converts window insets into margins on the in-app message view. For each side it takes the
 * larger of the display cutout's safe inset and the system window inset, or the system inset alone
 * when there is no cutout. Sticky banners get another 8dp on left, top and right, matching
 * getLayoutParams. The result replaces the view's margins, and the handler does not request a
 * layout itself.
 */
package io.selvedex.sdk.inappview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.display.DimensionUtils;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;

public class InsetsHandler {
  private final View view;
  private final DfnInAppMessage inAppMessage;

  InsetsHandler(View view, DfnInAppMessage inAppMessage) {
    this.view = view;
    this.inAppMessage = inAppMessage;
  }

  /**
   * Null insets are ignored, and so are layout params that cannot hold margins. The
   * FrameLayout.LayoutParams set by addViewToParent can hold them.
   */
  void handle(WindowInsetsCompat insets) {
    if (CommonUtils.isNull(insets)) return;

    ViewGroup.LayoutParams baseParams = view.getLayoutParams();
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

    int insetLeft = 0;

    // For example, a cutout safe inset of 80px with a system top inset of 63px gives a top margin
    // of 80px. getDisplayCutout returns null below Android P, so older devices always use the
    // system insets.
    if (insets.getDisplayCutout() != null) {
      insetLeft = Math.max(insets.getDisplayCutout().getSafeInsetLeft(), ((WindowInsets) insets.insets).getSystemWindowInsetLeft());
    } else {
      insetLeft = ((WindowInsets) insets.insets).getSystemWindowInsetLeft();
    }

    int insetTop = 0;

    if (insets.getDisplayCutout() != null) {
      insetTop = Math.max(insets.getDisplayCutout().getSafeInsetTop(), ((WindowInsets) insets.insets).getSystemWindowInsetTop());
    } else {
      insetTop = ((WindowInsets) insets.insets).getSystemWindowInsetTop();
    }

    int insetRight = 0;

    if (insets.getDisplayCutout() != null) {
      insetRight = Math.max(insets.getDisplayCutout().getSafeInsetRight(), ((WindowInsets) insets.insets).getSystemWindowInsetRight());
    } else {
      insetRight = ((WindowInsets) insets.insets).getSystemWindowInsetRight();
    }

    int insetBottom = 0;

    if (insets.getDisplayCutout() != null) {
      insetBottom = Math.max(insets.getDisplayCutout().getSafeInsetBottom(), ((WindowInsets) insets.insets).getSystemWindowInsetBottom());
    } else {
      insetBottom = ((WindowInsets) insets.insets).getSystemWindowInsetBottom();
    }

    String inAppMessageType = inAppMessage.getType();

    // The bottom margin gets no extra 8dp, so a bottom-aligned banner sits directly on the bottom
    // inset.
    if ("sticky_banner".equals(inAppMessageType)) {
      insetLeft += (int) DimensionUtils.dpToPx(context, 8);
      insetTop += (int) DimensionUtils.dpToPx(context, 8);
      insetRight += (int) DimensionUtils.dpToPx(context, 8);
    }

    AbxLog.d("insets: " + insetLeft + "/" + insetTop + "/" + insetRight + "/" + insetBottom, true);

    layoutParams.setMargins(insetLeft, insetTop, insetRight, insetBottom);
  }
}
