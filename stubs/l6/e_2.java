/*
 * Stand-in for the container of the outside component-registry API (see d_2): it holds the registered
 * components and makes each value once, on first request, after checking that its required dependencies are
 * registered.
 */
package l6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class e_2 {
    private final List<d_2<?>> components;
    private final Map<d_2<?>, Object> values = new HashMap<>();

    public e_2(List<d_2<?>> components) {
        this.components = new ArrayList<>(components);
    }

    /** The value of the one component providing the type, or null when none is registered. */
    public synchronized <T> T a(Class<T> type) {
        d_2<?> component = find(type);
        return component == null ? null : type.cast(value(component));
    }

    /** The values of every set component of the type. */
    public synchronized <T> Set<T> c(Class<T> type) {
        Set<T> result = new LinkedHashSet<>();
        for (d_2<?> component : components) {
            if (component.set && component.type == type) {
                result.add(type.cast(value(component)));
            }
        }
        return result;
    }

    private Object value(d_2<?> component) {
        if (!values.containsKey(component)) {
            for (q_2 dependency : component.dependencies) {
                if (!dependency.set && find(dependency.type) == null) {
                    throw new IllegalStateException("Unsatisfied dependency on " + dependency.type.getName()
                            + " for " + component.type.getName());
                }
            }
            values.put(component, component.factory.create(this));
        }
        return values.get(component);
    }

    private d_2<?> find(Class<?> type) {
        for (d_2<?> component : components) {
            if (!component.set && component.type == type) {
                return component;
            }
        }
        return null;
    }
}
