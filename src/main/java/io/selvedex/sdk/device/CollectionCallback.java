package io.selvedex.sdk.device;

/**
 * Told when device collection has finished.
 */
public interface CollectionCallback {
    void onCollected();
}
