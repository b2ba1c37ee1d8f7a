/*
 * Robolectric tests of the messaging background-isolate start and of PyCallTask's first-frame
 * path. state reads MainActivity's private messaging field by reflection, so renaming that field
 * breaks these tests. Both activity and state are lazy, so the firstFrame tests boot no activity.
 * awaitEngine settles and polls until the InitState holds an engine. firstFrame builds a TaskHost
 * player whose current output either is or is not the output handed to PyCallTask, runs the task
 * with a 16 ms render time, and returns what the player's listeners were told.
 */
package com.mratom.relaxation

import android.util.Log
import app.core.InitState
import app.embedding.BackgroundEngine
import app.event.OutputEvent
import app.listener.ListenerEvent
import app.session.PyCallTask
import app.session.TaskHost
import io.flutter.plugin.common.MethodCall
import io.flutter.view.FlutterCallbackInformation
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val state by lazy {
        MainActivity::class.java.getDeclaredField("messaging").apply { isAccessible = true }.get(activity) as InitState
    }

    private fun start(args: Map<String, Any?>) =
        assertEquals("success null", activity.send(MainActivity.MESSAGING_CHANNEL, "Messaging#startBackgroundIsolate", args).text)

    private fun awaitEngine(): BackgroundEngine {
        val deadline = System.currentTimeMillis() + 10_000
        while (state.engine == null && System.currentTimeMillis() < deadline) {
            settle()
            Thread.sleep(10)
        }
        // After 10 s without an engine, this throws instead of returning.
        return state.engine!!
    }

    private fun firstFrame(current: Boolean): List<ListenerEvent> {
        val output = Any()
        val player = TaskHost.Player().apply { this.output = if (current) output else Any() }
        val collected = mutableListOf<Any>()
        val told = mutableListOf<ListenerEvent>()
        player.collector.addListener { time, id, event -> collected.addAll(listOf(time, id, event)) }
        player.listeners.add { _, event -> told += event }
        // Runs on the test thread, so every event has been delivered when run returns.
        PyCallTask(TaskHost(TaskHost.Listener(player)), output, 16L).run()
        // Whether or not the output is current, the collector gets event id 26 with an OutputEvent
        // carrying that output and the 16 ms render time, stamped with the event time it was
        // given.
        assertEquals(listOf(collected[0], 26, OutputEvent(collected[0] as Long, output, 16L)), collected)
        return told
    }

    /** A start runs the registered callback in a background engine with the shell args; initialized sets ready, and a later start creates no engine. */
    @Test
    fun startsBackgroundEngineOnce() {
        val info = FlutterCallbackInformation("callbackDispatcher", "", "main.dart")
        // Registers the callback under handle 7001, so the start call can look it up.
        FlutterCallbackInformation.register(7001L, info)
        start(mapOf("pluginCallbackHandle" to 7001L, "shellArgs" to listOf("--trace")))
        val engine = awaitEngine()
        // The shell args from the call reach the background engine.
        assertArrayEquals(arrayOf("--trace"), engine.engine.shellArgs)
        assertSame(info, engine.messenger.callbacks.single().callbackInformation)
        val answer = Answer()
        // The initialized call on the background channel answers true and marks the state ready.
        engine.messenger.send("plugins.flutter.io/firebase_messaging_background", MethodCall("MessagingBackground#initialized", null), answer)
        assertEquals("success true", answer.text)
        assertTrue(state.ready.get())
        // A second start with the same handle keeps the first engine and adds no callback.
        start(mapOf("pluginCallbackHandle" to 7001L))
        settle()
        assertSame(engine, state.engine)
        assertEquals(1, engine.messenger.callbacks.size)
    }

    /** An unknown callback handle logs the failure and sets up no channel. */
    @Test
    fun unknownHandleSetsNoChannel() {
        // No callback is registered under -7002; an engine is still made, but no channel or
        // callback, and an error is logged under FLTFireBGExecutor.
        start(mapOf("pluginCallbackHandle" to -7002L))
        val engine = awaitEngine()
        assertNull(state.channel)
        assertTrue(engine.messenger.callbacks.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("FLTFireBGExecutor").any { it.type == Log.ERROR && it.msg == "Failed to find registered callback" })
    }

    /** The first frame on the current output reaches the collector and the listeners. */
    @Test
    fun firstFrameOnCurrentOutput() {
        assertEquals(listOf(ListenerEvent(21)), firstFrame(current = true))
    }

    /** The first frame on a replaced output reaches the collector only. */
    @Test
    fun firstFrameOnReplacedOutput() {
        assertTrue(firstFrame(current = false).isEmpty())
    }
}
