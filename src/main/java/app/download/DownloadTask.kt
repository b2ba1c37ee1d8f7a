/*
 * Runs one download as a Runnable and reports the outcome through shared atomic references instead
 * of by throwing. It first prepares the session guard, then stops if the session is already
 * cancelled or the intent's session generation is no longer current. Next it gets the vault key,
 * builds a credential map from the intent extras, and passes it as JSON to the Python module's
 * download function. The caller reads resultRef or errorRef after run finishes.
 */
package app.download

import android.content.Intent
import com.chaquo.python.Python
import com.mratom.relaxation.DownloadForegroundService
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

/** Runs the Python download for [DownloadForegroundService]. */
internal class DownloadTask(
    private val service: DownloadForegroundService,
    private val session: DownloadSession,
    private val data: Intent,
    private val sessionStringRef: AtomicReference<String>,
    private val sessionPath: String,
    private val resultRef: AtomicReference<JSONObject?>,
    private val errorRef: AtomicReference<Throwable?>,
) : Runnable {
    override fun run() {
        try {
            val appContext = service.applicationContext
            SessionGuard.prepare(appContext)
            // A cancellation before the download starts returns without an error.
            if (session.cancelled.get()) return
            // If the extra is missing the generation is 0. A stale generation throws, and the
            // catch below stores that exception in errorRef.
            val generation = data.getLongExtra("_sessionGeneration", 0L)
            if (!SessionGuard.isCurrent(generation)) {
                throw IllegalStateException("Account changed. Try again.")
            }
            val vaultKey = KeyVault.getVaultKeyString(appContext)
            // The vault key is published before the Python call, so the caller can see it even if
            // the download later fails.
            sessionStringRef.set(vaultKey)
            // Missing extras become 0 or empty strings, never null, so the JSON always has every
            // key.
            val credential = mapOf<String, Any>(
                "apiId" to data.getIntExtra("apiId", 0),
                "apiHash" to (data.getStringExtra("apiHash").orEmpty()),
                "sessionString" to (data.getStringExtra("sessionString").orEmpty()),
                "telegramUrl" to (data.getStringExtra("telegramUrl").orEmpty()),
                "targetPath" to sessionPath,
                "_sessionGeneration" to generation,
                "vaultKey" to vaultKey,
            )

            val module = Python.getInstance().getModule("android_telethon")
            // The map goes to Python as a single JSON string. The return value is stringified and
            // parsed, so output that is not JSON throws and is stored as an error.
            val json = module.callAttr("download", JSONObject(credential).toString()).toString()
            resultRef.set(JSONObject(json))
        } catch (t: Throwable) {
            errorRef.set(t)
        }
    }
}
