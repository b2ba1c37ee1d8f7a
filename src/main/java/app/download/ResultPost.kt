package app.download

import io.flutter.plugin.common.MethodChannel

/**
 * Answers on the main thread: 1 clearSession done, 2 clearSession failed, 4 the session store
 * failed.
 */
internal class ResultPost(
    private val result: MethodChannel.Result,
    private val code: Int,
) : Runnable {
    override fun run() {
        when (code) {
            1 -> result.success("{\"ok\":true}")
            2 -> result.error("ANDROID_TELETHON", "The account session could not be cleared.", null)
            else -> result.error("SECURE_SESSION", "The protected account session is unavailable.", null)
        }
    }
}
