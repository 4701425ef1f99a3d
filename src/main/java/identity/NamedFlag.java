/*
 * Same contract as ContextNamedFlag: an enabled state and a name, usable from any thread.
 */
package identity;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public interface NamedFlag {

    boolean isEnabled();

    @NonNull
    String getName();
}
