/*
 * Flag resolved by key without a Context; its state is read once when create runs and then
 * returned unchanged.
 */
package identity;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import n9.FlagUtils;

@AnyThread
public final class NamedFlagImpl implements NamedFlag {

    private final boolean enabled;
    private final String key;
    private final String name;

    private NamedFlagImpl(String name, String key, boolean enabled) {
        this.name = name;
        this.key = key;
        this.enabled = enabled;
    }

    @NonNull
    public static NamedFlag create(@NonNull String name, @NonNull String key) {
        // FlagUtils is consulted only here, so a changed value is seen only by a new instance.
        boolean enabled = FlagUtils.isEnabled(key);
        return new NamedFlagImpl(name, key, enabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }
}
