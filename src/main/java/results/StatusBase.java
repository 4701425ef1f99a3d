/*
 * Base holding the public statusCode field, which the result subclasses set in their constructors.
 */
package results;

public class StatusBase {

    public int statusCode;
}
