/* Stand-in for Chaquopy's Android platform: the context that Python starts with. */
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val context: Context)
