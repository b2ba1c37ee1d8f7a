/* Stand-in for Flutter's shell arguments of a new engine. */
package app.shell

class CallbackInfo(private val args: List<String>) {
    fun toArray(): Array<String> = args.toTypedArray()
}
