package dev.quavorio

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniGameViewTest {
    @get:Rule val tmp = TemporaryFolder()

    private val events = ArrayList<String>()

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events $events" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(10)
        }
    }

    @Test
    fun standardGameRunsTouchAndLifecycle() {
        val dir = tmp.newFolder("game").also { java.io.File(it, "game.js").writeText("") }
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val g = MiniGameMode.create(act, dir.path, tmp.newFolder("data").path, "{}", MiniGameMode.STANDARD)
        var first = false
        g.onFirstFrame = { first = true }
        g.onHostEvent = { type, ev -> events += "$type ${ev}" }
        assertTrue(g is MiniGameView)
        act.setContentView(g.view, FrameLayout.LayoutParams(-1, -1))
        g.view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        g.view.layout(0, 0, 400, 800)
        until("launch") { events.any { it.startsWith("launch") } && first }
        val t = SystemClock.uptimeMillis()
        g.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        until("touch") { events.any { it.startsWith("touch") } }
        g.onPause(); g.onResume()
        g.dispatchEvent("ping", JSONObject().put("a", 1).toString())
        until("event") { events.any { it.startsWith("event") } }
        g.dispose()
    }

    @Test
    fun webGameGetsHostRepliesThroughItsFrameLoop() {
        // The web game asks for every next frame on the main thread: frames run only as idleFor moves the clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val dir = tmp.newFolder("web").also { java.io.File(it, "a.wasm").writeText("") }
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val g = MiniGameMode.create(act, dir.path, tmp.newFolder("data").path, "{}")
        assertTrue(g is MiniWebGameView)
        g.onHostEvent = { type, ev -> events += "$type $ev" }
        act.setContentView(g.view, FrameLayout.LayoutParams(-1, -1))
        until("launch") { events.any { it.startsWith("launch") } }
        g.hostReply(7, true, "{}")
        until("reply") { events.any { it.startsWith("hostReply") && "\"id\":7" in it } }
        g.dispose()
    }
}
