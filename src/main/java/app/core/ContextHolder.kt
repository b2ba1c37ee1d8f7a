package app.core

import android.content.Context

/** Process-wide application context, set by MainActivity. */
object ContextHolder {
    lateinit var applicationContext: Context
}
