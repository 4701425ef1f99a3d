/*
 * Gives the caller the current UserProperties; implementations decide where they come from.
 */
package io.selvedex.sdk.core;

import io.selvedex.sdk.domain.model.UserProperties;

public interface UserPropertiesProvider {
    UserProperties getUserProperties();
}
