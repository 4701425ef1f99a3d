/*
 * Stand-in for a dependency of the outside component-registry API (see d_2): on the one value of a type, or on
 * the set of a type's values.
 */
package l6;

public final class q_2 {
    final Class<?> type;
    final boolean set;

    private q_2(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A required dependency on the one value of the type. */
    public static q_2 i(Class<?> type) {
        return new q_2(type, false);
    }

    /** A dependency on the set of values of the type, which may be empty. */
    public static q_2 j(Class<?> type) {
        return new q_2(type, true);
    }
}
