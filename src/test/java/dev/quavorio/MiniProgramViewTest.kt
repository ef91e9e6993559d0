/*
 * Runs a MiniProgramView inside a Robolectric activity and checks two paths. Host calls from the
 * engine are dispatched to entries in hostApis, and their answers come back as hostReply events.
 * The capsule menu's debug item follows debugAllowed, and a close menu event reaches onClose. Each
 * test first writes a one-page app.json, opens it and waits for the first page event; every event
 * the view reports is kept in events for later filtering.
 */
package dev.quavorio

import android.app.Activity
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MiniProgramViewTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = MiniProgramView(act).also { act.setContentView(it) }
    private val events = mutableListOf<JSONObject>()

    /**
     * Polls the condition for up to 5 s, idling the main looper 16 ms and sleeping 5 ms per round.
     * On timeout the message lists all events seen so far.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun openApp() {
        val dir = File(act.filesDir, "app").apply { mkdirs(); File(this, "app.json").writeText("""{"pages":["index"]}""") }
        view.onEvent = { events += it }
        view.open(dir, null)
        // A page event is the sign that the engine loaded the app and is ready for further
        // messages.
        await { events.any { it.optString("type") == "page" } }
    }

    @Test
    fun hostCallsAreRoutedAndAnsweredThroughTheEngine() {
        view.hostApis["ping"] = MiniHostApi { call, reply -> reply.success(JSONObject().put("echo", call.args.optString("x"))) }
        openApp()
        // Id 7 names a registered api and id 8 names one that is absent from hostApis, so the test
        // gets one success reply and one failure reply.
        view.onEvents(listOf("""{"type":"hostCall","id":7,"api":"ping","args":{"x":"hi"}}""",
            """{"type":"hostCall","id":8,"api":"nope"}"""))
        await { events.count { it.optString("type") == "hostReply" } == 2 }
        val replies = events.filter { it.optString("type") == "hostReply" }.associateBy { it.optInt("id") }
        assertTrue(replies.getValue(7).optBoolean("success"))
        // The reply's payload is a JSON string, so it is parsed again to reach the echoed argument
        // "hi".
        assertEquals("hi", replies.getValue(7).let { JSONObject(it.optString("payload")) }.optString("echo"))
        assertFalse(replies.getValue(8).optBoolean("success"))
        // The failure message starts with the api name as called, "nope:".
        assertEquals("nope:fail 宿主没有实现", replies.getValue(8).let { JSONObject(it.optString("payload")) }.optString("errMsg"))
        view.close()
    }

    @Test
    fun capsuleMenuTogglesDebugModeOnlyWhileAllowed() {
        openApp()
        val item = MiniCapsuleMenu.forMiniProgram(act, MiniProgramAbout.fromJson(null), view).item("debug")!!
        assertEquals("打开调试", item.label)
        item.onClick()
        assertTrue(view.debugMode)
        // Revoking permission also switches an active debug mode off, and the menu then drops its
        // debug item.
        view.debugAllowed = false
        assertFalse(view.debugMode)
        assertNull(MiniCapsuleMenu.forMiniProgram(act, MiniProgramAbout.fromJson(null), view).item("debug"))
        var closed = false
        view.onClose = { closed = true }
        // A menuButton event with action close is routed to onClose rather than to a host api.
        view.onEvents(listOf("""{"type":"menuButton","action":"close"}"""))
        assertTrue(closed)
        view.close()
    }
}
