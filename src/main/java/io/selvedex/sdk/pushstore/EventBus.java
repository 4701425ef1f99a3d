package io.selvedex.sdk.pushstore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The process-wide list of push components that take part in push events. */
public final class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        // Registering a subscriber already in the list does nothing; contains compares with
        // equals, so equal subscribers count as one.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }
}
