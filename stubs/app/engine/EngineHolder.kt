/*
 * Stand-in for the Flutter loader (the host's part): startInitialization makes the settings and
 * application info; EngineInitTask finishes initialization on the loader's executor.
 */
package app.engine

import android.content.Context
import android.os.Handler
import io.flutter.embedding.engine.loader.FlutterApplicationInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EngineHolder {
    @Volatile var settings: Any? = null
    @Volatile var initialized = false
    var applicationInfo: FlutterApplicationInfo? = null
    val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    fun startInitialization(context: Context) {
        if (settings != null) return
        applicationInfo = FlutterApplicationInfo(context.applicationInfo.dataDir + "/flutter_assets")
        settings = context.applicationInfo
    }
}

/** Kind 0: marks the holder initialized, then posts task to the main handler. */
class EngineInitTask(
    private val holder: EngineHolder,
    private val context: Context,
    private val mainHandler: Handler,
    private val task: Runnable,
    val kind: Int,
) : Runnable {
    override fun run() {
        holder.startInitialization(context)
        holder.initialized = true
        mainHandler.post(task)
    }
}
