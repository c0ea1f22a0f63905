// Stand-in for the Firebase global library-version registrar: one shared set of versions
// registered outside the component container.
package com.google.firebase.platforminfo;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar instance = new GlobalLibraryVersionRegistrar();

    private final Set<LibraryVersion> versions = new LinkedHashSet<>();

    private GlobalLibraryVersionRegistrar() {
    }

    public static GlobalLibraryVersionRegistrar getInstance() {
        return instance;
    }

    // The registered versions; the set itself, so an entry added to it is registered.
    Set<LibraryVersion> getRegisteredVersions() {
        return versions;
    }
}
