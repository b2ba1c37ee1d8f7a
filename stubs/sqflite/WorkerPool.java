/* Stand-in for an outside library piece (sqflite worker pool): small working replacement with only the members ObjectHolder uses. */
package sqflite;

/** A worker thread that runs posted tasks. */
public interface WorkerPool {
    void start();

    void stopThread();

    void postTask(WorkerTask task);
}
