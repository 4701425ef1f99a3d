/*
 * Builds Firebase component definitions that each add one LibraryVersion to a shared set. The
 * version is either a fixed string or one computed from the app Context when the container creates
 * the component. That set is what LibraryInfo.component asks for through Dependency.setOf.
 */
package dependency;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryComponents {
  public static Component<?> component(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  public static Component<?> componentWithExtractor(
      String libraryName, LibraryComponents.VersionExtractor<Context> extractor) {
    // The Context dependency is declared so the container can hand a Context to the factory, which
    // only then runs the extractor.
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(container -> createFromContext(libraryName, extractor, container))
        .build();
  }

  private static LibraryVersion createFromContext(String libraryName, LibraryComponents.VersionExtractor extractor, ComponentContainer container) {
    Context context = container.get(Context.class);
    String version = extractor.extract(context);
    return LibraryVersion.create(libraryName, version);
  }

  public interface VersionExtractor<T> {
    String extract(T obj);
  }
}
