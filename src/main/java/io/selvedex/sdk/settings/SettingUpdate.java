package io.selvedex.sdk.settings;

/**
 * One change of a stored setting: the key, its new value (null removes it), a priority, the name of
 * the writer and whether it is written to disk at once.
 */
public class SettingUpdate {
    public final SettingKey key;
    /**
     * A null value removes the setting instead of storing null.
     */
    public final Object value;
    public final boolean flush;

    public SettingUpdate(SettingKey key, Object value, int priority, String source, boolean flush) {
        this.key = key;
        this.value = value;
        this.flush = flush;
    }
}
