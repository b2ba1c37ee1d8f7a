/*
 * Wires the Flutter engine to native code. Six channels share PlatformMethodHandler, and each
 * handler gets the activity itself plus its position in the list as its id. The secure session,
 * integrity and messaging channels get their own handlers. Secure session and integrity work runs
 * on separate executors and answers later. Messaging answers right away after passing the request
 * to InitState.
 */
package com.mratom.relaxation

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.bridge.PyBridgeTask
import app.core.ContextHolder
import app.core.InitState
import app.download.PackageIntegrity
import app.download.PlatformMethodHandler
import app.download.SessionGuard
import app.download.SessionStore
import app.shell.CallbackInfo
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The start: registers one method channel per job group and holds the state they share. */
class MainActivity : FlutterActivity() {
    val executor: ExecutorService = Executors.newCachedThreadPool()
    val mainHandler = Handler(Looper.getMainLooper())
    val keepScreenHandler = Handler(Looper.getMainLooper())
    var savedOrientation: Int? = null
    var savedUiVisibility: Int? = null
    var phoneSession: String? = null
    var pendingSession: String? = null
    var playbackCount = 0
    /**
     * One InitState per activity; it receives the messaging start requests registered below.
     */
    private val messaging = InitState()

    fun refreshViewport() {
        window.decorView.requestLayout()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Set before any channel is registered, so ContextHolder is already filled when a handler
        // first runs.
        ContextHolder.applicationContext = applicationContext
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The position in the list is the PlatformMethodHandler id.
        listOf(
            PLAYER_DISPLAY_CHANNEL,
            MEDIA_VOLUME_CHANNEL,
            VAULT_CHANNEL,
            TELETHON_CHANNEL,
            APP_CHANNEL,
            THUMBNAIL_CHANNEL,
        ).forEachIndexed { id, name ->
            MethodChannel(messenger, name).setMethodCallHandler(PlatformMethodHandler(this, id))
        }
        // The generation is read when the call arrives, so a clearSession that lands while the
        // task waits on the executor makes the task stale. The session argument is null when it is
        // absent.
        MethodChannel(messenger, SECURE_SESSION_CHANNEL).setMethodCallHandler { call, result ->
            SessionStore.executor.execute(
                PyBridgeTask(
                    call,
                    SessionGuard.generation.get(),
                    applicationContext,
                    call.argument<String>("session"),
                    result,
                ),
            )
        }
        // Computed once, then served from PackageIntegrity.cache. A failure is not cached, so the
        // next call tries again.
        MethodChannel(messenger, INTEGRITY_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "describeIntegrity") return@setMethodCallHandler result.notImplemented()
            PackageIntegrity.executor.execute {
                val report = runCatching {
                    PackageIntegrity.cache
                        ?: PackageIntegrity.describeIntegrity(applicationContext)
                            .also { PackageIntegrity.cache = it }
                }
                // Answers go back through the main handler because a MethodChannel result must be
                // answered on the main thread.
                PackageIntegrity.mainHandler.post {
                    report.fold(result::success) {
                        result.error("INTEGRITY", it.message ?: it.toString(), null)
                    }
                }
            }
        }
        MethodChannel(messenger, MESSAGING_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "Messaging#startBackgroundIsolate") {
                return@setMethodCallHandler result.notImplemented()
            }
            // A missing callback handle becomes 0, and missing shellArgs are passed as null.
            messaging.start(
                call.argument<Number>("pluginCallbackHandle")?.toLong() ?: 0L,
                call.argument<List<String>>("shellArgs")?.let(::CallbackInfo),
            )
            // Replies before the posted background work has run; start only queues it.
            result.success(null)
        }
    }

    companion object {
        const val PLAYER_DISPLAY_CHANNEL = "com.mratom.relaxation/player_display"
        const val MEDIA_VOLUME_CHANNEL = "com.mratom.relaxation/media_volume"
        const val VAULT_CHANNEL = "com.mratom.relaxation/vault"
        const val TELETHON_CHANNEL = "com.mratom.relaxation/android_telethon"
        const val APP_CHANNEL = "com.mratom.relaxation/app"
        const val THUMBNAIL_CHANNEL = "com.mratom.relaxation/thumbnails"
        const val SECURE_SESSION_CHANNEL = "com.mratom.relaxation/secure_session"
        const val INTEGRITY_CHANNEL = "com.mratom.relaxation/integrity"
        const val MESSAGING_CHANNEL = "plugins.flutter.io/firebase_messaging"

        /** Current and maximum steps of the media stream and their fraction. */
        fun mediaVolumes(audioManager: AudioManager): Map<String, Any> {
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Guards the division: e.g. a current of 5 with a maximum of 15 gives 0.333…, while a
            // zero maximum throws instead of yielding NaN.
            check(maximum > 0) { "Media volume is unavailable" }
            return mapOf(
                "current" to current,
                "maximum" to maximum,
                "volume" to current.toDouble() / maximum,
            )
        }
    }
}
