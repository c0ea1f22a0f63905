package com.google.firebase.t;

import com.google.firebase.components.m;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {
   private final String a;
   private final e_2 b;

   d_2(Set<g> libraries, e_2 registrar) {
      this.a = d(libraries);
      this.b = registrar;
   }

   public static m<i> b() {
      m.b_2 builder = m.c(i.class);
      builder.b(u.l(g.class));
      builder.f(container -> new d_2(container.c(g.class), e_2.a()));
      return builder.d();
   }

   // Joins the entries as "b()/c()" pairs separated by single spaces.
   private static String d(Set<g> libraries) {
      StringBuilder builder = new StringBuilder();
      Iterator<g> iterator = libraries.iterator();

      while(iterator.hasNext()) {
         g library = iterator.next();
         builder.append(library.b());
         builder.append('/');
         builder.append(library.c());
         if (iterator.hasNext()) {
            builder.append(' ');
         }
      }

      return builder.toString();
   }

   @Override
   public String a() {
      String userAgent;
      if (this.b.b().isEmpty()) {
         userAgent = this.a;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(this.a);
         builder.append(" ");
         builder.append(d(this.b.b()));
         userAgent = builder.toString();
      }

      return userAgent;
   }
}
