package io.selvedex.sdk.core;

/** Where the dispatcher's events end up; the event writer does the work. */
public interface EventSink {
}
