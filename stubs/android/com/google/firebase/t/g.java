// Stand-in for a Firebase library version entry: a library name and its version.
package com.google.firebase.t;

public final class g {
    private final String name;
    private final String version;

    private g(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static g a(String name, String version) {
        return new g(name, version);
    }

    // The library name.
    public String b() {
        return name;
    }

    // The library version.
    public String c() {
        return version;
    }
}
