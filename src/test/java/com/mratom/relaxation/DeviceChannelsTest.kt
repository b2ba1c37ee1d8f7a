/*
 * Robolectric tests that drive MainActivity's device channels through the send helper: player
 * display, media volume, keep-screen-on, app info and APK install, thumbnails and integrity. Each
 * test checks both the answer and the device state the call changed. A fresh activity is booted
 * before each test, and after each test resetDecoder clears the metadata and frames registered
 * with the shadow media decoder. Each helper wraps one channel, and code picks the error code out
 * of an answer's text.
 */
package com.mratom.relaxation

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.WindowManager
import app.download.PackageIntegrity
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class DeviceChannelsTest {
    private lateinit var activity: MainActivity

    @Before
    fun boot() {
        // describeIntegrity keeps its first report in PackageIntegrity.cache (see
        // integrityReportIsCached), so the cache is emptied before each activity is built;
        // otherwise an earlier test's report would be answered.
        PackageIntegrity.cache = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun resetDecoder() = ShadowMediaMetadataRetriever.reset()

    private fun display(method: String, session: String) =
        activity.send(MainActivity.PLAYER_DISPLAY_CHANNEL, method, mapOf("session" to session)).text

    private fun thumbnail(path: String) =
        activity.send(MainActivity.THUMBNAIL_CHANNEL, "thumbnailFor", mapOf("path" to path))

    private fun integrity() = activity.send(MainActivity.INTEGRITY_CHANNEL, "describeIntegrity")

    /**
     * Error answers read "error <code> <message>", so word 1 is the code; on a success answer this
     * gives the result's first word instead, and if no answer came within the deadline, text is
     * null and this throws.
     */
    private fun code(answer: Answer) = answer.text!!.split(" ")[1]

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Replaces this package's signing info in the shadow package manager with one signature made
     * of cert's bytes, so signerSha256 is expected to be the SHA-256 of exactly those bytes.
     */
    private fun sign(cert: String) {
        val info = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature(cert.toByteArray())))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = info
    }

    /**
     * Copies a prebuilt APK from target/apks into filesDir, overwriting any earlier copy;
     * installApkRejectsBadUpdates shows that the same APK read straight from target/apks answers
     * INSTALL_APK.
     */
    private fun apk(name: String) =
        File("target/apks/$name.apk").copyTo(File(activity.filesDir, "$name.apk"), true).path

    /**
     * The defaults, build 8 and version 1.3.0, are one step above the 7 and 1.2.0 that getAppInfo
     * reports, and match the "newer" APK; build is Any? so a test can pass other values.
     */
    private fun install(path: String, build: Any? = 8, version: String = "1.3.0") =
        activity.send(
            MainActivity.APP_CHANNEL,
            "installApk",
            mapOf("path" to path, "expectedBuildNumber" to build, "expectedVersion" to version),
        )

    /** begin saves the shown layout once; only its session restores it, then stays refreshable. */
    @Test
    @Config(qualifiers = "land")
    fun displaySessionSavesAndRestoresLayout() {
        // Session a's first begin records the low-profile flag and the landscape orientation set
        // by the land qualifier; the second begin of a, after both are changed, must not overwrite
        // that record, which the final restore checks.
        val decor = activity.window.decorView
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        assertEquals("success null", display("beginPhonePlayback", "a"))
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        display("beginPhonePlayback", "a")
        // A restore for a session other than the one that began changes nothing, so the
        // orientation stays SENSOR.
        display("restorePhonePlayback", "b")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        display("restorePhonePlayback", "a")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.systemUiVisibility)
        // Runs pending main-looper work, so no layout is still requested before the refresh
        // checks.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        assertFalse(decor.isLayoutRequested)
        // Refresh for b requests no layout, but refresh for a does, so session a can still be
        // refreshed after its restore.
        display("refreshPhoneViewport", "b")
        assertFalse(decor.isLayoutRequested)
        display("refreshPhoneViewport", "a")
        assertTrue(decor.isLayoutRequested)
    }

    /** begin routes volume keys to music, setVolume scales the fraction to steps, end resets. */
    @Test
    fun mediaVolumeFollowsFraction() {
        fun volume(method: String, vararg args: Pair<String, Any?>) =
            activity.send(MainActivity.MEDIA_VOLUME_CHANNEL, method, mapOf(*args)).value
        // begin answers the same map that MainActivity.mediaVolumes builds from the AudioManager.
        assertEquals(MainActivity.mediaVolumes(activity.getSystemService(AudioManager::class.java)!!), volume("begin"))
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        // Half of 15 steps is 7.5, which is set as 8; the answered volume is current over maximum,
        // 8/15, not the 0.5 that was asked.
        assertEquals(mapOf("current" to 8, "maximum" to 15, "volume" to 8 / 15.0), volume("setVolume", "volume" to 0.5))
        // 1.7 is above 1 and ends at the maximum of 15 with volume 1.0, as the following read
        // shows.
        volume("setVolume", "volume" to 1.7)
        assertEquals(mapOf("current" to 15, "maximum" to 15, "volume" to 1.0), volume("read"))
        volume("end")
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.volumeControlStream)
    }

    /** Only a Boolean true keeps the screen on; the string "true" clears it. */
    @Test
    fun keepScreenOnFollowsEnabled() {
        // Sends setKeepScreenOn, then reads back whether the window's FLAG_KEEP_SCREEN_ON bit is
        // set.
        val keepOn = { enabled: Any ->
            activity.send(MainActivity.TELETHON_CHANNEL, "setKeepScreenOn", mapOf("enabled" to enabled))
            activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
        assertTrue(keepOn(true))
        // This runs after true has set the flag, so it also shows that a non-Boolean clears a flag
        // already set.
        assertFalse(keepOn("true"))
    }

    /** getAppInfo reports the manifest's version name and code. */
    @Test
    fun appInfoReportsManifestVersion() {
        // buildNumber must be the Long 7; a map holding an Int 7 would not be equal.
        assertEquals(
            mapOf("version" to "1.2.0", "buildNumber" to 7L, "platform" to "android"),
            activity.send(MainActivity.APP_CHANNEL, "getAppInfo").value,
        )
    }

    /** A newer APK of this package in filesDir opens the installer on its content URI. */
    @Test
    fun installApkOpensInstaller() {
        // "success true" means the installer was started; the intent must carry the file
        // provider's content URI under the files root, the APK MIME type and a read grant.
        assertEquals("success true", install(apk("newer")).text)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.mratom.relaxation.fileprovider/files/newer.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** Each failed check of installApk answers its own code. */
    @Test
    fun installApkRejectsBadUpdates() {
        // Holds text rather than an APK, so the file exists but cannot be parsed as a package.
        val junk = File(activity.filesDir, "junk.apk").apply { writeText("not an apk") }.path
        // Each case fails a different check in turn: a missing file, an unparsable file, another
        // package even with build 100, build 7 not above the installed 7, and a newer APK checked
        // against build 9 or version 1.3.1.
        assertEquals("APK_NOT_FOUND", code(install(File(activity.filesDir, "none.apk").path)))
        assertEquals("APK_INVALID", code(install(junk)))
        assertEquals("APK_WRONG_PACKAGE", code(install(apk("other"), 100)))
        assertEquals("APK_NOT_NEWER", code(install(apk("same"), 7, "1.2.0")))
        assertEquals("APK_VERSION_MISMATCH", code(install(apk("newer"), 9)))
        assertEquals("APK_VERSION_MISMATCH", code(install(apk("newer"), 8, "1.3.1")))
        // The newer APK, read from outside filesDir, is refused with INSTALL_APK instead of being
        // opened.
        assertEquals("INSTALL_APK", code(install(File("target/apks/newer.apk").absolutePath)))
    }

    /** thumbnailFor answers JPEG bytes of the frame a decoder reads at the middle of the video. */
    @Test
    fun thumbnailIsJpegOfMiddleFrame() {
        // The shadow decoder answers only for paths given metadata or frames; the 4000 ms duration
        // puts the middle at 2000 ms, that is 2,000,000 µs, where the frame is registered.
        val path = "/sdcard/clip.mp4"
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        addFrame(path, 2_000_000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        val jpeg = thumbnail(path).value as ByteArray
        // A JPEG begins with the bytes FF D8, which are -1 and -40 as signed Kotlin Bytes.
        assertEquals(listOf<Byte>(-1, -40), jpeg.take(2))
    }

    /** describeIntegrity reports package, APK and signer hashes, and keeps its first report. */
    @Test
    fun integrityReportIsCached() {
        sign("cert-one")
        // apkSha256 is the hash of the file at sourceDir, and signerSha256 the hash of the raw
        // certificate bytes, both as lowercase hex from sha256.
        val expected = mapOf(
            "supported" to true,
            "packageName" to "com.mratom.relaxation",
            "uidMatches" to true,
            "apkSha256" to sha256(File(activity.applicationInfo.sourceDir).readBytes()),
            "signerSha256" to listOf(sha256("cert-one".toByteArray())),
            "hasSplits" to false,
            "debuggable" to false,
        )
        assertEquals(expected, integrity().value)
        // Even after re-signing with cert-two, the answer must still list cert-one's hash.
        sign("cert-two")
        assertEquals(expected, integrity().value)
    }

    /** Missing session, bad volumes, unreadable video and unsigned package answer their errors. */
    @Test
    fun badInputsAnswerErrors() {
        // A call without a session argument answers PLAYER_DISPLAY.
        assertEquals("PLAYER_DISPLAY", code(activity.send(MainActivity.PLAYER_DISPLAY_CHANNEL, "beginPhonePlayback")))
        // Both a NaN volume and a missing volume answer INVALID_VOLUME.
        for (args in listOf(mapOf("volume" to Double.NaN), emptyMap())) {
            assertEquals("INVALID_VOLUME", code(activity.send(MainActivity.MEDIA_VOLUME_CHANNEL, "setVolume", args)))
        }
        // An unknown video is not an error: the answer is success with null.
        assertEquals("success null", thumbnail("/sdcard/none.mp4").text)
        // sign is not called here and the cache was emptied in boot, so no signing info is set and
        // the report fails with INTEGRITY.
        assertEquals("INTEGRITY", code(integrity()))
    }
}
