package io.selvedex.sdk.device;

/**
 * Marker type; callers cast it to EventResult.CollectionListener before notifying.
 */
public interface CollectionCallback {}
