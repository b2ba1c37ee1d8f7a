/*
 * Dispatches Flutter method-channel calls for one of several channels, chosen by handlerId: 0
 * manages phone playback display state on the activity, 1 reads and sets the media stream volume,
 * 2 starts the vault, 3 runs download and session commands, 4 reports app info and launches APK
 * installs, and any other id serves thumbnails. Synchronous branches answer result directly.
 * Branches that queue work on activity.executor or keepScreenHandler pass result along and return
 * without answering it. Playback state lives in activity fields shared across calls, so begin,
 * refresh and restore only take effect when called with the same session string.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import androidx.core.content.FileProvider
import app.bridge.PyBridgeTask
import app.session.PyCallTask
import com.mratom.relaxation.DownloadForegroundService
import com.mratom.relaxation.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * One instance serves one channel: handlerId fixes which command set it handles, and activity
 * supplies the shared state, executor and handlers that every branch uses.
 */
internal class PlatformMethodHandler(
    private val activity: MainActivity,
    private val handlerId: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerId) {
            0 -> {
                val session = call.argument<String>("session")
                // The session check runs before method dispatch, so even an unknown method without
                // a session gets PLAYER_DISPLAY rather than notImplemented.
                if (session.isNullOrBlank()) {
                    result.error("PLAYER_DISPLAY", "A display session is required.", null)
                    return
                }
                when (call.method) {
                    "beginPhonePlayback" -> {
                        // Orientation and UI visibility are captured only when nothing is saved
                        // yet, so a second begin before restore keeps the state from before the
                        // first playback instead of saving the playback layout.
                        if (activity.savedOrientation == null) {
                            val current = activity.requestedOrientation
                            // An UNSPECIFIED request is pinned to the orientation currently shown,
                            // e.g. a landscape configuration saves SCREEN_ORIENTATION_LANDSCAPE,
                            // so a later restore fixes that orientation rather than leaving it
                            // unspecified.
                            activity.savedOrientation = if (
                                current == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                            ) {
                                if (activity.resources.configuration.orientation ==
                                    Configuration.ORIENTATION_LANDSCAPE
                                ) {
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                } else {
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                }
                            } else {
                                current
                            }
                            activity.savedUiVisibility =
                                @Suppress("DEPRECATION") activity.window.decorView.systemUiVisibility
                        }
                        // Starting playback takes over any session that was left pending by an
                        // earlier restore.
                        activity.phoneSession = session
                        activity.pendingSession = null
                        activity.playbackCount++
                        result.success(null)
                    }
                    "refreshPhoneViewport" -> {
                        // A pending session still refreshes, so the layout can settle after
                        // restore has moved that session out of phoneSession.
                        if (activity.phoneSession == session || activity.pendingSession == session) {
                            activity.refreshViewport()
                        }
                        result.success(null)
                    }
                    "restorePhonePlayback" -> {
                        // A restore from a session that is not current is a silent no-op and still
                        // reports success.
                        if (activity.phoneSession == session) {
                            activity.savedOrientation?.let { activity.requestedOrientation = it }
                            activity.savedUiVisibility?.let {
                                @Suppress("DEPRECATION")
                                activity.window.decorView.systemUiVisibility = it
                            }
                            // Clearing the saved values lets the next beginPhonePlayback capture
                            // fresh state.
                            activity.savedOrientation = null
                            activity.savedUiVisibility = null
                            activity.phoneSession = null
                            // The restored session stays pending until another playback begins,
                            // which keeps refreshPhoneViewport working for it.
                            activity.pendingSession = session
                            activity.refreshViewport()
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            // Any exception in this branch, including a missing audio service or a zero maximum
            // volume, becomes a MEDIA_VOLUME error; invalid input returns INVALID_VOLUME before
            // that.
            1 -> try {
                when (call.method) {
                    "begin", "read", "setVolume" -> {
                        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                            ?: throw IllegalStateException("Audio service unavailable")
                        if (call.method == "begin") {
                            // Routes hardware volume keys to the media stream until end resets
                            // them to the default stream.
                            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC)
                        }
                        if (call.method == "setVolume") {
                            val requested = call.argument<Number>("volume")?.toDouble()
                            // Null, NaN and infinite values are rejected; finite values outside
                            // 0..1 are clamped below.
                            if (requested == null || !requested.isFinite()) {
                                result.error(
                                    "INVALID_VOLUME",
                                    "Media volume must be a finite number.",
                                    null,
                                )
                                return
                            }
                            val maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            if (maximum <= 0) throw IllegalStateException("Media volume is unavailable")
                            // On devices with fixed volume the change is skipped, and the current
                            // volumes are returned anyway.
                            if (!audioManager.isVolumeFixed) {
                                // The fraction is scaled to the stream's steps: 0.5 with maximum
                                // 15 rounds 7.5 up to 8, and 1.7 clamps to 1.0 and gives 15; flags
                                // 0 requests no system volume panel.
                                audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    Math.round(requested.coerceIn(0.0, 1.0) * maximum)
                                        .toInt(),
                                    0,
                                )
                            }
                        }
                        // begin, read and setVolume all answer with the same volume snapshot,
                        // taken after any change.
                        result.success(MainActivity.mediaVolumes(audioManager))
                    }
                    "end" -> {
                        activity.setVolumeControlStream(
                            AudioManager.USE_DEFAULT_STREAM_TYPE,
                        )
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (unexpected: Exception) {
                result.error(
                    "MEDIA_VOLUME",
                    "Media volume is unavailable on this device.",
                    null,
                )
            }
            2 -> if (call.method == "startVault") {
                // The task receives result and answers it from the executor; any other method on
                // this channel is notImplemented.
                activity.executor.execute(VaultStartTask(activity, result))
            } else result.notImplemented()
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                when (call.method) {
                    "setKeepScreenOn" -> {
                        // Only a Boolean true enables it; a missing value, a string or a number
                        // disables it.
                        val enabled = args["enabled"] == true
                        activity.keepScreenHandler.post(
                            KeepScreenOnTask(enabled, activity, result),
                        )
                        return
                    }
                    "startBackgroundDownload" -> {
                        try {
                            // Any Throwable from starting the service is reported with its
                            // message.
                            DownloadForegroundService.start(activity.applicationContext, args)
                            result.success("{\"ok\":true}")
                        } catch (ex: Throwable) {
                            result.error("ANDROID_TELETHON", ex.message ?: ex.toString(), null)
                        }
                        return
                    }
                    "downloadStatus" -> {
                        // A blank or missing targetPath falls back to the last entry in the map's
                        // iteration order.
                        val target = args["targetPath"]?.toString()
                        // The entry lookup and its status read both happen under the service lock,
                        // so no other holder of that lock can change the map in between.
                        val snapshot = DownloadForegroundService.lock.withLock {
                            val entry = if (!target.isNullOrBlank()) {
                                DownloadForegroundService.activeDownloads[
                                    DownloadForegroundService.normalizeTarget(
                                        target,
                                    ),
                                ]
                            } else {
                                DownloadForegroundService.activeDownloads.values.lastOrNull()
                            }
                            // With no matching download, a default DownloadState is reported
                            // instead of an error.
                            entry?.status ?: DownloadState()
                        }
                        // The status goes back as a JSON string, not as a map.
                        result.success(
                            JSONObject(
                                mapOf(
                                    "running" to snapshot.running,
                                    "completed" to snapshot.completed,
                                    "cancelled" to snapshot.cancelled,
                                    "failed" to snapshot.failed,
                                    "receivedBytes" to snapshot.receivedBytes,
                                    "totalBytes" to snapshot.totalBytes,
                                    "fileSize" to snapshot.fileSize,
                                    "path" to snapshot.path,
                                    "status" to snapshot.status,
                                    "error" to snapshot.error,
                                ),
                            ).toString(),
                        )
                        return
                    }
                    "cancelDownload" -> {
                        // Blank targets become null before cancel.
                        val cancelTarget = args["targetPath"]?.toString()?.takeIf { it.isNotBlank() }
                        DownloadForegroundService.cancel(cancelTarget)
                        // The current generation is recorded so the follow-up task can tell
                        // whether a clearSession has moved it on since.
                        val cancelGeneration = SessionGuard.generation.get()

                        activity.executor.execute(
                            CancelDownloadTask(
                                cancelTarget,
                                cancelGeneration,
                            ),
                        )
                        // Success is sent at once, before the executor task has run.
                        result.success("{\"ok\":true}")
                        return
                    }
                    "clearSession" -> {
                        // incrementAndGet returns the new value, so any task holding an earlier
                        // generation now sees a mismatch.
                        val newGeneration = SessionGuard.generation
                            .incrementAndGet()
                        // Running downloads are cancelled with no target before the session call
                        // is queued.
                        DownloadForegroundService.cancel(null)
                        activity.executor.execute(
                            PyCallTask(
                                newGeneration,
                                activity,
                                result,
                            ),
                        )
                        return
                    }
                    else -> {}
                }
                // Every other method falls through to the bridge with the current generation,
                // passed both as a task parameter and inside the arguments.
                val generation = SessionGuard.generation.get()
                // Copying keeps the added key out of the channel's own argument map.
                val sessionArgs = HashMap(args)
                sessionArgs["_sessionGeneration"] = generation
                activity.executor.execute(
                    PyBridgeTask(
                        generation,
                        activity,
                        sessionArgs,
                        call,
                        result,
                    ),
                )
            }
            4 -> when (call.method) {
                "getAppInfo" -> try {
                    val info = activity.packageManager
                        .getPackageInfo(activity.applicationContext.packageName, 0)
                    // The version code uses longVersionCode from API 28 and falls back to the
                    // deprecated int versionCode below it; a null versionName becomes an empty
                    // string.
                    result.success(
                        mapOf(
                            "version" to (info.versionName ?: ""),
                            "buildNumber" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                info.longVersionCode
                            } else {
                                @Suppress("DEPRECATION") info.versionCode.toLong()
                            },
                            "platform" to "android",
                        ),
                    )
                } catch (unexpected: Throwable) {
                    result.error("APP_INFO", "Installed app version is unavailable.", null)
                }
                "installApk" -> try {
                    // A missing path becomes an empty File path, which fails the exists check.
                    val file = File(call.argument<String>("path").orEmpty())
                    if (!file.exists()) {
                        result.error("APK_NOT_FOUND", "Downloaded APK was not found.", null)
                        return
                    }
                    val packageManager = activity.packageManager
                    // Parsing the archive returns null for a file that is not a readable APK.
                    val pendingInfo = packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    if (pendingInfo == null) {
                        result.error(
                            "APK_INVALID",
                            "The update link did not return a valid APK. " +
                                "Please ask the admin to correct the download link.",
                            null,
                        )
                        return
                    }
                    // Only an update for this same package is accepted.
                    if (pendingInfo.packageName != activity.applicationContext.packageName) {
                        result.error(
                            "APK_WRONG_PACKAGE",
                            "This APK belongs to a different app. " +
                                "Please ask the admin to correct the update link.",
                            null,
                        )
                        return
                    }
                    val installed = packageManager.getPackageInfo(
                        activity.applicationContext.packageName,
                        0,
                    )
                    // Both codes are read the same way for each API level, so the comparison is
                    // like with like.
                    val pendingBuild = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pendingInfo.longVersionCode
                    } else {
                        @Suppress("DEPRECATION") pendingInfo.versionCode.toLong()
                    }
                    val installedBuild = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        installed.longVersionCode
                    } else {
                        @Suppress("DEPRECATION") installed.versionCode.toLong()
                    }
                    // Equal builds are rejected too, so a reinstall of the current build is never
                    // offered.
                    if (pendingBuild <= installedBuild) {
                        result.error(
                            "APK_NOT_NEWER",
                            "This APK is already installed or older. " +
                                "Please ask the admin to publish the newer APK and its matching build number.",
                            null,
                        )
                        return
                    }
                    // A missing expectedBuildNumber becomes 0, which always fails the check below.
                    val expectedBuild = (call.argument<Number>("expectedBuildNumber"))
                        ?.toLong() ?: 0L
                    // A leading v or V and any +suffix are dropped: "v1.2.3+45" becomes "1.2.3",
                    // and the APK's "1.2.3+45" is cut the same way, so the two match.
                    val expectedVersion = (call.argument<String>("expectedVersion").orEmpty())
                        .trim().removePrefix("v").removePrefix("V").substringBefore('+')
                    // A null versionName leaves pendingVersion null, which never equals the
                    // non-null expectedVersion.
                    val pendingVersion = pendingInfo.versionName?.substringBefore('+')
                    if (
                        expectedBuild <= 0L ||
                        pendingBuild != expectedBuild ||
                        pendingVersion != expectedVersion
                    ) {
                        result.error(
                            "APK_VERSION_MISMATCH",
                            "The downloaded APK does not match the announced version and build. " +
                                "Please ask the admin to correct the update link or version details.",
                            null,
                        )
                        return
                    }
                    // getUriForFile throws if no provider with this authority covers the file, and
                    // the catch below reports that as INSTALL_APK.
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.applicationContext.packageName}.fileprovider",
                        file,
                    )
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(
                                uri,
                                "application/vnd.android.package-archive",
                            )
                            // The read grant lets the installer open the content URI, and NEW_TASK
                            // starts it in its own task.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                    )
                    // true means the installer was launched, not that the install finished.
                    result.success(true)
                } catch (unexpected: Throwable) {
                    result.error(
                        "INSTALL_APK",
                        unexpected.message ?: unexpected.toString(),
                        null,
                    )
                }
                else -> result.notImplemented()
            }
            else -> if (call.method == "thumbnailFor") {
                // Any handlerId outside 0..4 serves thumbnails; a missing path is passed as an
                // empty string, and the task answers result.
                activity.executor.execute(
                    ThumbnailTask(
                        activity,
                        call.argument<String>("path").orEmpty(),
                        result,
                    ),
                )
            } else {
                result.notImplemented()
            }
        }
    }
}
