package init;

import androidx.annotation.NonNull;

/**
 * The app's listener for a completed init.
 */
public interface InitCompletedListener {

    /**
     * The result is never null and carries the consent state.
     */
    void onInitCompleted(@NonNull InitResult result);
}
