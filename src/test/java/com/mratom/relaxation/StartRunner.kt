package com.mratom.relaxation

import java.io.File
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: boots MainActivity in Robolectric and plays the Dart side over a calls file (-Dcalls,
 * one `<channel> <method> <JSON object of arguments>` a line; blank and # lines skipped), printing
 * each answer. Left out of the default test run; README names the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            for (line in File(System.getProperty("calls", "samples/calls.txt")).readLines()) {
                if (line.isBlank() || line.trimStart().startsWith("#")) continue
                val (channel, method, json) = (line.trim().split(Regex("\\s+"), 3) + "{}").take(3)
                @Suppress("UNCHECKED_CAST")
                val args = toArguments(JSONObject(json)) as Map<String, Any?>
                val answer = activity.send(channel, method, args)
                println("$channel $method -> ${answer.text ?: "no answer within 10 s"}")
            }
        } finally {
            AndroidKeyStoreProvider.uninstall()
        }
    }
}
