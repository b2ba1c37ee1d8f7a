package com.mratom.relaxation

import android.app.Service
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One answer of the app to a call, as the Dart side receives it. */
class Answer : MethodChannel.Result {
    @Volatile var text: String? = null
    @Volatile var value: Any? = null

    override fun success(result: Any?) {
        value = result
        text = "success " + when (result) {
            is ByteArray -> "<${result.size} bytes>"
            is Map<*, *> -> JSONObject(result).toString()
            else -> result.toString()
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode $errorMessage"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }
}

/** Sends a call on channel as the Dart side would, and does the host's part until it is answered. */
fun MainActivity.send(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Answer {
    val answer = Answer()
    flutterEngine.dartExecutor.send(channel, MethodCall(method, args), answer)
    val deadline = System.currentTimeMillis() + 10_000
    while (answer.text == null && System.currentTimeMillis() < deadline) {
        settle()
        Thread.sleep(10)
    }
    return answer
}

/** The host's part: runs the main looper's work and each service that the app asked to start. */
fun settle() {
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }
}

/** A JSON object of arguments as Flutter's codec hands it over: maps, lists and plain values. */
fun toArguments(json: Any?): Any? = when (json) {
    is JSONObject -> json.keys().asSequence().associateWith { toArguments(json.get(it)) }
    is JSONArray -> (0 until json.length()).map { toArguments(json.get(it)) }
    JSONObject.NULL -> null
    else -> json
}
