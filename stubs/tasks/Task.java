/* Stand-in for an outside library type (used by ObjectHolder only as a type): plain class. */
package tasks;

public class Task {
}
