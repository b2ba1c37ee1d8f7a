/*
 * Robolectric tests of MainActivity's account-facing channels: Telegram calls, clearing the
 * account, the encrypted session store and the vault key, along with their error answers. A
 * keystore provider is installed before each test and removed after it, so key operations work
 * under Robolectric. Answers are checked through their value or through a text built from the
 * result kind, code and message.
 */
package com.mratom.relaxation

import android.util.Base64
import app.bridge.PyBridgeTask
import app.download.DownloadSession
import app.download.DownloadState
import app.download.SessionGuard
import io.flutter.plugin.common.MethodCall
import java.io.File
import keystore.AndroidKeyStoreProvider
import kotlin.concurrent.withLock
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Built lazily on first use; JUnit creates a new test instance for each test.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * The encrypted session file; its .bak sibling is checked as well.
     */
    private val sessionFile get() = File(activity.noBackupFilesDir, "telegram_session.enc")

    @Before fun install() = AndroidKeyStoreProvider.install()

    @After fun uninstall() = AndroidKeyStoreProvider.uninstall()

    /** Every Telegram method on the channel reaches its own Python function with the current generation. */
    @Test
    fun telethonMethodsReachTheirPythonFunctions() {
        // The target sits in the app cache, where the download step can create it.
        val target = File(activity.cacheDir, "m.mp4").path
        mapOf(
            "status" to "status", "sendCode" to "send_code", "signIn" to "sign_in", "password" to "password",
            "qrLoginStart" to "qr_login_start", "qrLoginPassword" to "qr_login_password",
            "qrLoginPoll" to "qr_login_poll", "qrLoginCancel" to "qr_login_cancel", "resolve" to "resolve",
            "mediaInfo" to "media_info", "download" to "download",
        ).forEach { (method, function) ->
            val args = mapOf("telegramUrl" to "https://t.me/c/1", "targetPath" to target)
            // Every method is sent the same URL and target. The answer is a JSON string that names
            // the Python function that ran.
            val answer = JSONObject(activity.send(MainActivity.TELETHON_CHANNEL, method, args).value as String)
            assertEquals(method, function, answer.getString("function"))
            assertEquals(SessionGuard.generation.get(), answer.getLong("_sessionGeneration"))
        }
        // The download call leaves the target file in place.
        assertTrue(File(target).exists())
    }

    /** clearSession moves the generation on, cancels running downloads and deletes the session files. */
    @Test
    fun clearSessionEndsTheAccount() {
        SessionGuard.prepare(activity)
        sessionFile.writeText("old")
        File(sessionFile.path + ".bak").writeText("old")
        // A running session is inserted by hand, under the service lock just as the service itself
        // does.
        val download = DownloadSession().apply { status = DownloadState(running = true) }
        DownloadForegroundService.lock.withLock { DownloadForegroundService.activeDownloads["/x"] = download }
        val before = SessionGuard.generation.get()
        try {
            assertEquals("success {\"ok\":true}", activity.send(MainActivity.TELETHON_CHANNEL, "clearSession").text)
        } finally {
            // The removal sits in finally, so a failing assertion doesn't leave the inserted entry
            // in the shared map.
            DownloadForegroundService.lock.withLock { DownloadForegroundService.activeDownloads.remove("/x") }
        }
        // clearSession moves the generation on by exactly one.
        assertEquals(before + 1, SessionGuard.generation.get())
        assertTrue(download.cancelled.get())
        assertFalse(sessionFile.exists() || File(sessionFile.path + ".bak").exists())
    }

    /** A written session reads back, is stored only as an AS01 envelope, and clearSession removes it. */
    @Test
    fun secureSessionRoundTrips() {
        // The recognizable prefix is what later gets searched for in the stored bytes.
        val data = "session-" + "s".repeat(300)
        assertEquals("success true", secure("writeSession", data).text)
        assertEquals(data, secure("readSession").value)
        val stored = sessionFile.readBytes()
        // The stored file must start with the four bytes of "AS01".
        assertArrayEquals("AS01".toByteArray(), stored.copyOf(4))
        // ISO-8859-1 maps each byte to exactly one char, so this searches the raw bytes for the
        // plaintext prefix.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("session-"))
        assertEquals("success true", secure("clearSession").text)
        assertFalse(sessionFile.exists())
    }

    /** The vault key is 32 random bytes, the same on the next call and after the activity is recreated. */
    @Test
    fun vaultKeyStaysTheSame() {
        val key = activity.send(MainActivity.VAULT_CHANNEL, "startVault").value as String
        // The key comes back as Base64 without line breaks and decodes to 32 bytes.
        assertEquals(32, Base64.decode(key, Base64.NO_WRAP).size)
        assertEquals(key, activity.send(MainActivity.VAULT_CHANNEL, "startVault").value)
        // A freshly built activity must read the same key back from storage.
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(key, recreated.send(MainActivity.VAULT_CHANNEL, "startVault").value)
    }

    /** Unknown methods, stale generations and undeletable session files fail on the Telegram channel. */
    @Test
    fun telethonChannelErrors() {
        assertEquals("notImplemented", activity.send(MainActivity.TELETHON_CHANNEL, "logout").text)
        val stale = Answer()
        // Built directly with a generation one behind the current one, so it must refuse with the
        // account-changed error.
        PyBridgeTask(SessionGuard.generation.get() - 1, activity, hashMapOf<String, Any?>(), MethodCall("status", null), stale).run()
        settle()
        assertEquals("error ANDROID_TELETHON Account changed. Try again.", stale.text)
        // Turns the session path into a non-empty directory, so deleting it fails and clearSession
        // reports the error.
        File(sessionFile, "child").apply { parentFile!!.mkdirs() }.writeText("x")
        assertEquals(
            "error ANDROID_TELETHON The account session could not be cleared.",
            activity.send(MainActivity.TELETHON_CHANNEL, "clearSession").text,
        )
    }

    /** Empty or over-long session data and a damaged vault key file answer errors. */
    @Test
    fun storageErrors() {
        // Both an empty session and one of 65,537 characters are refused with the same error.
        for (data in listOf("", "s".repeat(65_537))) {
            assertEquals("error SECURE_SESSION The protected account session is unavailable.", secure("writeSession", data).text)
        }
        activity.send(MainActivity.VAULT_CHANNEL, "startVault")
        // Overwrites the key file written by the call above, so the next start reports the key as
        // damaged.
        File(activity.noBackupFilesDir, "atom_vault.key").writeBytes(ByteArray(64))
        assertEquals(
            "error VAULT This device's download key is damaged.",
            activity.send(MainActivity.VAULT_CHANNEL, "startVault").text,
        )
    }

    /**
     * Sends the data under the "session" argument; reads and clears pass null.
     */
    private fun secure(method: String, data: String? = null) =
        activity.send(MainActivity.SECURE_SESSION_CHANNEL, method, mapOf("session" to data))
}
