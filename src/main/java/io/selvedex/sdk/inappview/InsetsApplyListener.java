/*
 * Bridges the content frame's inset dispatch to InsetsHandler. It wraps the platform insets, lets
 * the handler turn them into margins on the message view, and returns the same insets unconsumed,
 * or null when none arrived.
 */
package io.selvedex.sdk.inappview;

import android.view.View;
import android.view.WindowInsets;

public class InsetsApplyListener implements View.OnApplyWindowInsetsListener {
  public final InsetsHandler insetsHandler;

  public InsetsApplyListener(InsetsHandler insetsHandler) {
    this.insetsHandler = insetsHandler;
  }

  @Override
  public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    WindowInsetsCompat windowInsetsCompat = (insets == null) ? null : new WindowInsetsCompat(insets);

    insetsHandler.handle(windowInsetsCompat);

    return (windowInsetsCompat == null) ? null : (WindowInsets) windowInsetsCompat.insets;
  }
}
