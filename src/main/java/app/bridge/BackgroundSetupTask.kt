/*
 * Runs one of two jobs, chosen by kind, on whatever thread executes it. Kind 0 starts a background
 * Flutter engine and runs its registered Dart callback. Kind 1 hands a finished session-storage
 * result to a Flutter method-channel callback. PyBridgeTask builds both kinds and posts them to
 * the main handler, and the four untyped fields are cast back according to kind.
 */
package app.bridge

import android.util.Log
import app.core.ContextHolder
import app.core.InitState
import app.dispatch.CallbackExecutor
import app.download.SessionGuard
import app.embedding.BackgroundEngine
import app.engine.EngineHolder
import app.shell.CallbackInfo
import io.flutter.plugin.common.MethodCall as BridgeRequest
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result as ResultCallback
import io.flutter.view.FlutterCallbackInformation
import java.util.Arrays

class BackgroundSetupTask : Runnable {
    val kind: Int
    val target: Any?
    val data: Any?
    val value: Any?
    val handle: Long

    /**
     * Every public constructor calls this one with a fixed kind. For kind 0, handle is the
     * callback handle; for kind 1, it is a session generation.
     */
    private constructor(handle: Long, target: Any?, data: Any?, value: Any?, kind: Int) {
        this.kind = kind
        this.handle = handle
        this.target = target
        this.data = data
        this.value = value
    }

    constructor(state: InitState, holder: EngineHolder, shellArgs: CallbackInfo?, handle: Long) : this(handle, state, holder, shellArgs, 0)

    constructor(request: BridgeRequest, generation: Long, callback: ResultCallback, result: Any?) : this(generation, request, callback, result, 1)

    override fun run() {
        when (this.kind) {
            0 -> {
                val initState = this.target as InitState
                val engineHolder = this.data as EngineHolder
                val shellArgs = this.value as CallbackInfo?
                val assetsPath = engineHolder.applicationInfo!!.flutterAssetsDir
                val assets = ContextHolder.applicationContext.assets
                // When ready is already set, the whole setup is skipped and nothing new is
                // created.
                if (!initState.ready.get()) {
                    if (shellArgs != null) {
                        Log.i(
                            "FLTFireBGExecutor",
                            "Creating background FlutterEngine instance, with args: " + Arrays
                                .toString(shellArgs.toArray())
                        )
                        initState.engine = BackgroundEngine(ContextHolder.applicationContext, shellArgs.toArray())
                    } else {
                        Log.i("FLTFireBGExecutor", "Creating background FlutterEngine instance.")
                        initState.engine = BackgroundEngine(ContextHolder.applicationContext, null)
                    }
                    val callbackInformation =
                        FlutterCallbackInformation.lookupCallbackInformation(this.handle)
                    // If no callback is registered for the handle, the engine stays created but
                    // gets no channel and runs no Dart code.
                    if (callbackInformation == null) {
                        Log.e("FLTFireBGExecutor", "Failed to find registered callback")
                    } else {
                        val binaryMessenger = initState.engine!!.messenger
                        val backgroundChannel = MethodChannel(
                            binaryMessenger,
                            "plugins.flutter.io/firebase_messaging_background"
                        )
                        initState.channel = backgroundChannel
                        // The handler is attached before the callback runs, so channel calls made
                        // by the Dart callback already reach initState.
                        backgroundChannel.setMethodCallHandler(initState)
                        binaryMessenger.runCallback(
                            CallbackExecutor(assets, assetsPath, callbackInformation, 17)
                        )
                    }
                }
            }

            else -> {
                val request = this.target as BridgeRequest
                val callback = this.data as ResultCallback
                // clearSession always gets its result. For any other method, a generation that is
                // no longer current gets a SECURE_SESSION error instead of the stale value.
                if (request.method != "clearSession" && !SessionGuard.isCurrent(this.handle)) {
                    callback.error(
                        "SECURE_SESSION",
                        "The protected account session changed.",
                        null
                    )
                } else {
                    callback.success(this.value)
                }
            }
        }
    }
}
