/*
 * Empty common base for result types; it declares no fields or methods.
 */
package results;

public class ResultBase {
}
