/*
 * Stand-in for com.google.firebase.components.ComponentContainer (firebase-components, not served by Maven
 * Central; see Component). Here it is also the runtime that holds the registered components, built from their
 * list: it makes each value once, on first request, after checking that its required dependencies are registered.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentContainer {
    private final List<Component<?>> components;
    private final Map<Component<?>, Object> values = new HashMap<>();

    public ComponentContainer(List<Component<?>> components) {
        this.components = new ArrayList<>(components);
    }

    /** The value of the one component providing the type, or null when none is registered. */
    public synchronized <T> T get(Class<T> type) {
        Component<?> component = find(type);
        return component == null ? null : type.cast(value(component));
    }

    /** The values of every set component of the type. */
    public synchronized <T> Set<T> setOf(Class<T> type) {
        Set<T> result = new LinkedHashSet<>();
        for (Component<?> component : components) {
            if (component.set && component.type == type) {
                result.add(type.cast(value(component)));
            }
        }
        return result;
    }

    private Object value(Component<?> component) {
        if (!values.containsKey(component)) {
            for (Dependency dependency : component.dependencies) {
                if (!dependency.set && find(dependency.type) == null) {
                    throw new IllegalStateException("Unsatisfied dependency on " + dependency.type.getName()
                            + " for " + component.type.getName());
                }
            }
            values.put(component, component.factory.create(this));
        }
        return values.get(component);
    }

    private Component<?> find(Class<?> type) {
        for (Component<?> component : components) {
            if (!component.set && component.type == type) {
                return component;
            }
        }
        return null;
    }
}
