/*
 * Attaches an in-app message WebView to the activity's content frame, loads an HTML shell that
 * pulls in a script from a URL, and later tears the view down. show finds the content ViewGroup
 * and, if it has no height yet, waits for a global layout pass before calling addViewToParent,
 * which adds the view invisibly and posts the insets setup and HTML load. The singleton
 * InAppMessageManager's loading, shown and redrawPending flags are the shared state, and the
 * failure paths reset them. closeView removes the view on the UI thread, restores focus, destroys
 * the WebView through finishView and then runs its callback; hideKeyboard uses that sequence to
 * redraw the message once the keyboard is gone.
 */
package io.selvedex.sdk.inappview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.display.DimensionUtils;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.LifecycleEvent;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.webview.InAppMessageWebView;

public class InAppMessageViewWrapper {
    public final DfnInAppMessage inAppMessage;
    public final InAppMessageViewListener listener;

    /**
     * Assigned from outside this class before show is called; finishView destroys and nulls it,
     * after which show and closeView return early.
     */
    public InAppMessageWebView webView;

    /**
     * Captured in show from the activity's current focus. hideKeyboard uses it for the keyboard's
     * window token, and closeView uses it to hand focus back; while null, hideKeyboard does
     * nothing.
     */
    public View focusedView = null;

    public InAppMessageViewWrapper(DfnInAppMessage inAppMessage, InAppMessageViewListener listener) {
        this.inAppMessage = inAppMessage;
        this.listener = listener;
    }

    /**
     * message and url are passed through to addViewToParent, where url becomes the script src.
     * Each early exit here clears loading so that a later attempt can start.
     */
    public void show(Activity activity, DfnInAppMessage message, String url) {
        if (CommonUtils.isNull(webView)) {
            AbxLog.d("view is null", true);
            InAppMessageManager.Holder.INSTANCE.loading.set(false);
            return;
        }

        ViewGroup parentViewGroup = getParentViewGroup(activity);
        if (CommonUtils.isNull(parentViewGroup)) {
            AbxLog.d("parentViewGroup is null", true);
            InAppMessageManager.Holder.INSTANCE.loading.set(false);
            return;
        }

        AbxLog.d("parentViewGroup : " + parentViewGroup.getChildCount(), true);

        // Recorded before the message view is added and later focused by LoadCompleteRunnable, so
        // it still names the app's own focused view.
        focusedView = activity.getCurrentFocus();

        // A height of 0 means the content frame has not been laid out yet, so the add is deferred
        // to the first global layout pass. If the observer is not alive, nothing is added and
        // loading is left as it was.
        if (parentViewGroup.getHeight() == 0) {
            ViewTreeObserver observer = parentViewGroup.getViewTreeObserver();

            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (CommonUtils.isNull(parentViewGroup)) {
                            AbxLog.d("parentViewGroup is null", true);
                            InAppMessageManager.Holder.INSTANCE.loading.set(false);
                            return;
                        }

                        if (CommonUtils.isNull(webView)) {
                            AbxLog.d("contentView is null", true);
                            InAppMessageManager.Holder.INSTANCE.loading.set(false);
                            return;
                        }

                        AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in onGlobalLayout", true);

                        // Drops any earlier attachment of the WebView first; addViewToParent
                        // repeats this check.
                        parentViewGroup.removeView(webView);
                        addViewToParent(activity, parentViewGroup, webView, message, url);
                        // The listener unregisters itself after its first run, so the view is
                        // added once rather than on every later layout pass.
                        parentViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } else {
            AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in normal", true);
            addViewToParent(activity, parentViewGroup, webView, message, url);
        }
    }

    /**
     * Returns the activity's android.R.id.content frame, which holds the activity's layout. It
     * returns null when the window or decor view is missing, and callers treat that as a failed
     * show or close.
     */
    public final ViewGroup getParentViewGroup(Activity activity) {
        Window parentWindow = activity.getWindow();

        if (CommonUtils.isNull(parentWindow)) {
            AbxLog.d("parentWindow is null", true);
            return null;
        }

        View parentDecorView = parentWindow.getDecorView();

        if (CommonUtils.isNull(parentDecorView)) {
            AbxLog.d("parentDecorView is null", true);
            return null;
        }

        return parentDecorView.findViewById(android.R.id.content);
    }

    /**
     * Acts only when a view had focus at show time and the message is not a sticky banner. Once
     * the keyboard is reported hidden, the message is closed and then shown again through the
     * manager.
     */
    public final void hideKeyboard(Activity activity) {
        if (focusedView == null) return;
        if (CommonUtils.isNull(activity)) return;
        if (inAppMessage.getType().equals("sticky_banner")) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (CommonUtils.isNull(imm)) return;

        // The receiver has no Handler, so onReceiveResult may run off the main thread; closeView
        // moves the view work onto the UI thread itself.
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // RESULT_UNCHANGED_HIDDEN also counts, so the redraw runs even when the keyboard
                // was already hidden. The shown results leave the message in place.
                if (resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                    // Passing true to closeView below means closeView neither reopens the keyboard
                    // nor clears this flag.
                    InAppMessageManager.Holder.INSTANCE.redrawPending.set(true);
                    AbxLog.w("InAppMessageViewWrapper Since the user was using the keypad, I redraw the screen.", true);
                    InAppMessageManager.Holder.INSTANCE.onLifecycleEvent(LifecycleEvent.ON_PAUSE);

                    closeView(activity, true, new CloseCallback() {
                        @Override
                        public void onClose() {
                            InAppMessageManager.Holder.INSTANCE.show(InAppMessageManager.Holder.INSTANCE.getCurrentMessage(), null, true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Detaches the view from any parent, refuses to add while a message is shown, adds it
     * invisibly with type-based layout params, and then posts the insets setup and HTML load.
     * Every refusal or exception clears loading.
     */
    public final void addViewToParent(Activity activity,
                                      ViewGroup parentViewGroup,
                                      View view,
                                      DfnInAppMessage message,
                                      String url) {
        AbxLog.d("adding inAppMessageView to parentViewGroup", true);

        try {
            // ViewGroup.addView throws IllegalStateException for a child that already has a
            // parent, so the view is first removed from this group and then from whatever parent
            // remains.
            parentViewGroup.removeView(view);

            if (CommonUtils.notNull(view.getParent())) {
                AbxLog.d("view's parent is removed. because view already has a parent.", true);
                ((ViewGroup) view.getParent()).removeView(view);
            }

            // If the view still has a parent after both removals, adding it would throw, so the
            // attempt is abandoned.
            if (CommonUtils.notNull(view.getParent())) {
                AbxLog.d("view already has a parent", true);
                InAppMessageManager.Holder.INSTANCE.loading.set(false);
                return;
            }

            // Keeps a second message from being stacked over one already displayed;
            // LoadCompleteRunnable sets shown and finishView clears it.
            if (InAppMessageManager.Holder.INSTANCE.shown.get()) {
                AbxLog.d("InAppMessage is already shown", true);
                InAppMessageManager.Holder.INSTANCE.loading.set(false);
                return;
            }

            // The view stays invisible until LoadCompleteRunnable sets it VISIBLE.
            view.setVisibility(View.INVISIBLE);

            // getLayoutParams chooses full screen or a sized sticky banner from the message type.
            parentViewGroup.addView(view, getLayoutParams(activity));

            // Posted work runs after the current main-thread task, so the addView above has been
            // handled before insets and loading begin.
            parentViewGroup.post(new Runnable() {
                @Override
                public void run() {
                    // webView is read again from the field because closeView may have destroyed
                    // and nulled it after this was posted. Each failed check clears both loading
                    // and shown.
                    if (CommonUtils.isNull(view)) {
                        AbxLog.d("InAppMessage view is null", true);
                        InAppMessageManager.Holder.INSTANCE.loading.set(false);
                        InAppMessageManager.Holder.INSTANCE.shown.set(false);
                        return;
                    }

                    if (CommonUtils.isNull(parentViewGroup)) {
                        AbxLog.d("parentViewGroup is null", true);
                        InAppMessageManager.Holder.INSTANCE.loading.set(false);
                        InAppMessageManager.Holder.INSTANCE.shown.set(false);
                        return;
                    }

                    if (CommonUtils.isNull(activity)) {
                        AbxLog.d("activity is null", true);
                        InAppMessageManager.Holder.INSTANCE.loading.set(false);
                        InAppMessageManager.Holder.INSTANCE.shown.set(false);
                        return;
                    }

                    if (CommonUtils.isNull(webView)) {
                        AbxLog.d("contentView is null", true);
                        InAppMessageManager.Holder.INSTANCE.loading.set(false);
                        InAppMessageManager.Holder.INSTANCE.shown.set(false);
                        return;
                    }

                    AbxLog.d("add view: " + view + "\n"
                            + "from parent: " + parentViewGroup + "\n"
                            + activity, true);


                    view.invalidate();

                    // Add padding to avoid notches, status bar and soft navigation bar
                    parentViewGroup.requestApplyInsets();

                    parentViewGroup.setOnApplyWindowInsetsListener(new InsetsApplyListener(
                            new InsetsHandler(view, message)));

                    view.requestLayout();

                    // The URL is the only format argument and becomes the script src. The body
                    // holds a root div for that script to render into.
                    String viewHtml = String.format("<head>\n" +
                            "  <meta charset=\"UTF-8\">\n" +
                            "  <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                            "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                            "  <script type=\"text/javascript\" src=\"%s\"></script>\n" +
                            "</head>" +
                            "<body><div id='dfn-in-app-message-root'></body>", url);

                    // With a null base URL the document's base is about:blank, so url must be
                    // absolute for the script to load.
                    webView.loadDataWithBaseURL(null, viewHtml, "text/html", "UTF-8", null);
                }
            });
        } catch (Exception e) {
            // This clears only loading; shown keeps whatever value it had.
            AbxLog.e("addInAppMessageViewToViewGroup failed. ", e, true);
            InAppMessageManager.Holder.INSTANCE.loading.set(false);
        }
    }

    /**
     * Defaults to MATCH_PARENT in both directions when the message or its type is null or the type
     * is not sticky_banner. A sticky banner gets full width, a 98dp height and 8dp left, right and
     * top margins. For example, if dpToPx scales by a density of 2, that is 196px tall with 16px
     * margins.
     */
    public final ViewGroup.LayoutParams getLayoutParams(Activity activity) {
        FrameLayout.LayoutParams layoutParams;

        layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        if (CommonUtils.isNull(inAppMessage)) {
            AbxLog.d("getLayoutParams inAppMessage is null", true);
            return layoutParams;
        }

        String inAppMessageType = inAppMessage.getType();
        if (CommonUtils.isNull(inAppMessageType)) {
            AbxLog.d("getLayoutParams inAppMessageType is null", true);
            return layoutParams;
        }

        if ("sticky_banner".equals(inAppMessageType)) {
            int stickyBannerHeight = (int) DimensionUtils.dpToPx(activity, 98);

            layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    stickyBannerHeight);

            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            int margin = (int) DimensionUtils.dpToPx(activity, 8);
            layoutParams.rightMargin = margin;
            layoutParams.leftMargin = margin;
            layoutParams.topMargin = margin;
            // The gravity ends as TOP unless the position below changes it. These margins hold
            // only until InsetsHandler replaces them with inset-based ones, which add the same 8dp
            // on left, top and right.
            layoutParams.gravity = Gravity.TOP;

            String stickyBannerAlign = inAppMessage.getPosition();
            // A position of "top" keeps TOP, and any other non-empty value gives BOTTOM. A null or
            // empty position leaves TOP.
            if (!CommonUtils.isNullOrEmpty(stickyBannerAlign)) {
                if (stickyBannerAlign.equals("top")) {
                    layoutParams.gravity = Gravity.TOP;
                } else {
                    layoutParams.gravity = Gravity.BOTTOM;
                }
                AbxLog.d("getLayoutParams inAppMessageType stickyBannerAlign : " + stickyBannerAlign, true);
            }
        }

        return layoutParams;
    }

    /**
     * With no activity or webView, it clears loading and calls the callback right away, so a
     * redraw chain still continues. Otherwise the removal, focus restore, teardown and callback
     * all run in order on the UI thread.
     */
    public void closeView(Activity activity, boolean isNeedShowKeyboard, CloseCallback callback) {
        AbxLog.d("closeInAppMessageView", true);
        if (CommonUtils.isNull(activity)) {
            AbxLog.d("activity is null", true);
            InAppMessageManager.Holder.INSTANCE.loading.set(false);
            if (CommonUtils.notNull(callback)) callback.onClose();
            return;
        }

        if (CommonUtils.isNull(webView)) {
            AbxLog.d("view is null", true);
            InAppMessageManager.Holder.INSTANCE.loading.set(false);
            if (CommonUtils.notNull(callback)) callback.onClose();
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If removal fails, neither finishView nor the callback runs, so the flags and
                // webView stay as they were.
                if (!removeViewFromParent(activity, webView)) {
                    return;
                }

                if (CommonUtils.notNull(focusedView)) {
                    AbxLog.d("Returning focus to previouslyFocusedView. View: " + focusedView, true);
                    focusedView.requestFocus();

                    // The keyboard is reopened only when redrawPending is set and
                    // isNeedShowKeyboard is false. hideKeyboard passes true, so on its redraw path
                    // the keyboard stays closed and the flag stays set.
                    if (InAppMessageManager.Holder.INSTANCE.redrawPending.get() && !isNeedShowKeyboard) {
                        // Bring back the soft keyboard that was hidden for the message
                        if (!CommonUtils.isNull(activity)) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (!CommonUtils.isNull(imm)) {
                                imm.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                        InAppMessageManager.Holder.INSTANCE.redrawPending.set(false);
                    }
                }

                // Teardown comes before the callback, so a callback that shows the message again
                // starts with shown and loading cleared and the old WebView gone.
                finishView();

                if (CommonUtils.notNull(callback)) callback.onClose();
            }
        });
    }

    /**
     * Returns true once removeView completes without an IllegalStateException. A view that is not
     * a child of the content frame is left alone, and the method still returns true.
     */
    public final boolean removeViewFromParent(Activity activity, View view) {
        if (CommonUtils.isNull(activity)) {
            AbxLog.d("activity is null", true);
            return false;
        }

        if (CommonUtils.isNull(view)) {
            AbxLog.d("view is null", true);
            return false;
        }

        ViewGroup parentViewGroup = getParentViewGroup(activity);
        if (CommonUtils.isNull(parentViewGroup)) {
            AbxLog.d("parentView is null", true);
            return false;
        }

        try {
            parentViewGroup.removeView(view);
        } catch (IllegalStateException e) {
            AbxLog.e(e, true);
            return false;
        }

        AbxLog.d("Removed view: " + view + "\n"
                + "from parent: " + parentViewGroup + "\n"
                + activity, true);

        return true;
    }

    /**
     * Disables JavaScript and loads about:blank before destroy, so the page's scripts stop before
     * the WebView is released. Nulling the field makes later show and closeView calls return
     * early.
     */
    private void finishView() {
        AbxLog.d("InAppMessageViewWrapper finishView", true);

        if (null != webView) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(false);

            webView.loadUrl("about:blank");
            webView.removeAllViews();

            webView.destroy();
            webView = null;
        }

        InAppMessageManager.Holder.INSTANCE.shown.set(false);
        InAppMessageManager.Holder.INSTANCE.loading.set(false);
        InAppMessageManager.Holder.INSTANCE.reset();

        // Queued messages are cleared and the queue reference is dropped, so nothing queued is
        // shown after this message.
        if (CommonUtils.notNull(InAppMessageManager.Holder.INSTANCE.messageQueue)) {
            InAppMessageManager.Holder.INSTANCE.messageQueue.clear();
            InAppMessageManager.Holder.INSTANCE.messageQueue = null;
        }
    }

    /**
     * Exceptions are logged and swallowed, so a focus failure does not stop LoadCompleteRunnable
     * from updating the flags.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void requestFocusInTouchMode(View view) {
        try {
            view.setFocusableInTouchMode(true); // Set view focusable in touch mode to true
            view.requestFocus(); // Request focus
        } catch (Exception e) {
            AbxLog.e("Caught exception while setting view to focusable in touch mode and requesting focus.", e, true);
        }
    }

}
