package io.selvedex.sdk.domain.model;

/** An event's group ("abx", "custom") and name. */
public class Event {
    /**
     * Group and name are kept as given; neither is checked for null.
     */
    public final String group;
    public final String name;

    public Event(String group, String name) {
        this.group = group;
        this.name = name;
    }
}
