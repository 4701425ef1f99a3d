/*
 * Stand-in for com.google.firebase.components.ComponentFactory (firebase-components, not served by Maven Central):
 * makes the value of a component from the container that holds it.
 */
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
