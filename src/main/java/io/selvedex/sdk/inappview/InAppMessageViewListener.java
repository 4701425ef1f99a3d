/*
 * Declares no methods; InAppMessageViewWrapper only stores an instance of it.
 */
package io.selvedex.sdk.inappview;

public interface InAppMessageViewListener {
}
