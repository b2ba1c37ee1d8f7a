/*
 * Stand-in for Flutter's callback lookup (not served here): a table of Dart callbacks by handle,
 * which the Dart side fills.
 */
package io.flutter.view

import java.util.concurrent.ConcurrentHashMap

class FlutterCallbackInformation(
    val callbackName: String,
    val callbackClassName: String,
    val callbackLibraryPath: String,
) {
    companion object {
        private val callbacks = ConcurrentHashMap<Long, FlutterCallbackInformation>()

        /** The Dart side's part: makes the callback known under handle. */
        @JvmStatic
        fun register(handle: Long, information: FlutterCallbackInformation) {
            callbacks[handle] = information
        }

        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = callbacks[handle]
    }
}
