package analytics;

/**
 * Outcome of a segmentation fetch and activation.
 */
public interface FetchCallback {
    void onFetchSuccess();

    void onFetchNoChange();

    /**
     * @param retrying true when another attempt follows.
     */
    void onFetchError(boolean retrying);

    /**
     * @param fromCache true when the values came from the stored copy, not from a new fetch.
     */
    void onActivateComplete(boolean fromCache);
}
