// Stand-in for the Firebase platform-info publisher of the user-agent string.
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}
