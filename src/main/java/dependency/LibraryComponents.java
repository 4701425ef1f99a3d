package dependency;

import android.content.Context;

import l6.d_2;
import l6.e_2;
import l6.q_2;

public class LibraryComponents {
  /**
   * Registers a fixed name and version as a LibraryVersion value.
   */
  public static d_2<?> component(String libraryName, String version) {
    return d_2.i(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Defers the version lookup until the container can supply a Context, for versions known only at
   * runtime.
   */
  public static d_2<?> componentWithExtractor(
      String libraryName, LibraryComponents.VersionExtractor<Context> extractor) {
    return d_2.j(LibraryVersion.class)
        .b(q_2.i(Context.class))
        .e(container -> createFromContext(libraryName, extractor, container))
        .d();
  }

  private static LibraryVersion createFromContext(String libraryName, LibraryComponents.VersionExtractor extractor, e_2 container) {
    Context context = (Context) container.a(Context.class);
    String version = extractor.extract(context);
    return LibraryVersion.create(libraryName, version);
  }

  public interface VersionExtractor<T> {
    String extract(T obj);
  }
}
