/*
 * Runs downloads as a foreground service. start packs the Flutter arguments into an intent.
 * onStartCommand records a running DownloadSession under the normalized target and hands the
 * transfer to a pooled thread. cancel can mark sessions from any thread. The status map and every
 * status replacement go through the shared companion lock, so a worker's final state and a cancel
 * never interleave. The service stops itself once no entry is left running.
 */
package com.mratom.relaxation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import app.download.DownloadSession
import app.download.DownloadState
import app.download.DownloadTask
import app.download.SessionGuard
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/** Runs Telegram downloads in the foreground and keeps each target's status under [lock]. */
class DownloadForegroundService : Service() {
    /**
     * A cached pool, so several downloads can run side by side, one thread each.
     */
    private val worker = Executors.newCachedThreadPool()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before anything else, so the service enters the foreground even when the intent is
        // null, as a service launched through startForegroundService must.
        showNotification()
        val data = intent ?: return START_NOT_STICKY
        // Normalized so that cancel and later lookups hit the same key; e.g. "/a/b/../c.mp4"
        // becomes "/a/c.mp4".
        val target = normalizeTarget(data.getStringExtra("targetPath").orEmpty())
        val session = DownloadSession()
        // The running status is in place before the worker starts, so a cancel that arrives right
        // away still finds it.
        lock.withLock {
            session.status = DownloadState(running = true, path = target, status = "running")
            // Re-adding moves the target to the end, so the last download is the last entry.
            activeDownloads.remove(target)
            activeDownloads[target] = session
        }
        worker.execute {
            val resultRef = AtomicReference<JSONObject?>()
            val errorRef = AtomicReference<Throwable?>()
            // Runs synchronously on this pool thread; its outcome comes back only through errorRef
            // and the session's cancelled flag.
            DownloadTask(this, session, data, AtomicReference(), target, resultRef, errorRef).run()
            lock.withLock {
                val error = errorRef.get()
                // The cancelled flag is checked first, so a cancelled download reports as
                // cancelled even if an error was also recorded. On success every size comes from
                // the file on disk: a 1,048,576-byte file reports that value as received, total
                // and file size.
                session.status = when {
                    session.cancelled.get() ->
                        DownloadState(cancelled = true, path = target, status = "cancelled")
                    error != null -> DownloadState(
                        failed = true,
                        path = target,
                        status = "failed",
                        error = error.message ?: error.toString(),
                    )
                    else -> File(target).length().let { size ->
                        DownloadState(
                            completed = true,
                            receivedBytes = size,
                            totalBytes = size,
                            fileSize = size,
                            path = target,
                            status = "completed",
                        )
                    }
                }
                // This check runs under the lock, so a download added or cancelled meanwhile is
                // counted; any entry still running keeps the service alive.
                if (activeDownloads.values.none { it.status.running }) stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun showNotification() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 1
        /**
         * Guards activeDownloads and every status replacement across the service, its workers and
         * cancel.
         */
        val lock = ReentrantLock()
        /**
         * Keeps insertion order. A finished entry stays with its final status until a new start
         * for the same target replaces it.
         */
        internal val activeDownloads = LinkedHashMap<String, DownloadSession>()

        /**
         * A relative path is first resolved against the process working directory, then the . and
         * .. segments are folded.
         */
        fun normalizeTarget(path: String): String = File(path).absoluteFile.normalize().path

        /** Starts a download of args' telegramUrl to its targetPath; a blank target throws. */
        fun start(context: Context, args: Map<String, Any?>) {
            val target = args["targetPath"]?.toString()
            // Null, empty and whitespace-only targets all fail here, before any intent is built.
            require(!target.isNullOrBlank()) { "A download target path is required." }
            // The current account generation travels with the intent, so the download can tell
            // whether clearSession has run since. A missing apiId becomes 0.
            val intent = Intent(context, DownloadForegroundService::class.java)
                .putExtra("apiId", (args["apiId"] as? Number)?.toInt() ?: 0)
                .putExtra("apiHash", args["apiHash"]?.toString())
                .putExtra("sessionString", args["sessionString"]?.toString())
                .putExtra("telegramUrl", args["telegramUrl"]?.toString())
                .putExtra("targetPath", target)
                .putExtra("_sessionGeneration", SessionGuard.generation.get())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Marks the running download of target, or every running one when null, cancelled. */
        fun cancel(target: String?) {
            lock.withLock {
                // With null, every session is considered; with a target, at most one session,
                // looked up after normalization.
                val sessions = if (target == null) {
                    activeDownloads.values
                } else {
                    listOfNotNull(activeDownloads[normalizeTarget(target)])
                }
                // Only running sessions change, so finished, failed or already cancelled ones keep
                // their status. The flag set here is what the worker reads when it finishes.
                for (session in sessions.filter { it.status.running }) {
                    session.cancelled.set(true)
                    session.status = session.status.copy(running = false, cancelled = true, status = "cancelled")
                }
            }
        }
    }
}
