package app.download

import android.util.Log
import com.chaquo.python.Python
import com.mratom.relaxation.DownloadForegroundService
import org.json.JSONObject

/**
 * Asks Python to stop the running transfer of target (all when null) while the generation is
 * still current. The channel has already answered, so failures are only logged.
 */
internal class CancelDownloadTask(
    private val target: String?,
    private val generation: Long,
) : Runnable {
    override fun run() {
        try {
            if (!SessionGuard.isCurrent(generation) || !Python.isStarted()) return
            val args = JSONObject()
                .put("targetPath", target?.let(DownloadForegroundService.Companion::normalizeTarget))
                .put("_sessionGeneration", generation)
            Python.getInstance().getModule("android_telethon")
                .callAttr("cancel_download", args.toString())
        } catch (t: Throwable) {
            Log.w("CancelDownloadTask", "cancel_download failed", t)
        }
    }
}
