package io.selvedex.sdk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappview.InAppMessageViewWrapper;
import io.selvedex.sdk.inappview.LoadCompleteRunnable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView that shows one in-app message. The page the wrapper loads holds only the common
 * script and an empty root element; the script reads the message through the bridge, renders it
 * and calls back when it is ready to be seen and when it is to be closed.
 */
public class InAppMessageWebView extends WebView {
    /** The name under which the page's script finds the bridge (window.DfnInAppMessage). */
    public static final String BRIDGE_NAME = "DfnInAppMessage";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public InAppMessageWebView(Activity activity, InAppMessageViewWrapper wrapper) {
        super(activity);
        // On from the start: the common script renders the message. The wrapper turns it off again
        // when the view is finished.
        getSettings().setJavaScriptEnabled(true);
        // Transparent so that only what the page paints is seen over the activity.
        setBackgroundColor(Color.TRANSPARENT);
        // The page's script can reach only the Bridge methods marked @JavascriptInterface.
        addJavascriptInterface(new Bridge(activity, wrapper), BRIDGE_NAME);
    }

    /** The calls the page's script makes. They arrive on a WebView thread. */
    public static class Bridge {
        private final Activity activity;
        private final InAppMessageViewWrapper wrapper;

        Bridge(Activity activity, InAppMessageViewWrapper wrapper) {
            this.activity = activity;
            this.wrapper = wrapper;
        }

        /** The message to render, as JSON. */
        @JavascriptInterface
        public String getMessage() {
            // The message is read from the wrapper on each call. A null field is left out. If a
            // put throws, the fields after it are missing, but the JSON built so far is still
            // returned.
            DfnInAppMessage message = wrapper.inAppMessage;
            JSONObject json = new JSONObject();
            try {
                json.put("campaign_id", message.getCampaignId());
                json.put("type", message.getType());
                json.put("position", message.getPosition());
                json.put("html", message.getHtml());
                json.put("bg_color", message.getBgColor());
                json.put("overlay_color", message.getOverlayColor());
                json.put("ext_attr", message.extAttr);
            } catch (JSONException e) {
                AbxLog.w(e, true);
            }
            return json.toString();
        }

        /** The message is rendered: the view is made visible. */
        @JavascriptInterface
        public void loaded() {
            // Bridge calls arrive on a WebView thread, and showing the view has to happen on the
            // UI thread.
            activity.runOnUiThread(new LoadCompleteRunnable(wrapper, activity));
        }

        /** The user closed the message. */
        @JavascriptInterface
        public void close() {
            // Unlike loaded(), this runs directly on the WebView thread.
            wrapper.closeView(activity, false, null);
        }
    }
}
