/*
 * Runs background work for three kinds of Flutter method-channel requests and hands each result
 * back to the main thread. Kind 0 starts engine initialization and arranges for a
 * BackgroundSetupTask to run once initialization is complete. Kind 1 sends an account request as
 * JSON to the Python module android_telethon and posts the reply through PyCallTask. Kind 2 reads,
 * writes or deletes the stored session through SessionStore and posts the result through
 * BackgroundSetupTask. Except for clearSession, kinds 1 and 2 check SessionGuard.isCurrent both
 * before the work and when the result is posted, so a result from an earlier generation becomes an
 * error.
 */
package app.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.core.ContextHolder
import app.core.InitState
import app.download.ErrorPost
import app.download.ResultPost
import app.download.SessionGuard
import app.download.SessionStore
import app.engine.EngineHolder
import app.engine.EngineInitTask
import app.session.PyCallTask
import app.shell.CallbackInfo
import com.chaquo.python.Python
import com.mratom.relaxation.MainActivity
import io.flutter.plugin.common.MethodCall as BridgeRequest
import io.flutter.plugin.common.MethodChannel.Result as ResultCallback
import org.json.JSONObject
import java.util.HashMap

class PyBridgeTask : Runnable {
    val kind: Int
    val target: Any?
    val data: Any?
    val extra: Any?
    val callback: Any?
    val generation: Long

    /**
     * The generation field holds a session generation for kinds 1 and 2. For kind 0 it holds the
     * callback handle, which is passed on to BackgroundSetupTask.
     */
    private constructor(generation: Long, target: Any?, data: Any?, extra: Any?, callback: Any?, kind: Int) {
        this.kind = kind
        this.generation = generation
        this.target = target
        this.data = data
        this.extra = extra
        this.callback = callback
    }

    constructor(generation: Long, activity: MainActivity, args: HashMap<*, *>?, request: BridgeRequest, callback: ResultCallback) : this(generation, activity, args, request, callback, 1)

    constructor(state: InitState, holder: EngineHolder, mainHandler: Handler, shellArgs: CallbackInfo?, generation: Long) : this(generation, state, holder, mainHandler, shellArgs, 0)

    constructor(request: BridgeRequest, generation: Long, context: Context, session: String?, callback: ResultCallback) : this(generation, request, context, session, callback, 2)

    override fun run() {
        when (this.kind) {
            0 -> {
                val state = this.target as InitState
                val holder = this.data as EngineHolder
                val mainHandler = this.extra as Handler
                val shellArgs = this.callback as CallbackInfo?
                holder.startInitialization(ContextHolder.applicationContext)
                val setupTask = BackgroundSetupTask(state, holder, shellArgs, generation)
                // This kind must run on the main looper. On any other thread it throws, after
                // startInitialization has already been called.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw IllegalStateException("ensureInitializationComplete must be called on the main thread")
                }
                if (holder.settings == null) {
                    throw IllegalStateException("ensureInitializationComplete must be called after startInitialization")
                }
                // If the holder is already initialized, the setup task runs on a later main-loop
                // turn. Otherwise an EngineInitTask, given the setup task and the main handler, is
                // queued on the holder's executor.
                if (holder.initialized) {
                    mainHandler.post(setupTask)
                    return
                } else {
                    holder.executorService.execute(
                        EngineInitTask(
                            holder,
                            ContextHolder.applicationContext,
                            mainHandler,
                            setupTask,
                            0
                        )
                    )
                    return
                }
            }

            1 -> {
                val mainActivity = this.target as MainActivity
                val args = this.data as HashMap<*, *>?
                val request = this.extra as BridgeRequest
                val callback = this.callback as ResultCallback
                try {
                    if (!SessionGuard.isCurrent(this.generation)) {
                        throw IllegalStateException("Account changed. Try again.")
                    }
                    SessionGuard.prepare(mainActivity.applicationContext)
                    // The generation is checked again after prepare. If the account changes while
                    // prepare runs, the request fails with the same message.
                    if (!SessionGuard.isCurrent(this.generation)) {
                        throw IllegalStateException("Account changed. Try again.")
                    }
                    val module = Python.getInstance().getModule("android_telethon")
                    val jsonString = JSONObject(args).toString()
                    // Each known method name maps to one Python function. An unknown method gives
                    // a null response, which PyCallTask reports as notImplemented.
                    val response = when (request.method) {
                        "status" -> module.callAttr("status", jsonString)
                        "sendCode" -> module.callAttr("send_code", jsonString)
                        "signIn" -> module.callAttr("sign_in", jsonString)
                        "password" -> module.callAttr("password", jsonString)
                        "qrLoginStart" -> module.callAttr("qr_login_start", jsonString)
                        "qrLoginPassword" -> module.callAttr("qr_login_password", jsonString)
                        "qrLoginPoll" -> module.callAttr("qr_login_poll", jsonString)
                        "qrLoginCancel" -> module.callAttr("qr_login_cancel", jsonString)
                        "resolve" -> module.callAttr("resolve", jsonString)
                        "mediaInfo" -> module.callAttr("media_info", jsonString)
                        "download" -> module.callAttr("download", jsonString)
                        else -> null
                    }
                    mainActivity.mainHandler.post(PyCallTask(this.generation, callback, response, 1))
                    return
                } catch (error: Throwable) {
                    // Any Throwable lands here, including the generation failures above and errors
                    // raised by Python, and is handed to ErrorPost on the main handler.
                    mainActivity.mainHandler.post(ErrorPost(callback, error, 1))
                    return
                }
            }

            else -> {
                val request = this.target as BridgeRequest
                val context = this.data as Context
                val data = this.extra as String?
                val callback = this.callback as ResultCallback
                val mainHandler = SessionStore.mainHandler
                try {
                    val method = request.method
                    // clearSession skips the generation check here and again after the work, so it
                    // still completes after an account change.
                    if (method != "clearSession" && !SessionGuard.isCurrent(this.generation)) {
                        throw IllegalStateException("Check failed.")
                    }
                    val result: Any? = when (method) {
                        "readSession" -> SessionStore.read(context)
                        "writeSession" -> {
                            // Accepts 1 to 65536 characters inclusive. A null or empty string, or
                            // one of 65537 characters, throws, and the request ends in ResultPost
                            // with code 4.
                            if (data != null && data.length in 1..65536) {
                                SessionStore.write(context, data)
                                true
                            } else {
                                throw IllegalArgumentException("Failed requirement.")
                            }
                        }

                        else -> {
                            // Every method other than readSession and writeSession lands here and
                            // deletes the session files. The result is true only when deletion
                            // reports success.
                            if (!SessionStore.deleteSessionFiles(context)) {
                                throw IllegalStateException("Check failed.")
                            } else {
                                true
                            }
                        }
                    }
                    if (method == "clearSession" || SessionGuard.isCurrent(this.generation)) {
                        // BackgroundSetupTask repeats the generation check on the main thread
                        // before calling success.
                        mainHandler.post(BackgroundSetupTask(request, this.generation, callback, result))
                    } else {
                        throw IllegalStateException("Check failed.")
                    }
                } catch (e: Exception) {
                    // Only Exception is caught in this kind, and every caught failure becomes the
                    // same ResultPost with code 4, carrying no message.
                    mainHandler.post(ResultPost(callback, 4))
                }
            }
        }
    }
}
