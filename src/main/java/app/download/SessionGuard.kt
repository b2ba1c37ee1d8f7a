package app.download

import android.content.Context
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.util.concurrent.atomic.AtomicLong

/**
 * The account generation: clearSession moves it on, so work started under an earlier generation
 * can tell that the account changed. Also starts the embedded Python once.
 */
internal object SessionGuard {
    val generation = AtomicLong()

    fun isCurrent(generation: Long) = this.generation.get() == generation

    @Synchronized
    fun prepare(context: Context) {
        if (!Python.isStarted()) Python.start(AndroidPlatform(context))
    }
}
