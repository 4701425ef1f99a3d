/*
 * Flag whose state is looked up by key with a Context once, in create, and then kept as a fixed
 * snapshot.
 */
package identity;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import n9.ContextFlagUtils;

@AnyThread
public final class ContextNamedFlagImpl implements ContextNamedFlag {
    private final boolean enabled;
    private final String key;
    private final String name;

    private ContextNamedFlagImpl(String name, String key, boolean enabled) {
        this.name = name;
        this.key = key;
        this.enabled = enabled;
    }

    @NonNull
    public static ContextNamedFlag create(@NonNull Context context, @NonNull String name, @NonNull String key) {
        // The lookup happens only here, so isEnabled keeps returning this value even if the
        // underlying setting changes later.
        boolean enabled = ContextFlagUtils.isEnabled(context, key);
        return new ContextNamedFlagImpl(name, key, enabled);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @NonNull
    @Override
    public String getName() {
        return this.name;
    }
}
