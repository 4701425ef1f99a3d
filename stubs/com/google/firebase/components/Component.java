/*
 * Stand-in for com.google.firebase.components.Component (firebase-components, not served by Maven Central), used by
 * dependency/: a component names the type it provides, the dependencies it needs and the factory that makes it; a
 * set component adds its value to the set of its type. ComponentContainer makes them, Dependency is a dependency.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Component<T> {
    final Class<T> type;
    final boolean set;
    final List<Dependency> dependencies;
    final ComponentFactory<T> factory;

    private Component(Class<T> type, boolean set, List<Dependency> dependencies, ComponentFactory<T> factory) {
        this.type = type;
        this.set = set;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    /** Starts a component that provides the one value of the type. */
    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type, false);
    }

    /** A set component holding the given value. */
    public static <T> Component<T> intoSet(T value, Class<T> type) {
        return intoSetBuilder(type).factory(container -> value).build();
    }

    /** Starts a set component of the type. */
    public static <T> Builder<T> intoSetBuilder(Class<T> type) {
        return new Builder<>(type, true);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final boolean set;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        private Builder(Class<T> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        /** Adds a dependency. */
        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        /** Sets the factory. */
        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        /** Builds the component. */
        public Component<T> build() {
            return new Component<>(type, set, Collections.unmodifiableList(new ArrayList<>(dependencies)), factory);
        }
    }
}
