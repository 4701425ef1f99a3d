/*
 * Stand-in for the outside component-registry API (not served by any registry) used by dependency/: a component
 * names the type it provides, the dependencies it needs and the factory that makes it; a set component adds its
 * value to the set of its type. e_2 is the container that makes them, q_2 a dependency.
 */
package l6;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class d_2<T> {
    final Class<T> type;
    final boolean set;
    final List<q_2> dependencies;
    final Factory<T> factory;

    private d_2(Class<T> type, boolean set, List<q_2> dependencies, Factory<T> factory) {
        this.type = type;
        this.set = set;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    /** Makes the value of a component from the container that holds it. */
    public interface Factory<T> {
        T create(e_2 container);
    }

    /** Starts a component that provides the one value of the type. */
    public static <T> Builder<T> c(Class<T> type) {
        return new Builder<>(type, false);
    }

    /** A set component holding the given value. */
    public static <T> d_2<T> i(T value, Class<T> type) {
        return j(type).e(container -> value).d();
    }

    /** Starts a set component of the type. */
    public static <T> Builder<T> j(Class<T> type) {
        return new Builder<>(type, true);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final boolean set;
        private final List<q_2> dependencies = new ArrayList<>();
        private Factory<T> factory;

        private Builder(Class<T> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        /** Adds a dependency. */
        public Builder<T> b(q_2 dependency) {
            dependencies.add(dependency);
            return this;
        }

        /** Sets the factory. */
        public Builder<T> e(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        /** Builds the component. */
        public d_2<T> d() {
            return new d_2<>(type, set, Collections.unmodifiableList(new ArrayList<>(dependencies)), factory);
        }
    }
}
