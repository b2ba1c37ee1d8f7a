package com.mratom.relaxation

import app.download.DownloadSession
import app.download.DownloadState
import app.download.SessionGuard
import java.io.File
import keystore.AndroidKeyStoreProvider
import kotlin.concurrent.withLock
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        DownloadForegroundService.lock.withLock { DownloadForegroundService.activeDownloads.clear() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = AndroidKeyStoreProvider.uninstall()

    private fun file(name: String) = File(activity.filesDir, name).path

    private fun send(method: String, args: Map<String, Any?>) = activity.send(MainActivity.TELETHON_CHANNEL, method, args)

    private fun download(target: String, url: String = "https://t.me/c/1/2") = send(
        "startBackgroundDownload",
        mapOf("apiId" to 1, "apiHash" to "h", "sessionString" to "s", "telegramUrl" to url, "targetPath" to target),
    )

    /**
     * A null target asks for the last download; the answer is a JSON string, not a map.
     */
    private fun status(target: String? = null) = JSONObject(send("downloadStatus", mapOf("targetPath" to target)).value as String)

    /**
     * Builds and starts the service from the next intent the app asked to start, and returns the
     * instance so its notification and stop state can be checked.
     */
    private fun startService() = Robolectric.buildService(
        DownloadForegroundService::class.java,
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService,
    ).create().startCommand(0, 1).get()

    /**
     * Polls every 10 ms for at most 10 s and returns either way; callers assert afterwards, so a
     * timeout shows up as a failed assertion.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    private fun awaitEnd(target: String): JSONObject {
        // settle runs queued main-looper work and any service the app asked to start on each turn.
        await { settle(); !status(target).getBoolean("running") }
        return status(target)
    }

    /** startBackgroundDownload runs the service in the foreground to completion at the normalized target; a blank target is refused. */
    @Test
    fun startBackgroundDownload() {
        // x/../a.mp4 is normalized to a.mp4, which is where the status and the file are then
        // looked up.
        assertEquals("success {\"ok\":true}", download(file("x/../a.mp4")).text)
        val service = startService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val end = awaitEnd(file("a.mp4"))
        val written = File(file("a.mp4"))
        assertEquals(listOf("completed", written.path, written.length()), listOf(end.getString("status"), end.getString("path"), end.getLong("fileSize")))
        assertTrue(written.length() > 0)
        // With no other download active, the service stops itself once this one ends.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("error ANDROID_TELETHON A download target path is required.", download(" ").text)
    }

    /** downloadStatus keeps two targets apart, answers the last download without a target and the defaults for an unknown one. */
    @Test
    fun downloadStatus() {
        download(file("ok.mp4"))
        download(file("bad.mp4"), "https://example.com/x")
        assertTrue(awaitEnd(file("ok.mp4")).getBoolean("completed"))
        val failed = awaitEnd(file("bad.mp4"))
        assertEquals("ValueError: not a Telegram link: https://example.com/x", failed.getString("error"))
        assertTrue(failed.getBoolean("failed") && !failed.getBoolean("completed"))
        // Without a target, the answer equals that of bad.mp4, the download started last; after
        // ok.mp4 is started again, the answer is for ok.mp4.
        assertEquals(failed.toString(), status().toString())
        download(file("ok.mp4"))
        awaitEnd(file("ok.mp4"))
        assertEquals(file("ok.mp4"), status().getString("path"))
        // An unknown target answers all defaults: false flags, zero sizes and empty strings.
        assertEquals(
            "{\"running\":false,\"completed\":false,\"cancelled\":false,\"failed\":false,\"receivedBytes\":0," +
                "\"totalBytes\":0,\"fileSize\":0,\"path\":\"\",\"status\":\"\",\"error\":\"\"}",
            status(file("none.mp4")).toString(),
        )
    }

    /** cancelDownload answers at once, cancels one target, then all on a blank one; a download cancelled before its task starts never reaches the module. */
    @Test
    fun cancelDownload() {
        val targets = listOf(file("a.mp4"), file("b.mp4"))
        // All starts and cancels happen inside synchronized(SessionGuard), so no code that also
        // locks SessionGuard can run until this block ends.
        val services = synchronized(SessionGuard) {
            val started = targets.map { download(it); startService() }
            assertEquals("success {\"ok\":true}", send("cancelDownload", mapOf("targetPath" to targets[0])).text)
            assertEquals(listOf(true, false), targets.map { status(it).getBoolean("cancelled") })
            // An empty target cancels every download.
            send("cancelDownload", mapOf("targetPath" to ""))
            started
        }
        await { services.all { shadowOf(it).isStoppedBySelf } }
        for (target in targets) {
            val end = status(target)
            // Each cancelled download ends with status cancelled, no error and no file at its
            // target.
            assertEquals(listOf("cancelled", true, ""), listOf(end.getString("status"), end.getBoolean("cancelled"), end.getString("error")))
            assertFalse(File(target).exists())
        }
    }

    /** A download whose account generation changed (clearSession) before it ran ends failed with "Account changed. Try again.". */
    @Test
    fun generationChanged() {
        download(file("g.mp4"))
        // clearSession is sent right after the download call, before the test settles anything.
        assertEquals("success {\"ok\":true}", send("clearSession", emptyMap()).text)
        val end = awaitEnd(file("g.mp4"))
        assertEquals(listOf(true, "Account changed. Try again."), listOf(end.getBoolean("failed"), end.getString("error")))
        assertFalse(File(file("g.mp4")).exists())
    }

    /** The service does not stop itself when a download ends while another still runs. */
    @Test
    fun keepsRunningForOtherDownload() {
        // A fake running download for another target is put in activeDownloads under
        // DownloadForegroundService.lock, so one download is still active when k.mp4 ends.
        DownloadForegroundService.lock.withLock {
            DownloadForegroundService.activeDownloads[file("other.mp4")] =
                DownloadSession().apply { status = DownloadState(running = true, path = file("other.mp4"), status = "running") }
        }
        download(file("k.mp4"))
        val service = startService()
        assertTrue(awaitEnd(file("k.mp4")).getBoolean("completed"))
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
