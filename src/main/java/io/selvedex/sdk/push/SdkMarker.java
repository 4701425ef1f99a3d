package io.selvedex.sdk.push;

/**
 * This interface has no members. Only the type itself is meant to be checked.
 */
public interface SdkMarker {
	// marker interface only
}
