package io.selvedex.sdk.inappview;

/** Called once an in-app message view has been closed. */
public interface CloseCallback {
    /**
     * It takes no arguments, so the callback does not learn which message closed.
     */
    void onClose();
}
