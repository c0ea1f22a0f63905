/*
 * Makes components that each add one LibraryVersion to the LibraryVersion set collected by the
 * component framework. create fixes the name and version up front. fromContext defers the version
 * until the container supplies a Context and the extractor reads it.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {
   public static Component<?> fromContext(String name, VersionExtractor<Context> extractor) {
      Component.Builder<LibraryVersion> builder = Component.intoSetBuilder(LibraryVersion.class);
      builder.add(Dependency.required(Context.class));
      // The extractor runs only when the container builds this component, and it gets the Context
      // declared above as a required dependency.
      builder.factory(container -> LibraryVersion.create(name, extractor.extract(container.get(Context.class))));
      return builder.build();
   }

   public static Component<?> create(String name, String version) {
      return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
   }

   public interface VersionExtractor<T> {
      String extract(T value);
   }
}
