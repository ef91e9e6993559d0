/* String joins that the transition and parcel files call. */
package text

object Strings {
    /** [head] followed by [tail]. */
    @JvmStatic fun concat(head: String, tail: String): String = head + tail

    /** Appends [prefix] then [indent] to [sb] and returns the whole text. */
    @JvmStatic fun build(sb: StringBuilder, prefix: String, indent: String): String =
        sb.append(prefix).append(indent).toString()
}
