package app.download

import java.util.concurrent.ThreadFactory

/** Names the worker thread of PackageIntegrity (kind 0) or SessionStore (kind 1). */
internal class ExecutorThreadFactory(private val kind: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable) =
        Thread(runnable, if (kind == 0) "package-integrity" else "session-store")
}
