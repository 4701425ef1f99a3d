package io.selvedex.sdk.domain.model;

/** An event handed to the app's EventDataListener. */
public class EventData {
}
