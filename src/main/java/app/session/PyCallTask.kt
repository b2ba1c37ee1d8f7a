/*
 * Runs one of three follow-up jobs chosen by kind. Kind 0 reports an output payload to a player's
 * event collector and listeners. Kind 1 delivers a Python reply to a Flutter result callback on
 * the thread that runs it. Kind 2 clears the Python-side session and deletes the stored session
 * files, then posts a ResultPost to the activity's main handler. PyBridgeTask builds kind 1 with
 * the response and generation and posts it to the main handler.
 */
package app.session

import app.download.ResultPost
import app.download.SessionGuard
import app.download.SessionStore
import app.event.OutputEvent
import app.listener.ListenerEvent
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.mratom.relaxation.MainActivity
import io.flutter.plugin.common.MethodChannel.Result as ResultCallback
import org.json.JSONObject

class PyCallTask : Runnable {
    val kind: Int
    val target: Any?
    val payload: Any?
    val generation: Long

    constructor(generation: Long, target: Any?, payload: Any?, kind: Int) {
        this.kind = kind
        this.generation = generation
        this.target = target
        this.payload = payload
    }

    constructor(host: TaskHost, payload: Any?, generation: Long) : this(generation, host, payload, 0)

    constructor(generation: Long, activity: MainActivity, result: ResultCallback) : this(generation, activity, result, 2)

    override fun run() {
        when (this.kind) {
            0 -> {
                val player = (this.target as TaskHost).listener.player
                val collector = player.collector
                val eventTime = collector.createEventTime()
                // The event with code 26 is always sent; only the listener notification below
                // depends on the payload still being current.
                collector.sendEvent(eventTime, 26, OutputEvent(eventTime, this.payload, this.generation))
                // Listeners are only told when the payload is still the current output.
                if (player.output === this.payload) {
                    player.listeners.send(26, ListenerEvent(21))
                }
            }

            1 -> {
                val callback = this.target as ResultCallback
                val payload = this.payload as PyObject?
                if (!SessionGuard.isCurrent(this.generation)) {
                    callback.error(
                        "ANDROID_TELETHON",
                        "Account changed. Try again.",
                        null
                    )
                    return
                }
                if (payload == null) {
                    callback.notImplemented()
                    return
                } else {
                    // A non-null result is passed as its string form, so Dart receives text rather
                    // than a structured value.
                    callback.success(payload.toString())
                    return
                }
            }

            else -> {
                val mainActivity = this.target as MainActivity
                val resultCallback = this.payload as ResultCallback

                try {
                    try {
                        // If the Python runtime has not been started, the call is skipped and only
                        // the session files are deleted.
                        if (Python.isStarted()) {
                            Python.getInstance()
                                .getModule("android_telethon")
                                .callAttr(
                                    "clear_session", JSONObject(
                                        mapOf(
                                            "_sessionGeneration" to generation
                                        )
                                    ).toString()
                                )
                        }
                    } finally {
                        // The stored session is removed even when the Python call fails.
                        if (!SessionStore.deleteSessionFiles(mainActivity.applicationContext)) {
                            // If the Python call also threw, this exception replaces it. Either
                            // way, the catch below posts ResultPost with code 2.
                            throw IllegalStateException("Check failed.")
                        }
                    }
                    // Code 1 is posted only when deletion succeeded and the Python call, if it was
                    // made, did not throw.
                    mainActivity.mainHandler.post(ResultPost(resultCallback, 1))
                } catch (e: Throwable) {
                    mainActivity.mainHandler.post(ResultPost(resultCallback, 2))
                }
            }
        }
    }
}
