/* Stand-in for an outside library type (used by ObjectHolder only as a type): plain class. */
package links;

import app.core.ObjectHolder;

public class TaskLink {
    /** Back-reference set by the holder that uses this link. */
    public ObjectHolder holder;
}
