// Stand-in for a Firebase component dependency: the type a component needs, either exactly one
// instance (required) or every instance of it (set).
package com.google.firebase.components;

public final class u {
    final Class<?> type;
    final boolean set;

    private u(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    // A dependency on one instance of the type, which must be present.
    public static u j(Class<?> type) {
        return new u(type, false);
    }

    // A dependency on the set of all instances of the type, which may be empty.
    public static u l(Class<?> type) {
        return new u(type, true);
    }
}
