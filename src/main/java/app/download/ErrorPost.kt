package app.download

import io.flutter.plugin.common.MethodChannel

/** Kind 1: reports a failed Python call as ANDROID_TELETHON with the failure's message. */
internal class ErrorPost(
    private val result: MethodChannel.Result,
    private val error: Throwable,
    val kind: Int,
) : Runnable {
    override fun run() {
        result.error("ANDROID_TELETHON", error.message ?: error.toString(), null)
    }
}
