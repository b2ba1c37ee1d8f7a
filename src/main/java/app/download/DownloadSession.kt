package app.download

import java.util.concurrent.atomic.AtomicBoolean

/** One download of DownloadForegroundService; status is read and replaced under its lock. */
internal class DownloadSession {
    val cancelled = AtomicBoolean()

    @Volatile
    var status = DownloadState()
}
