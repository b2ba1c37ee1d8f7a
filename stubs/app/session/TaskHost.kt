/*
 * Stand-in for the media player pieces that PyCallTask kind 0 reaches (ExoPlayer is not served
 * here): the host's listener leads to the player, whose analytics collector hands each event to
 * its registered analytics listeners and whose listener set calls each registered listener.
 */
package app.session

import android.os.SystemClock
import app.listener.ListenerEvent
import java.util.concurrent.CopyOnWriteArrayList

class TaskHost(val listener: Listener) {
    class Listener(val player: Player)

    class Player {
        val collector = Collector()
        val listeners = ListenerSet()

        /** The output that frames are rendered to now. */
        @Volatile var output: Any? = null
    }

    class Collector {
        private val analyticsListeners = CopyOnWriteArrayList<(Long, Int, Any) -> Unit>()

        fun addListener(listener: (eventTime: Long, eventId: Int, event: Any) -> Unit) {
            analyticsListeners += listener
        }

        fun createEventTime(): Long = SystemClock.elapsedRealtime()

        fun sendEvent(eventTime: Long, eventId: Int, event: Any) {
            analyticsListeners.forEach { it(eventTime, eventId, event) }
        }
    }

    class ListenerSet {
        private val listeners = CopyOnWriteArrayList<(Int, ListenerEvent) -> Unit>()

        fun add(listener: (eventId: Int, event: ListenerEvent) -> Unit) {
            listeners += listener
        }

        fun send(eventId: Int, event: ListenerEvent) {
            listeners.forEach { it(eventId, event) }
        }
    }
}
