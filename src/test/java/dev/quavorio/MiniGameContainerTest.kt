/*
 * Runs MiniGameContainer inside a Robolectric activity. It checks launch, touch, pause and memory
 * events, closing through the capsule, a game started while paused, orientation locking from
 * game.json, and which view kind runs a package. A package holding only an empty game.js opens as
 * MiniGameView. One holding a .wasm file opens as MiniWebGameView in both AUTO and
 * HIGH_PERFORMANCE_PLUS modes. Host events are collected as type plus event text, and waits poll
 * with until because the game reports back asynchronously.
 */
package dev.quavorio

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MiniGameContainerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val events = ArrayList<String>()

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events $events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
        }
    }

    /**
     * Measures exactly and lays out at 400 by 800, so children have real sizes before touches are
     * hit-tested.
     */
    private fun layout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 400, 800)
    }

    /**
     * Dispatches a single-pointer event whose down time and event time are both now.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        SystemClock.uptimeMillis().let { v.dispatchTouchEvent(MotionEvent.obtain(it, it, action, x, y, 0)) }

    @Test
    fun runsOneGameWithTouchLifecycleAndClose() {
        val dir = tmp.newFolder("game").also { File(it, "game.js").writeText("") }
        val ctl = Robolectric.buildActivity(Activity::class.java).setup()
        val c = MiniGameContainer(ctl.get())
        var closed = false
        c.onExit = { closed = true }
        c.onHostEvent = { type, ev -> events += "$type $ev" }
        ctl.get().setContentView(c)
        c.open(dir, MiniAppIdentity("wx1", "Demo"), dataDir = tmp.newFolder("data"))
        val game = c.game as MiniGameView
        layout(c)
        until("launch") { events.any { it.startsWith("launch") } }
        touch(game, MotionEvent.ACTION_DOWN, 10f, 20f)
        until("touch") { events.any { it.startsWith("touch") } }
        ctl.pause(); ctl.resume()
        // A running-low trim on the activity must reach the game as a memoryWarning event.
        ctl.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        until("memory warning") { events.any { it.startsWith("memoryWarning") } }
        // the capsule's right half is "close"
        val capsule = (0 until game.childCount).map { game.getChildAt(it) }.first { it.javaClass.simpleName == "GameCapsule" }
        // The capsule is picked out by its simple class name and is placed asynchronously, so the
        // test waits until it is visible.
        until("capsule placed") { capsule.visibility == View.VISIBLE }
        // Laid out again once the capsule is visible, so that it has a width to aim at.
        layout(c)
        // Pressing 5 px inside the capsule's right edge, followed by a matching up, triggers
        // onExit.
        touch(capsule, MotionEvent.ACTION_DOWN, capsule.width - 5f, 5f)
        touch(capsule, MotionEvent.ACTION_UP, capsule.width - 5f, 5f)
        until("close") { closed }
        c.close()
        assertTrue(c.game == null && (c as ViewGroup).childCount == 0)
    }

    @Test
    fun gameStartedWhileTheHostIsPausedStaysPausedUntilResume() {
        val dir = tmp.newFolder("game").also { File(it, "game.js").writeText("") }
        val ctl = Robolectric.buildActivity(Activity::class.java).setup()
        val c = MiniGameContainer(ctl.get())
        c.onHostEvent = { type, ev -> events += "$type $ev" }
        ctl.get().setContentView(c)
        ctl.pause()
        c.open(dir, MiniAppIdentity("wx1", "Demo"), dataDir = tmp.newFolder("data"))
        layout(c)
        until("launch") { events.any { it.startsWith("launch") } }
        // 25 rounds of a 20 ms looper step plus a 10 ms sleep give about 500 ms of looper time,
        // with no first frame expected.
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
        // no first frame while paused, so the loading cover is still over the game
        assertEquals(2, c.childCount)
        ctl.resume()
        // Resuming lets a first frame through, after which the cover is removed.
        until("first frame") { c.childCount == 1 }
        c.close()
    }

    @Test
    fun plusModeTouchReachesTheWebView() {
        val dir = tmp.newFolder("web").also { File(it, "a.wasm").writeText("") }
        val ctl = Robolectric.buildActivity(Activity::class.java).setup()
        val c = MiniGameContainer(ctl.get()).apply { mode = MiniGameMode.HIGH_PERFORMANCE_PLUS }
        ctl.get().setContentView(c)
        c.open(dir, MiniAppIdentity("wx2", "Web"), dataDir = tmp.newFolder("data"))
        layout(c)
        // In plus mode the game's view is a group that holds a WebView among its children.
        val game = c.game!!.view as ViewGroup
        var touched = false
        val web = (0 until game.childCount).map { game.getChildAt(it) }.first { it is WebView }
        web.right = 400; web.bottom = 800 // under Robolectric, layout gives a WebView no size
        web.setOnTouchListener { _, _ -> touched = true; true }
        // A touch on the game group at (10, 200) must be passed on to the WebView's own listener.
        touch(game, MotionEvent.ACTION_DOWN, 10f, 200f)
        assertTrue(touched)
        c.close()
    }

    @Test
    fun gameJsonOrientationLocksTheActivityUntilTheGameCloses() {
        val root = tmp.newFolder("apps")
        File(root, "wxg").apply { mkdirs(); File(this, "game.json").writeText("""{"name":"G","deviceOrientation":"landscape"}""") }
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Portrait is set first so that both the landscape lock and its undoing can be seen.
        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val app = MiniAppContainer(act).apply { loader = MiniAppLoader.Directory(root); onExit = {} }
        act.setContentView(app)
        app.open(MiniAppRequest("wxg"))
        // landscape in game.json becomes SENSOR_LANDSCAPE on the activity.
        until("landscape") { act.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        // Exiting the game puts back the orientation the activity had before.
        app.game!!.exit()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.requestedOrientation)
    }

    @Test
    fun wasmPackageRunsInTheWebViewMode() = web(MiniGameMode.AUTO)

    @Test
    fun plusModeRunsTheWebViewOverTheReplayRenderer() = web(MiniGameMode.HIGH_PERFORMANCE_PLUS)

    /**
     * Both modes must open a .wasm package as MiniWebGameView and still deliver launch.
     */
    private fun web(mode: MiniGameMode) {
        val dir = tmp.newFolder("web").also { File(it, "a.wasm").writeText("") }
        val ctl = Robolectric.buildActivity(Activity::class.java).setup()
        val c = MiniGameContainer(ctl.get())
        c.mode = mode
        c.onHostEvent = { type, ev -> events += "$type $ev" }
        ctl.get().setContentView(c)
        c.open(dir, MiniAppIdentity("wx2", "Web"), dataDir = tmp.newFolder("data"))
        assertTrue(c.game is MiniWebGameView)
        until("launch") { events.any { it.startsWith("launch") } }
        c.close()
    }
}
