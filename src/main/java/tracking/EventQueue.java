/*
 * Holds queued JobEvent items in insertion order behind a lock on the list, and tells every
 * registered listener after each add or remove. Listeners are called only after that lock is
 * released, so they run outside it and may call back into the queue without blocking on it.
 */
package tracking;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import events.EventType;

/**
 * The queue of events waiting to be sent, oldest first. Listeners hear every add and remove.
 */
@AnyThread
public final class EventQueue {

    private final List<JobEvent> events = new ArrayList<>();
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public void add(@NonNull JobEvent event) {
        synchronized (events) {
            events.add(event);
        }
        notifyListeners(event, EventType.Add);
    }

    public void remove(@NonNull JobEvent event) {
        synchronized (events) {
            // Removes the first equal entry. If none is present the list is unchanged, yet
            // listeners are still told Remove.
            events.remove(event);
        }
        notifyListeners(event, EventType.Remove);
    }

    @Nullable
    public JobEvent peek() {
        synchronized (events) {
            return events.isEmpty() ? null : events.get(0);
        }
    }

    public int length() {
        synchronized (events) {
            return events.size();
        }
    }

    /**
     * Adds the listener once; adding it again changes nothing.
     */
    public void addListener(@NonNull EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    private void notifyListeners(@NonNull JobEvent event, @NonNull EventType type) {
        // Iterates a snapshot of the copy-on-write list, so a listener added during this loop is
        // not called for this event.
        for (EventListener listener : listeners) {
            listener.onEvent(event, type);
        }
    }
}
