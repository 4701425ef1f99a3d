package core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each value it publishes to the observers subscribed to it.
 */
public class Provider<T> {
    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();

    public void subscribe(Observer<T> observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void publish(T value) {
        for (Observer<T> observer : observers) {
            observer.onChanged(value);
        }
    }
}
