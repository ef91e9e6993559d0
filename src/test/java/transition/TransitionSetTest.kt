/*
 * Runs a TransitionSet over two children that end only when the test calls end(), and reads the
 * order of events from a shared log. Played together, both children run at once and the set ends
 * after both have ended. In sequence, the second child runs only after the first ends. Capturing
 * values for a view reaches only the children whose targets allow that view.
 */
package transition

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransitionSetTest {
    private val log = mutableListOf<String>()

    /** Records its runs and ends only when the test says so. */
    private inner class Step(val name: String) : Transition() {
        override fun captureStartValues(v: TransitionValues) { v.values[name] = "start" }
        override fun captureEndValues(v: TransitionValues) { v.values[name] = "end" }
        // Logging before start() lets the expected lists show where the set's own start falls:
        // right after the first child starts.
        override fun runAnimators() { log += name; start() }
    }

    private fun set(together: Boolean, vararg steps: Step) = TransitionSet().apply {
        playTogether = together
        steps.forEach { addTransition(it) }
        addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(t: Transition) { log += "set start" }
            override fun onTransitionEnd(t: Transition) { log += "set end" }
        })
    }

    @Test
    fun playsChildrenTogether() {
        val a = Step("a"); val b = Step("b")
        set(true, a, b).runAnimators()
        a.end(); b.end()
        assertEquals(listOf("a", "set start", "b", "set end"), log)
    }

    @Test
    fun playsChildrenInSequence() {
        val a = Step("a"); val b = Step("b")
        set(false, a, b).runAnimators()
        assertEquals(listOf("a", "set start"), log)
        a.end()
        assertEquals(listOf("a", "set start", "b"), log)
        b.end()
        assertEquals("set end", log.last())
    }

    @Test
    fun handsValuesToChildrenThatTakeTheView() {
        val ctx = RuntimeEnvironment.getApplication()
        val view = View(ctx)
        // b targets some other View, so only a, which has no targets, writes into the values
        // captured for view and is listed on them.
        val a = Step("a"); val b = Step("b").apply { addTarget(View(ctx)) }
        val values = TransitionValues(view)
        set(true, a, b).captureStartValues(values)
        assertEquals(mapOf("a" to "start"), values.values)
        assertEquals(listOf(a), values.targetedTransitions)
    }
}
