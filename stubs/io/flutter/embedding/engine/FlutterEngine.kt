/*
 * Stand-in for the Flutter engine (not served here): it runs no Dart. Its executor is the
 * messenger that channels register on; a Dart callback that it is asked to run is only recorded.
 */
package io.flutter.embedding.engine

import android.content.Context
import app.dispatch.CallbackExecutor
import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
    val binaryMessenger: BinaryMessenger
        get() = this

    /** Callbacks that a real engine would have run, in order. */
    val callbacks = mutableListOf<CallbackExecutor>()

    fun runCallback(callback: CallbackExecutor) {
        callbacks += callback
    }
}

class FlutterEngine(val context: Context, val shellArgs: Array<String>? = null) {
    val dartExecutor = DartExecutor()
}
