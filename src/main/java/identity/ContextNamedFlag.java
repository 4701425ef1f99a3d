/*
 * Read-only flag with a display name, callable from any thread.
 */
package identity;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface ContextNamedFlag {

    boolean isEnabled();

    @NonNull
    String getName();
}
