/*
 * Robolectric unit tests for ObjectHolder, whose constructor overloads and factories give
 * unrelated behaviours, ranging from protocol parsing to view and lifecycle handling. Each test
 * builds its own fixtures, drives one behaviour and checks the outputs, side effects or thrown
 * exceptions. The runner supplies the Android classes and lets tests drain the main looper by
 * hand.
 */
package app.core

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.util.SparseArray
import android.view.View
import com.google.android.gms.common.api.internal.LifecycleCallback
import common.ParsableByteArray
import common.TimestampAdjuster
import extractor.ExtractorInput
import extractor.SeekResult
import java.io.ByteArrayOutputStream
import java.net.ProtocolException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rtsp.RtspClient
import rtsp.RtspRequest
import sqflite.WorkerTask

@RunWith(RobolectricTestRunner::class)
class ObjectHolderTest {
    /**
     * Builds one 188-byte packet with sync byte 0x47 and the 13-bit pid in bytes 1–2. With a pcr,
     * bytes 3–5 are fixed, the value's upper bits fill bytes 6–9 (shifted by 25, 17, 9 and 1), and
     * its lowest bit becomes the top bit of byte 10.
     */
    private fun packet(pid: Int, pcr: Long?) = ByteArray(188).also {
        it[0] = 0x47; it[1] = (pid shr 8 and 0x1F).toByte(); it[2] = pid.toByte()
        if (pcr != null) {
            it[3] = 0x30; it[4] = 7; it[5] = 0x10
            for (i in 0..3) it[6 + i] = (pcr shr (25 - 8 * i)).toByte()
            it[10] = ((pcr and 1) shl 7).toByte()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> noFragment(): T = null as T

    private fun bundleOf(value: String) = Bundle().apply { putString("k", value) }

    /** HTTP/1.x and ICY status lines parse and print back; bad versions, codes, protocols throw. */
    @Test fun statusLine() {
        // A line with no reason prints back with a trailing space, and an ICY line prints as
        // HTTP/1.0.
        assertEquals(listOf("HTTP/1.1 200 OK", "HTTP/1.0 404 ", "HTTP/1.0 200 OK"),
            listOf("HTTP/1.1 200 OK", "HTTP/1.0 404", "ICY 200 OK").map { ObjectHolder.parseStatusLine(it).toString() })
        // Rejected cases: an unknown minor version, a four-digit code and an unknown protocol.
        for (line in listOf("HTTP/1.2 200", "HTTP/1.1 2000", "FTP/1.1 200"))
            assertThrows(line, ProtocolException::class.java) { ObjectHolder.parseStatusLine(line) }
    }

    /** Splitting on the dot-or-hyphen pattern and on a char, keeping empty parts. */
    @Test fun splitting() {
        assertEquals(listOf("1", "2", "beta", "3"), ObjectHolder.ofDelimiterPattern().getList("1.2-beta.3"))
        // Two adjacent commas give an empty middle element instead of being merged.
        assertEquals(listOf("a", "", "b"), ObjectHolder.ofChar(',').getList("a,,b"))
    }

    /** The sqflite worker runs tasks on its "Sqflite" thread; stopping it twice is harmless. */
    @Test fun sqfliteWorker() {
        val worker = ObjectHolder(Process.THREAD_PRIORITY_BACKGROUND, 10)
        worker.start()
        val ran = CompletableFuture<Thread>()
        // The future captures the thread that ran the task, so its name can be checked.
        worker.postTask(WorkerTask { ran.complete(Thread.currentThread()) })
        val thread = ran.get(5, TimeUnit.SECONDS)
        assertEquals("Sqflite", thread.name)
        // The second stop must not throw; the join then shows that the thread really ended.
        repeat(2) { worker.stopThread() }
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    /** PCR seek: found, overestimated, underestimated, none in range; padding empties the buffer. */
    @Test fun transportStreamSeek() {
        // Six packets at offsets 0, 188, …, 940, so the data ends at 1128. A seeker for pid 256
        // must skip the pid-257 packet and the packet without a PCR.
        val data = packet(256, 0) + packet(257, 45_000) + packet(256, 90_000) + packet(256, null) +
            packet(256, 180_000) + packet(256, 270_000)
        val input = ExtractorInput(data, 188)
        val adjuster = TimestampAdjuster(TimestampAdjuster.NO_OFFSET)
        val seeker = ObjectHolder(256, adjuster)
        fun seek(targetUs: Long) = seeker.seekToPosition(input, targetUs).let {
            Triple(it.type, it.timestampToUpdate, it.bytePositionToUpdate)
        }
        // A found result carries the offset of the matching packet: 752 is the fifth packet (PCR
        // 180000), and 940 is the sixth (PCR 270000).
        assertEquals(Triple(0, Long.MIN_VALUE + 1, 752L), seek(2_500_000))
        assertEquals(Triple(0, Long.MIN_VALUE + 1, 940L), seek(3_050_000))
        // Types -1 and -2 report an overshoot and an undershoot, each with the timestamp and byte
        // position to continue from. Here 1128 is the end of the data.
        assertEquals(Triple(-1, 1_000_000L, 188L), seek(500_000))
        assertEquals(Triple(-2, 3_000_000L, 1128L), seek(5_000_000))
        // A seeker for pid 300 finds no packet of its own, so no timestamp is in range.
        assertSame(SeekResult.NO_TIMESTAMP_IN_RANGE, ObjectHolder(300, adjuster).seekToPosition(input, 1_000_000))
        // After padding is filled, the holder's buffer is empty: both its limit and its backing
        // size are 0.
        seeker.fillPadding()
        (seeker.extra as ParsableByteArray).let { assertEquals(0 to 0, it.limit to it.data.size) }
    }

    /** Map builder grows and keeps order; a duplicate key throws or keeps the last value. */
    @Test fun mapBuilder() {
        val builder = ObjectHolder(2, 6)
        for ((k, v) in listOf("a" to 1, "b" to 2, "c" to 3)) builder.put(k, v)
        builder.putAll(linkedMapOf("d" to 4, "e" to 5).entries)
        val rest = listOf("b" to 2, "c" to 3, "d" to 4, "e" to 5)
        // putAll appends the given entries in their own order after the earlier puts.
        assertEquals(listOf("a" to 1) + rest, builder.build(true).toList())
        // A second "a" makes the strict build throw and name both values. The lenient build keeps
        // the last value in the first key's slot.
        builder.put("a", 9)
        assertEquals("Multiple entries with same key: a=1 and a=9",
            assertThrows(IllegalArgumentException::class.java) { builder.build(true) }.message)
        assertEquals(listOf("a" to 9) + rest, builder.build(false).toList())
    }

    /** Span lookup: value of the greatest key not above k, cursor moving both ways. */
    @Test fun spanLookup() {
        val spans = ObjectHolder(object : ValueCallback {})
        (spans.payload as SparseArray<String>).apply { append(10, "a"); append(20, "b"); append(30, "c") }
        // The queries move forward and back: 5, below the smallest key 10, still gives "a"; 35
        // gives "c"; and 19 steps back to "a".
        assertEquals(listOf("a", "c", "b", "b", "a", "c"), listOf(5, 35, 25, 20, 19, 30).map { spans.valueAtKey(it) })
    }

    /** Content sensitivity: reads the view, sets and redraws only on a change; unknown view throws. */
    @Test fun contentSensitivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val redraws = intArrayOf(0)
        val view = object : View(activity) {
            override fun invalidate() = super.invalidate().also { redraws[0]++ }
        }
        activity.setContentView(view.apply { id = 42 })
        val holder = ObjectHolder(activity, 42, null, 0)
        assertEquals(View.CONTENT_SENSITIVITY_AUTO, holder.contentSensitivity)
        // Reset after the first read, so only redraws caused by the setter are counted.
        redraws[0] = 0
        holder.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE)
        holder.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE)
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, holder.contentSensitivity)
        // Setting the same value a second time causes no second redraw.
        assertEquals(1, redraws[0])
        // No view has id 43, so both the getter and the setter throw.
        val missing = ObjectHolder(activity, 43, null, 0)
        assertThrows(IllegalArgumentException::class.java) { missing.contentSensitivity }
        assertThrows(IllegalArgumentException::class.java) { missing.setContentSensitivity(0) }
    }

    /** RTSP: CSeq, session, auth headers; sent, kept, resent; pending CSeq or bad scheme fails. */
    @Test fun rtspRequests() {
        val out = ByteArrayOutputStream()
        val client = RtspClient().apply { userAgent = "UA"; messageChannel = RtspClient.MessageChannel(out) }
        val rtsp = ObjectHolder(client)
        val uri = Uri.parse("rtsp://host/stream")
        // The first request gets CSeq 0 and stays pending in the client.
        val options = rtsp.buildRequest(RtspRequest.METHOD_OPTIONS, null, emptyMap(), uri)
        rtsp.sendRequest(options)
        assertEquals("OPTIONS rtsp://host/stream RTSP/1.0\r\nCSeq: 0\r\nUser-Agent: UA\r\n\r\n", out.toString())
        assertSame(options, client.pendingRequests.get(0))
        client.sessionId = "S1"
        // From here on, the session, basic authentication and user info go into every built
        // request.
        client.authenticationInfo = RtspClient.AuthenticationInfo(RtspClient.AuthenticationInfo.BASIC, "r", "n", null)
        client.userInfo = RtspClient.UserInfo("u", "p")
        val setupLines = { cseq: Int ->
            "SETUP rtsp://host/stream RTSP/1.0\r\nCSeq: $cseq\r\nUser-Agent: UA\r\nSession: S1\r\n" +
                "Authorization: Basic dTpw\r\nTransport: RTP/AVP\r\n\r\n"
        }
        out.reset()
        rtsp.sendRequest(rtsp.buildRequest(RtspRequest.METHOD_SETUP, "S1", mapOf("Transport" to "RTP/AVP"), uri))
        assertEquals(setupLines(1), out.toString())
        out.reset()
        // Resends the last request with the next CSeq, 2.
        rtsp.sendHeadersRequest()
        assertEquals(setupLines(2), out.toString())
        out.reset()
        // OPTIONS with CSeq 0 is still pending, so sending it again throws and writes nothing.
        assertThrows(IllegalStateException::class.java) { rtsp.sendRequest(options) }
        assertEquals("", out.toString())
        // An unknown authentication type 9 gives no Authorization header and records a playback
        // error.
        client.authenticationInfo = RtspClient.AuthenticationInfo(9, "r", "n", null)
        assertNull(rtsp.buildRequest(RtspRequest.METHOD_PLAY, "S1", emptyMap(), uri).headers.get("Authorization"))
        assertNotNull(client.playbackError)
    }

    /** Lifecycle: unique tags, created with saved bundles (late ones posted), saved by tag. */
    @Test fun lifecycleCallbacks() {
        val calls = mutableListOf<String>()
        fun callback(tag: String) = object : LifecycleCallback(noFragment()) {
            override fun onCreate(saved: Bundle?) { calls += "$tag:${saved?.getString("k")}" }
            override fun onSaveInstanceState(out: Bundle) { out.putString("k", "$tag-saved") }
        }
        val holder = ObjectHolder()
        holder.addCallback("a", callback("a"))
        assertThrows(IllegalArgumentException::class.java) { holder.addCallback("a", callback("x")) }
        // The saved bundle holds one child bundle per tag; only callbacks already added get theirs
        // right away.
        holder.onCreate(Bundle().apply { putBundle("a", bundleOf("A")); putBundle("b", bundleOf("B")) })
        // Added after onCreate, so its creation is posted to the main looper instead of running
        // inline.
        holder.addCallback("b", callback("b"))
        assertEquals(listOf("a:A"), calls)
        // Draining the looper runs the posted creation for b.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a:A", "b:B"), calls)
        // Each callback's state is saved under its own tag.
        val saved = Bundle().also { holder.onSaveInstanceState(it) }
        assertEquals(listOf("a-saved", "b-saved"), listOf("a", "b").map { saved.getBundle(it)!!.getString("k") })
    }
}
