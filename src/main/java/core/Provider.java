package core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each value it publishes to the observers subscribed to it; an observer subscribed later gets the last one,
 * so a value published before init (a GPP consent, or startup running ahead of the subscriptions) is not lost.
 */
public class Provider<T> {
    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
    /**
     * A separate flag, because a published null must still be replayed to later subscribers.
     */
    private volatile boolean published;
    private volatile T latest;

    public synchronized void subscribe(Observer<T> observer) {
        // Subscribing the same observer twice is ignored, so it is not told twice per publish.
        if (!observers.contains(observer)) {
            observers.add(observer);
            if (published) {
                observer.onChanged(latest);
            }
        }
    }

    /**
     * Synchronized with subscribe, so an observer subscribing meanwhile never misses this value.
     */
    public synchronized void publish(T value) {
        latest = value;
        published = true;
        for (Observer<T> observer : observers) {
            observer.onChanged(value);
        }
    }
}
