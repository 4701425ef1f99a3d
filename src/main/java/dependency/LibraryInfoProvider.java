package dependency;

/**
 * Describes the libraries in use as space-separated "name/version" entries.
 */
public interface LibraryInfoProvider {

    /**
     * One string for all libraries, so a reader must split on spaces and then on '/'.
     */
    String describe();
}
