package com.google.firebase.t;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.firebase.components.Container;
import com.google.firebase.components.m;

import org.junit.Test;

import java.util.List;

public class PlatformInfoTest {

    @Test
    public void publishesLibraryVersionsThenTheRegistrarsAsAUserAgent() {
        Context context = new ContextWrapper(null);
        Container container = new Container(List.of(d_2.b(), h.a("fire-core", "20.0"), m.j(context, Context.class),
                h.b("device", c -> c == context ? "phone" : "none")));
        i publisher = container.a(i.class);
        assertEquals("fire-core/20.0 device/phone", publisher.a());
        e_2.a().b().add(g.a("kotlin", "1.9"));
        try {
            assertEquals("fire-core/20.0 device/phone kotlin/1.9", publisher.a());
        } finally {
            e_2.a().b().clear();
        }
    }
}
