/*
 * Builds a user-agent string from library versions. The set of LibraryVersion components injected
 * at construction is joined once and kept. getUserAgent appends whatever the global registrar
 * holds at call time. component() declares the publisher to the component framework as depending
 * on that whole set, so each library contributing a LibraryVersion appears in the string.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
   private final String librariesUserAgent;
   private final GlobalLibraryVersionRegistrar registrar;

   DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar registrar) {
      // The joined string reflects the set as passed here and is never rebuilt.
      this.librariesUserAgent = toUserAgent(libraries);
      this.registrar = registrar;
   }

   public static Component<UserAgentPublisher> component() {
      Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
      builder.add(Dependency.setOf(LibraryVersion.class));
      // The container calls this factory, passing it every LibraryVersion component it collected
      // along with the registrar singleton.
      builder.factory(container -> new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
      return builder.build();
   }

   // Joins the entries as "name/version" pairs separated by single spaces.
   private static String toUserAgent(Set<LibraryVersion> libraries) {
      StringBuilder builder = new StringBuilder();
      Iterator<LibraryVersion> iterator = libraries.iterator();

      while(iterator.hasNext()) {
         LibraryVersion library = iterator.next();
         builder.append(library.getLibraryName());
         builder.append('/');
         builder.append(library.getVersion());
         // The separator goes only between entries. For example, entries a/1 and b/2 give "a/1
         // b/2", and an empty set gives an empty string. Entry order follows the set's iterator.
         if (iterator.hasNext()) {
            builder.append(' ');
         }
      }

      return builder.toString();
   }

   @Override
   public String getUserAgent() {
      String userAgent;
      // The registrar is read on every call, so versions registered after construction still show
      // up. For example, "a/1 b/2" plus a registered c/3 gives "a/1 b/2 c/3".
      if (this.registrar.getRegisteredVersions().isEmpty()) {
         userAgent = this.librariesUserAgent;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(this.librariesUserAgent);
         builder.append(" ");
         builder.append(toUserAgent(this.registrar.getRegisteredVersions()));
         userAgent = builder.toString();
      }

      return userAgent;
   }
}
