package android.support.v4.media.session

import android.content.Context

/** Process-wide application context, set by MainActivity. */
object a_2 {
    @JvmStatic
    lateinit var a_3: Context
}
