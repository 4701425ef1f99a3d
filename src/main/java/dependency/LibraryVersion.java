/*
 * Immutable name and version pair; AutoValue generates the class, with equals and hashCode over
 * both values.
 */
package dependency;

import com.google.auto.value.AutoValue;

@AutoValue
abstract class LibraryVersion {
  static LibraryVersion create(String libraryName, String version) {
    return new AutoValue_LibraryVersion(libraryName, version);
  }

  public abstract String getName();

  public abstract String getVersion();
}
