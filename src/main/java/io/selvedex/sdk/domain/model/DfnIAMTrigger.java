package io.selvedex.sdk.domain.model;

/** A trigger of an in-app campaign: its type ("inappevent"…), the event name and the priority. */
public class DfnIAMTrigger {
    public final String type;
    public final String eventName;
    /**
     * Kept as given; this class neither checks nor orders by it.
     */
    public final int priority;

    public DfnIAMTrigger(String type, String eventName, int priority) {
        this.type = type;
        this.eventName = eventName;
        this.priority = priority;
    }
}
