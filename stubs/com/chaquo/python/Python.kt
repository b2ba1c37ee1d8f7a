/*
 * Stand-in for Chaquopy's embedded Python (its interpreter is native and Android only). It knows
 * one module, android_telethon, whose stand-in lives in stubs/android_telethon.
 */
package com.chaquo.python

import android_telethon.AndroidTelethon
import com.chaquo.python.android.AndroidPlatform

class Python private constructor(val platform: AndroidPlatform) {
    fun getModule(name: String): PyObject {
        if (name != "android_telethon") throw PyException("ModuleNotFoundError: No module named '$name'")
        return PyObject(AndroidTelethon)
    }

    companion object {
        @Volatile
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun start(platform: AndroidPlatform) {
            if (instance != null) throw IllegalStateException("Python already started")
            instance = Python(platform)
        }

        @JvmStatic
        fun isStarted() = instance != null

        @JvmStatic
        fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")
    }
}

/** A module or a value; calling a module's function gives its answer as a value. */
class PyObject internal constructor(private val value: Any) {
    fun callAttr(name: String, vararg args: Any?): PyObject {
        val module = value as? AndroidTelethon
            ?: throw PyException("AttributeError: '${value.javaClass.simpleName}' has no attribute '$name'")
        return PyObject(module.call(name, args.single().toString()))
    }

    override fun toString() = value.toString()
}

class PyException(message: String) : RuntimeException(message)
