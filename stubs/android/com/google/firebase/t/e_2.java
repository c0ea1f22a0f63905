// Stand-in for the Firebase global library-version registrar: one shared set of versions
// registered outside the component container.
package com.google.firebase.t;

import java.util.LinkedHashSet;
import java.util.Set;

public final class e_2 {
    private static final e_2 instance = new e_2();

    private final Set<g> versions = new LinkedHashSet<>();

    private e_2() {
    }

    // The shared registrar.
    public static e_2 a() {
        return instance;
    }

    // The registered versions; the set itself, so an entry added to it is registered.
    public Set<g> b() {
        return versions;
    }
}
