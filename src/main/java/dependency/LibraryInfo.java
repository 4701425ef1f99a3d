/*
 * Joins the name/version pairs of every registered LibraryVersion into one description, built once
 * when the container creates the provider. describe adds the libraries that LibraryEnvironment
 * reports at call time, so that part can differ between calls while the registered part stays
 * fixed.
 */
package dependency;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryInfo implements LibraryInfoProvider {
  private final String description;
  private final LibraryEnvironment environment;

  LibraryInfo(Set<LibraryVersion> libraries, LibraryEnvironment environment) {
    this.description = formatLibraries(libraries);
    this.environment = environment;
  }

  public static Component<LibraryInfoProvider> component() {
    return Component.builder(LibraryInfoProvider.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> LibraryInfo.create(container))
        .build();
  }

  private static LibraryInfoProvider create(ComponentContainer container) {
    Set<LibraryVersion> libraries = container.setOf(LibraryVersion.class);
    LibraryEnvironment environment = LibraryEnvironment.instance();
    return new LibraryInfo(libraries, environment);
  }

  /**
   * Writes name/version for each entry in the set's iteration order, with single spaces between
   * entries and none at the end; a/1 and b/2 give a/1 b/2, and an empty set gives an empty string.
   */
  private static String formatLibraries(Set<LibraryVersion> libraries) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> itr = libraries.iterator();
    while (itr.hasNext()) {
      LibraryVersion lib = itr.next();
      sb.append(lib.getName());
      sb.append('/');
      sb.append(lib.getVersion());
      if (itr.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String describe() {
    String sdkDescription;
    // With no environment libraries the cached description is returned as is, so no extra space is
    // added.
    if (this.environment.libraries().isEmpty()) {
      sdkDescription = this.description;
    } else {
      sdkDescription = this.description + " " + formatLibraries(this.environment.libraries());
    }
    return sdkDescription;
  }
}
