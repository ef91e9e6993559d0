/*
 * Exercises MiniAppContainer with packages written to a temp directory and served through
 * MiniAppLoader.Directory. It covers opening an app, navigating to a second app and back, exiting
 * through the capsule, package errors shown on the cover, handing a game package to onGame, and
 * the need for a loader. Each view the container creates reports through onEvent, and waits poll
 * with until because opening happens asynchronously.
 */
package dev.quavorio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniAppContainerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val c = MiniAppContainer(act).also { act.setContentView(it) }
    private val events = ArrayList<JSONObject>()

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events $events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
        }
    }

    /**
     * An app is a directory named by its id that holds app.json.
     */
    private fun app(root: File, id: String, json: String) = File(root, id).apply { mkdirs(); File(this, "app.json").writeText(json) }

    /**
     * Collects the text of every TextView in the tree, depth first, to find what the cover shows.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Takes the newest reply with that id, since the events list only grows.
     */
    private fun reply(id: Int) = events.lastOrNull { it.optString("type") == "hostReply" && it.optInt("id") == id }

    @Test
    fun opensNavigatesToAnotherAppParksAndComesBack() {
        val root = tmp.newFolder("apps")
        app(root, "wxa", """{"name":"A","pages":["pages/index"]}""")
        app(root, "wxb", """{"name":"B","pages":["pages/index"]}""")
        c.loader = MiniAppLoader.Directory(root)
        c.confirmNavigate = false
        // The hook is set on each created view, so events from both wxa's and wxb's views land in
        // the same list.
        c.onCreateView = { v -> v.onEvent = { events += it } }
        val opened = ArrayList<String>()
        c.onOpened = { e, resumed -> opened += "${e.appId} $resumed" }
        var exited = false
        c.onExit = { exited = true }
        c.open(MiniAppRequest("wxa"))
        until("first page") { c.currentRoute != null }
        val first = c.view
        // nothing to go back to yet
        first.onEvents(listOf("""{"type":"hostCall","id":1,"api":"navigateBackMiniProgram"}"""))
        until("back reply") { reply(1) != null }
        assertFalse(reply(1)!!.optBoolean("success"))
        first.onEvents(listOf("""{"type":"hostCall","id":2,"api":"navigateToMiniProgram","args":{"appId":"wxb","path":"pages/index"}}"""))
        until("wxb open") { c.current?.appId == "wxb" && c.currentRoute != null }
        // wxa is parked, not closed: its view is hidden, and the same view object comes back after
        // goBack.
        assertEquals(1, c.backDepth)
        assertEquals(View.GONE, first.visibility)
        assertTrue(c.goBack())
        assertSame(first, c.view)
        assertEquals(0, c.backDepth)
        // Only the return to the parked wxa reports resumed as true.
        assertEquals(listOf("wxa false", "wxb false", "wxa true"), opened)
        // the capsule's close leaves the container
        c.view.onEvents(listOf("""{"type":"menuButton","action":"close"}"""))
        assertTrue(exited)
        c.view.close()
    }

    @Test
    fun packageErrorsShowOnTheCover() {
        val root = tmp.newFolder("apps")
        app(root, "bad", "{not json")
        app(root, "nopages", """{"pages":[]}""")
        c.loader = MiniAppLoader.Directory(root)
        // The cases are an unknown id, invalid JSON and an empty pages list. Each must show its
        // own error text while current stays null.
        for ((id, msg) in listOf("missing" to "打不开：没有这个小程序：missing", "bad" to "打不开：app.json 不是合法的 JSON",
                "nopages" to "打不开：app.json 没有 pages")) {
            c.open(MiniAppRequest(id))
            until(msg) { msg in texts(c) }
            assertEquals(null, c.current)
        }
    }

    @Test
    fun aGameGoesToOnGameAndTheCoverLifts() {
        val root = tmp.newFolder("apps")
        File(root, "wxg").apply { mkdirs(); File(this, "game.json").writeText("""{"name":"G"}""") }
        c.loader = MiniAppLoader.Directory(root)
        val games = ArrayList<String>()
        c.onGame = { p, r -> games += "${p.identity.name} ${r.appId}" }
        c.open(MiniAppRequest("wxg"))
        until("onGame") { games.isNotEmpty() }
        assertEquals(listOf("G wxg"), games)
        // Once the game is handed over the cover is gone, leaving the view as the only child.
        assertEquals(listOf(c.view), (0 until c.childCount).map { c.getChildAt(it) })
    }

    @Test
    fun openWithoutLoaderThrows() {
        assertThrows(IllegalStateException::class.java) { c.open(MiniAppRequest("wxa")) }
    }
}
