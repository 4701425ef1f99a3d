package io.selvedex.sdk.push;

/** A call that the SDK's current state does not take (for example before initialization ends). */
public class UnsupportedStateException extends RuntimeException {
    /**
     * Every instance carries the same fixed message, with no cause attached.
     */
    public UnsupportedStateException() {
        super("not available in the SDK's current state");
    }
}
