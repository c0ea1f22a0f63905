// Stand-in for a Firebase component: the type it provides, its dependencies and the factory that
// makes its instance from a Container.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class m<T> {
    final Class<T> type;
    final List<u> dependencies;
    final Factory<T> factory;

    private m(Class<T> type, List<u> dependencies, Factory<T> factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    // A builder of a component providing the type.
    public static <T> b_2<T> c(Class<T> type) {
        return new b_2<>(type);
    }

    // A builder of a component adding one member to the set of the type.
    public static <T> b_2<T> k(Class<T> type) {
        return new b_2<>(type);
    }

    // A component providing a ready value.
    public static <T> m<T> j(T value, Class<T> type) {
        return new m<>(type, new ArrayList<>(), container -> value);
    }

    public interface Factory<T> {
        T create(Container container);
    }

    public static final class b_2<T> {
        private final Class<T> type;
        private final List<u> dependencies = new ArrayList<>();
        private Factory<T> factory;

        private b_2(Class<T> type) {
            this.type = type;
        }

        // Adds a dependency.
        public b_2<T> b(u dependency) {
            dependencies.add(dependency);
            return this;
        }

        // Sets the factory.
        public b_2<T> f(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        // Builds the component.
        public m<T> d() {
            return new m<>(type, dependencies, factory);
        }
    }
}
