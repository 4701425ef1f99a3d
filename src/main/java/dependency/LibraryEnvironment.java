package dependency;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The process-wide set of library versions known outside the component container.
 */
public final class LibraryEnvironment {

    private static final LibraryEnvironment INSTANCE = new LibraryEnvironment();

    /**
     * Copy-on-write set: an entry equal to one already present is kept once, and iterating never
     * sees a concurrent change.
     */
    private final Set<LibraryVersion> libraries = new CopyOnWriteArraySet<>();

    private LibraryEnvironment() {
    }

    public static LibraryEnvironment instance() {
        return INSTANCE;
    }

    /**
     * Package-private and returns the shared set itself, so changes by code in this package affect
     * every user.
     */
    Set<LibraryVersion> libraries() {
        return libraries;
    }
}
