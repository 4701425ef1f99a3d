/*
 * Shown again after a close: the manager's current message, through the same call hideKeyboard's
 * inline callback makes.
 */
package io.selvedex.sdk.inappview;

public class RedrawCallback implements CloseCallback {
    public RedrawCallback(InAppMessageViewWrapper wrapper) {

    }
    @Override
    public void onClose() {
        InAppMessageManager.Holder.INSTANCE.show(InAppMessageManager.Holder.INSTANCE.getCurrentMessage(), null, true);
    }
}
