/*
 * Checks that the user-agent publisher joins library versions with spaces: first those registered
 * as components in the runtime, then those added to the global registrar. The runtime runs its
 * tasks inline and holds a fixed version, the context, and a version computed from that context.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.List;
import java.util.Set;

public class PlatformInfoTest {

    @Test
    public void publishesLibraryVersionsThenTheRegistrarsAsAUserAgent() {
        Context context = new ContextWrapper(null);
        // The lambda gives "phone" only for the exact context registered here, so "device/phone"
        // shows the runtime passed that component to fromContext.
        ComponentRuntime container = new ComponentRuntime(Runnable::run, List.of(), DefaultUserAgentPublisher.component(),
                LibraryVersionComponent.create("fire-core", "20.0"), Component.of(context, Context.class),
                LibraryVersionComponent.fromContext("device", c -> c == context ? "phone" : "none"));
        UserAgentPublisher publisher = container.get(UserAgentPublisher.class);
        // the container's set of versions has no order of its own
        assertEquals(Set.of("fire-core/20.0", "device/phone"), Set.of(publisher.getUserAgent().split(" ")));
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(LibraryVersion.create("kotlin", "1.9"));
        try {
            String userAgent = publisher.getUserAgent();
            // Versions from the global registrar come after the component versions, so only this
            // check tests order.
            assertTrue(userAgent.endsWith(" kotlin/1.9"));
            assertEquals(Set.of("fire-core/20.0", "device/phone", "kotlin/1.9"), Set.of(userAgent.split(" ")));
        } finally {
            // The registrar is a process-wide singleton; without clearing it, "kotlin/1.9" would
            // carry into later tests.
            GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().clear();
        }
    }
}
