/*
 * Persists one encrypted string in a single AtomicFile under noBackupFilesDir, encrypting on write
 * and decrypting on read through KeyVault. Size is checked in both directions, and plaintext
 * buffers are zeroed after use. The object-level lock keeps read, write and delete from
 * interleaving.
 */
package app.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

object SessionStore {
    /**
     * One worker thread, so tasks queued here run one at a time, in order.
     */
    val executor = Executors.newSingleThreadExecutor(ExecutorThreadFactory(1))
    val mainHandler = Handler(Looper.getMainLooper())
    private fun sessionFile(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "telegram_session.enc"))

    @Synchronized
    fun read(context: Context): String? {
        val file = sessionFile(context)
        // AtomicFile can leave the data only in a .bak copy, which openRead recovers, so either
        // file counts as present.
        if (!file.baseFile.exists() &&
            !File(file.baseFile.path + ".bak").exists()
        ) {
            return null
        }
        val encrypted = file.openRead().use { input ->
            val output = ByteArrayOutputStream(65_569)
            val buffer = ByteArray(8 * 1_024)
            var total = 0
            while (true) {
                // Never read more than 65 569 bytes in total.
                val limit = 65_569 - total
                if (limit <= 0) break
                val count = input.read(buffer, 0, minOf(buffer.size, limit))
                if (count < 0) break
                output.write(buffer, 0, count)
                total += count
            }
            // A file outside 33..65 568 bytes throws IllegalStateException.
            check(total in 33..65_568)
            output.toByteArray()
        }
        val plain = KeyVault.decryptSessionBlob(context, encrypted)
        return try {
            check(plain.isNotEmpty() && plain.size <= 64 * 1_024)
            String(plain, StandardCharsets.UTF_8)
        } finally {
            // This runs even when the check fails; the returned String holds its own copy of the
            // characters.
            plain.fill(0)
        }
    }

    @Synchronized
    fun write(context: Context, value: String) {
        val raw = value.toByteArray(StandardCharsets.UTF_8)
        try {
            require(raw.isNotEmpty() && raw.size <= 64 * 1_024)
            val encrypted = KeyVault.encryptSessionBlob(context, raw)
            val file = sessionFile(context)
            val output = file.startWrite()
            try {
                output.write(encrypted)
                // Flushes to disk before finishWrite makes the new file current.
                output.fd.sync()
                file.finishWrite(output)
            } catch (unexpected: Throwable) {
                file.failWrite(output)
                throw unexpected
            }
            // Reads the file back and compares it, so a write that did not persist fails with
            // IllegalStateException.
            check(file.readFully().contentEquals(encrypted))
        } finally {
            raw.fill(0)
        }
    }

    @Synchronized
    fun deleteSessionFiles(context: Context): Boolean {
        val file = sessionFile(context)
        file.delete()
        // Succeeds only if no variant of the session file is left behind.
        return listOf("", ".bak", ".new").all {
            !File(file.baseFile.path + it).exists()
        }
    }
}
