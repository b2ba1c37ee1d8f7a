/* Stand-in for an outside library piece (play-services main-thread handler): small working replacement with only the members ObjectHolder uses. */
package handler;

import android.os.Handler;
import android.os.Looper;

/** A Handler on the given looper; kind tells its use. */
public class MainThreadHandler extends Handler {
    public final int kind;

    public MainThreadHandler(Looper looper, int kind) {
        super(looper);
        this.kind = kind;
    }
}
