/*
 * Finishes showing a loaded message. It makes the wrapper's WebView visible, gives it focus when
 * the type is sticky_banner, full_screen, modal or missing, and marks the manager as shown and no
 * longer loading. If the WebView is already gone, it clears both flags instead.
 */
package io.selvedex.sdk.inappview;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

public class LoadCompleteRunnable implements Runnable {
    public final InAppMessageViewWrapper wrapper;

    public LoadCompleteRunnable(InAppMessageViewWrapper wrapper, Activity activity) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        AbxLog.d("InAppMessageViewWrapper loadComplete. " + System.currentTimeMillis(), true);

        // The WebView may have been destroyed by closeView before this runs.
        if (CommonUtils.isNull(wrapper.webView)) {
            AbxLog.e("InAppMessageViewWrapper loadComplete failed. ", true);
            InAppMessageManager.Holder.INSTANCE.loading.set(false);
            InAppMessageManager.Holder.INSTANCE.shown.set(false);
            return;
        }

        wrapper.webView.setVisibility(View.VISIBLE);

        WebView currentWebView = wrapper.webView;

        wrapper.webView.invalidate();
        wrapper.webView.requestLayout();

        // The null check has to come first because switching on a null String throws
        // NullPointerException. Any type outside the three listed cases leaves focus unchanged.
        if (CommonUtils.isNull(wrapper.inAppMessage.getType())) {
            wrapper.requestFocusInTouchMode(currentWebView);
        } else {
            String inAppMessageType = wrapper.inAppMessage.getType();
            switch (inAppMessageType) {
                case "sticky_banner":
                    wrapper.requestFocusInTouchMode(currentWebView);
                    break;

                case "full_screen":
                    wrapper.requestFocusInTouchMode(currentWebView);
                    break;

                case "modal":
                    wrapper.requestFocusInTouchMode(currentWebView);
                    break;

                default:
                    break;
            }
        }

        InAppMessageManager.Holder.INSTANCE.loading.set(false);
        // Setting shown makes addViewToParent refuse another message until finishView clears it.
        InAppMessageManager.Holder.INSTANCE.shown.set(true);
    }
}
