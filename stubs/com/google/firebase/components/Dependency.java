/*
 * Stand-in for com.google.firebase.components.Dependency (firebase-components, not served by Maven Central; see
 * Component): on the one value of a type, or on the set of a type's values.
 */
package com.google.firebase.components;

public final class Dependency {
    final Class<?> type;
    final boolean set;

    private Dependency(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A required dependency on the one value of the type. */
    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }

    /** A dependency on the set of values of the type, which may be empty. */
    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, true);
    }
}
