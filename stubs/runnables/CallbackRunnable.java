/* Stand-in for an outside library piece (play-services lifecycle callback runnable): small working replacement with only the members ObjectHolder uses. */
package runnables;

import android.os.Bundle;
import app.core.ObjectHolder;
import com.google.android.gms.common.api.internal.LifecycleCallback;

/** Runs a late-added callback's onCreate with the holder's saved bundle for its tag. */
public class CallbackRunnable implements Runnable {
    public final ObjectHolder holder;
    public final LifecycleCallback callback;
    public final String tag;
    public final int kind;

    public CallbackRunnable(ObjectHolder holder, LifecycleCallback callback, String tag, int kind) {
        this.holder = holder;
        this.callback = callback;
        this.tag = tag;
        this.kind = kind;
    }

    @Override
    public void run() {
        // count > 0 once the holder has been created (onCreate).
        if (holder.count > 0) {
            callback.onCreate(holder.extra != null ? ((Bundle) holder.extra).getBundle(tag) : null);
        }
    }
}
