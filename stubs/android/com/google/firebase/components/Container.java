// Stand-in for the Firebase component runtime: holds a list of components, checks that every
// required dependency has a provider, and makes each instance once, when first asked for.
package com.google.firebase.components;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Container {
    private final List<m<?>> components;
    private final Map<m<?>, Object> instances = new HashMap<>();

    public Container(List<m<?>> components) {
        this.components = components;
        for (m<?> component : components) {
            for (u dependency : component.dependencies) {
                if (!dependency.set && !provides(dependency.type)) {
                    throw new IllegalStateException(component.type.getName() + " needs a " + dependency.type.getName());
                }
            }
        }
    }

    // The one instance of the type (the first, if several components provide it).
    public <T> T a(Class<T> type) {
        for (m<?> component : components) {
            if (component.type == type) {
                return type.cast(instanceOf(component));
            }
        }
        throw new IllegalArgumentException("no component provides " + type.getName());
    }

    // Every instance of the type, in the order of the components.
    public <T> Set<T> c(Class<T> type) {
        Set<T> set = new LinkedHashSet<>();
        for (m<?> component : components) {
            if (component.type == type) {
                set.add(type.cast(instanceOf(component)));
            }
        }
        return set;
    }

    private boolean provides(Class<?> type) {
        for (m<?> component : components) {
            if (component.type == type) {
                return true;
            }
        }
        return false;
    }

    private Object instanceOf(m<?> component) {
        Object instance = instances.get(component);
        if (instance == null) {
            instance = component.factory.create(this);
            instances.put(component, instance);
        }
        return instance;
    }
}
