/* Names that carry an id. */
package util

object Strings {
    /** [prefix] followed by [id], e.g. a per-view channel name. */
    @JvmStatic fun withId(id: Int, prefix: String): String = prefix + id
}
