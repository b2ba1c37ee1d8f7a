package app.core

/** Small string helpers. */
object StringUtil {
    /** [prefix], then [value], then [suffix]. */
    @JvmStatic
    fun join(value: Int, prefix: String, suffix: String): String = prefix + value + suffix
}
