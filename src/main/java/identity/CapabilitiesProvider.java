/*
 * Exposes a validity check, a list of integer capabilities and a JSON config, all callable from
 * any thread.
 */
package identity;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;

import json.JsonMap;

@AnyThread
public interface CapabilitiesProvider {

    boolean isValid();

    @NonNull
    List<Integer> getCapabilities();

    @NonNull
    JsonMap getConfig();
}
