/*
 * Turns the keep-screen-on window flag on or off for the activity, then reports success to
 * Flutter; it changes the window, so it must run on the main thread.
 */
package app.download

import android.view.WindowManager
import com.mratom.relaxation.MainActivity
import io.flutter.plugin.common.MethodChannel

/** Adds or clears the window's keep-screen-on flag on the main thread. */
internal class KeepScreenOnTask(
    private val enabled: Boolean,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        if (enabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The same JSON answer is sent whether the flag was added or cleared.
        result.success("{\"ok\":true}")
    }
}
