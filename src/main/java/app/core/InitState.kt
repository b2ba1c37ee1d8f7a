/*
 * Launches background messaging work by posting a PyBridgeTask to the main looper instead of
 * running it inline; the task gets this object, its EngineHolder and the main handler. The same
 * object also answers calls from the background side, where only the initialized call is accepted,
 * and that call sets ready.
 */
package app.core

import android.os.Handler
import android.os.Looper
import app.bridge.PyBridgeTask
import app.embedding.BackgroundEngine
import app.engine.EngineHolder
import app.shell.CallbackInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The background messaging executor: starts the background engine once, and learns from the
 * background Dart side when it is ready.
 */
class InitState : MethodChannel.MethodCallHandler {
    /**
     * Set only by the initialized call below; nothing shown clears it.
     */
    val ready = AtomicBoolean()
    var engine: BackgroundEngine? = null
    var channel: MethodChannel? = null
    private val holder = EngineHolder()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun start(callbackHandle: Long, shellArgs: CallbackInfo?) {
        mainHandler.post(PyBridgeTask(this, holder, mainHandler, shellArgs, callbackHandle))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "MessagingBackground#initialized") {
            ready.set(true)
            result.success(true)
        } else {
            result.notImplemented()
        }
    }
}
