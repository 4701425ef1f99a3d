/*
 * Implements EventSink with no members; AppComponent uses it as its starting sink.
 */
package io.selvedex.sdk.core;

public class DefaultEventSink implements EventSink {
}
