package core;

/**
 * Keeps the latest value a provider published, for the report builder.
 */
public class Observer<T> {
    /**
     * Volatile so a value set on one thread is seen by the thread that builds the report.
     */
    private volatile T latest;

    public void onChanged(T value) {
        latest = value;
    }

    public T get() {
        return latest;
    }
}
