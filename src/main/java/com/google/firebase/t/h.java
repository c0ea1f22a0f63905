package com.google.firebase.t;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.u;

public class h {
   public static m<?> b(String name, a_2<Context> extractor) {
      m.b_2 builder = m.k(g.class);
      builder.b(u.j(Context.class));
      builder.f(container -> g.a(name, extractor.a(container.a(Context.class))));
      return builder.d();
   }

   public static m<?> a(String name, String version) {
      return m.j(g.a(name, version), g.class);
   }

   public interface a_2<T> {
      String a(T value);
   }
}
