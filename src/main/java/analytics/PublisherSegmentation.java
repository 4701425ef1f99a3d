package analytics;

import core.Logger;
import core.SegmentationManager;
import core.SegmentationSpec;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flurry Publisher Segmentation.
 *
 * Keeps the publisher segments and notifies registered listeners when a fetch completes.
 */
public final class PublisherSegmentation {
    /**
     * Set backed by a concurrent map so the same listener is held only once; iteration is still
     * guarded by the same lock.
     */
    private static final Set<SegmentListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Volatile, as isFetchFinished reads it without a lock.
     */
    private static volatile boolean fetched = false;
    /**
     * Null until the first read or until a fetch completes.
     */
    private static volatile Map<String, String> segments = null;
    private static SegmentationManager segmentationManager = null;
    private static SegmentationSpec segmentationSpec = null;

    /**
     * Lazily creates the manager, the "PUBLISHER" spec and the callback on the first call; the
     * lock keeps concurrent first calls from registering twice or reading the spec unset.
     */
    private static synchronized SegmentationManager getManager() {
        if (segmentationManager == null) {
            segmentationManager = SegmentationManager.getInstance();
            segmentationSpec = SegmentationSpec.create("PUBLISHER");
            FetchCallback callback = new FetchCallback() {
                @Override
                public void onFetchError(final boolean retrying) {
                    // On an error that will be retried, listeners are not told; they are notified
                    // only once retrying has stopped.
                    Logger.error("FlurryPublisherSegmentation", "Fetch Completed with state: Fail - " + (retrying ? "Retrying" : "End"));
                    if (!retrying) {
                        notifyListeners();
                    }
                }

                @Override
                public void onFetchSuccess() {
                    // A successful fetch only activates; listeners hear about it in
                    // onActivateComplete.
                    segmentationManager.activate(segmentationSpec);
                }

                @Override
                public void onActivateComplete(final boolean fromCache) {
                    Logger.error("FlurryPublisherSegmentation", "Fetch Completed with state: Activate Completed - " + (fromCache ? "Cached" : "New"));
                    // Activation from the cache does not notify, only activation of newly fetched
                    // values.
                    if (!fromCache) {
                        notifyListeners();
                    }
                }

                @Override
                public void onFetchNoChange() {
                    Logger.error("FlurryPublisherSegmentation", "Fetch Completed with state: No Change");
                    // No change still counts as a completed fetch, so listeners are told.
                    notifyListeners();
                }

                // Marks the fetch done and reloads the values before notifying, so late
                // registrants get the same map.
                private void notifyListeners() {
                    // Held while marking the fetch done and calling listeners, so a listener
                    // registered meanwhile is told once; a listener that blocks also blocks
                    // registration.
                    synchronized (listeners) {
                        fetched = true;
                        segments = segmentationManager.getValues(segmentationSpec);
                        for (SegmentListener listener : listeners) {
                            listener.onSegmentsChanged(segments);
                        }
                    }
                }
            };
            // Registered once, together with the manager creation, so the callback is not added
            // again.
            segmentationManager.registerCallback(callback, segmentationSpec, null);
        }
        return segmentationManager;
    }

    /**
     * Starts a fetch of the segments. Results are delivered through the SegmentListener.
     */
    public static void fetch() {
        // Returns right away; results come through the callback.
        getManager().fetcher.startFetch();
    }

    /**
     * Obtain the current segments, loading them from the manager if not yet known.
     *
     * @return the current segments for the current device.
     */
    public static Map<String, String> getPublisherData() {
        // Loads once and then caches, so later calls return the stored map until a fetch replaces
        // it.
        if (segments == null) {
            segments = getManager().getValues(segmentationSpec);
        }
        return segments;
    }

    /**
     * Utility API to determine if a fetch has completed.
     *
     * @return true once a fetch has completed, false otherwise.
     */
    public static boolean isFetchFinished() {
        // True after any final outcome, including a failed fetch with no retry left.
        return fetched;
    }

    /**
     * Register a listener for the segmentation updated events.
     * Note that the same listener won't be added more than once, if it does, it will be ignored.
     * If a fetch has already completed, the listener is called right away.
     *
     * @param listener the new listener to be added
     */
    public static void registerFetchListener(SegmentListener listener) {
        // Null listeners are ignored quietly.
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            // Check and add happen under the lock that notifyListeners uses, so a new listener is
            // not missed or notified twice by a fetch running at the same time.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            } else {
                Logger.error("FlurryPublisherSegmentation", "The listener is already registered");
                // A duplicate registration returns before the cached replay, so it is not notified
                // again.
                return;
            }

            // A listener added after a fetch is replayed the stored segments at once, which may be
            // null if that fetch failed.
            if (fetched) {
                // Pass on cached values.
                listener.onSegmentsChanged(segments);
            }
        }
    }

    /**
     * The interface that receives callbacks when segments are updated.
     *
     */
    public interface SegmentListener {
        /**
         * Called when a fetch of the segments has completed.
         *
         * @param segments is the current segments for the current device.
         */
        void onSegmentsChanged(Map<String, String> segments);
    }
}
