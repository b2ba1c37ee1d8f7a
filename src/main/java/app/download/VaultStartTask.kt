package app.download

import com.mratom.relaxation.MainActivity
import io.flutter.plugin.common.MethodChannel

/** Reads (or creates) the vault key off the main thread and answers on the main thread. */
internal class VaultStartTask(
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        val key = runCatching { KeyVault.getVaultKeyString(activity.applicationContext) }
        activity.mainHandler.post {
            key.fold(result::success) { result.error("VAULT", it.message ?: it.toString(), null) }
        }
    }
}
