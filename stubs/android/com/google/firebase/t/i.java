// Stand-in for the Firebase platform-info publisher: a() gives the user-agent string.
package com.google.firebase.t;

public interface i {
    String a();
}
