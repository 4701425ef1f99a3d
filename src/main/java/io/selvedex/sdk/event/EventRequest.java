package io.selvedex.sdk.event;

import java.util.Map;

/**
 * An event as the app or the SDK logs it. The event id is given only for an event that is sent
 * again (the init-restart event); otherwise the event model builder makes one, and stores it in
 * previousId, which becomes the previous id of the next event.
 */
public class EventRequest {
    /**
     * Not final, so the event model builder can set it when it is null.
     */
    public String id;
    public String previousId;
    public final String category;
    public final String eventName;
    public final Map<String, Object> properties;
    public final String datetime;

    /**
     * Id, previous id and datetime start as null.
     */
    public EventRequest(String category, String eventName, Map<String, Object> properties, long logTime, long duration) {
        this(null, null, category, eventName, properties, logTime, duration, null);
    }

    public EventRequest(String id, String previousId, String category, String eventName, Map<String, Object> properties,
                        long logTime, long duration, String datetime) {
        this.id = id;
        this.previousId = previousId;
        this.category = category;
        this.eventName = eventName;
        this.properties = properties;
        this.datetime = datetime;
    }
}
