/* Stand-in for a player listener event; kind 21 is "first frame rendered". */
package app.listener

data class ListenerEvent(val kind: Int)
