package android.support.v4.media.session

import android.content.Context

/** Process-wide application context, set by MainActivity, and a state check. */
object a_2 {
    @JvmStatic
    lateinit var a_3: Context

    /** Throws IllegalStateException when [expression] is false. */
    @JvmStatic
    fun E(expression: Boolean) {
        check(expression)
    }
}
