/* Background work on a named thread of its own. */
package tasks

/** Runs [block] on a new thread called [name] and returns that thread. */
fun runInBackground(name: String, block: () -> Unit): Thread = Thread(block, name).apply { start() }
