package tracking;

import androidx.annotation.NonNull;

import events.EventType;

/**
 * Hears the event queue change.
 */
public interface EventListener {

    /**
     * Called after the queue has changed, outside its lock, on the thread that made the change.
     */
    void onEvent(@NonNull JobEvent event, @NonNull EventType eventType);
}
