/* Stand-in for an outside library type (used by ObjectHolder only as a type): plain class. */
package secondary;

public class SecondarySource {
}
