/* Stand-in for an outside library piece (sqflite worker task): small working replacement with only the members ObjectHolder uses. */
package sqflite;

/** A unit of work for a WorkerPool. */
public class WorkerTask {
    public final Runnable runnable;

    public WorkerTask(Runnable runnable) {
        this.runnable = runnable;
    }
}
