package events;

/**
 * What happened to the event queue.
 */
public enum EventType {
    /**
     * Add when an event enters the queue, Remove when one leaves it.
     */
    Add,
    Remove
}
