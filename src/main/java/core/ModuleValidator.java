package core;

import analytics.FlurryModule;

/**
 * A module is valid when its canonical name names a loadable class that implements FlurryModule. Anonymous and
 * local classes have no canonical name and are refused.
 */
public final class ModuleValidator {
    private ModuleValidator() {
    }

    /**
     * A null name returns false at once.
     */
    public static boolean isValidModule(String canonicalName) {
        String name = canonicalName;
        while (name != null) {
            try {
                // Loads without initialising the class, so no static initialiser of a module runs
                // during the check.
                return FlurryModule.class.isAssignableFrom(Class.forName(name, false, ModuleValidator.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                // A nested class: its binary name has '$' where the canonical name has its last '.'.
                int dot = name.lastIndexOf('.');
                // e.g. "a.b.Outer.Inner" is tried next as "a.b.Outer$Inner", then
                // "a.b$Outer$Inner", then "a$b$Outer$Inner"; with no dot left the loop ends with
                // false.
                name = dot < 0 ? null : name.substring(0, dot) + '$' + name.substring(dot + 1);
            }
        }
        return false;
    }
}
