/* Stand-in for the player's first-frame analytics event: the output and its render time. */
package app.event

data class OutputEvent(val eventTime: Long, val output: Any?, val renderTimeMs: Long)
