/*
 * Gathers identifiers of the installed package into a map. These are the SHA-256 of each signing
 * certificate and of the base APK file, whether the process UID matches the app's UID, and the
 * split and debuggable flags. describeIntegrity reads and hashes the whole base APK synchronously
 * on the calling thread. The object also exposes a single-thread executor, a main-thread Handler
 * and a volatile cache slot, none of which describeIntegrity itself uses.
 */
package app.download

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reports the package name and UID, the SHA-256 hashes of the signing
 * certificate(s), and a SHA-256 hash of the APK installed on this device.
 */
internal object PackageIntegrity {
    @Volatile
    var cache: Any? = null

    /**
     * read returns -1 at end of stream. Zero-length reads are skipped. The caller's use block
     * closes the stream.
     */
    private fun sha256(input: InputStream): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) digest.update(buffer, 0, read)
        }
        return digest.digest()
    }

    fun toHex(bytes: ByteArray): String {
        val hex = CharArray(bytes.size * 2)
        val digits = "0123456789abcdef"
        bytes.forEachIndexed { i, byte ->
            val value = byte.toInt() and 0xFF
            hex[i * 2] = digits[value ushr 4]
            hex[i * 2 + 1] = digits[value and 0x0F]
        }
        return hex.concatToString()
    }

    val executor: ExecutorService = Executors.newSingleThreadExecutor(
        ExecutorThreadFactory(0),
    )
    val mainHandler = Handler(Looper.getMainLooper())

    /** Builds the map of package, signer and APK identifiers for this install. */
    fun describeIntegrity(context: Context): Map<String, Any> {
        // API 28 and later use GET_SIGNING_CERTIFICATES; older versions fall back to the
        // deprecated GET_SIGNATURES.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES,
            )
        }

        // A null signer array throws here and an empty one fails the check below, so the returned
        // list always has at least one hash.
        val signatures = checkNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }
        )
        check(signatures.isNotEmpty())
        val signerHashes = signatures
            .map { toHex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }

        return mapOf(
            "supported" to true,
            "packageName" to context.packageName,
            "uidMatches" to (Process.myUid() == context.applicationInfo.uid),
            "apkSha256" to toHex(context.applicationInfo.sourceDir.let { path ->
                FileInputStream(path).use(::sha256)
            }),
            "signerSha256" to signerHashes,
            "hasSplits" to !context.applicationInfo.splitSourceDirs.isNullOrEmpty(),
            "debuggable" to ((context.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE) != 0),
        )
    }
}
