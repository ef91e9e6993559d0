/*
 * Drives same-layer map and web-view components by feeding engine-style JSON messages to
 * NativeComponents.filter, which returns the messages it does not consume. The components' events
 * and host replies are read back from the engine's poll queue. A local socket answers map tile
 * requests with 404 and records their paths, so the map's zoom shows in the requested URLs. Each
 * test owns one engine handle and one server socket, and close releases both.
 */
package dev.quavorio.flutter

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import dev.quavorio.MiniEngine
import dev.quavorio.MiniMapTileSource
import dev.quavorio.MiniMapView
import dev.quavorio.MiniWebViews
import java.io.File
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Same-layer map and web-view components, driven by engine frames through NativeComponents. */
@RunWith(RobolectricTestRunner::class)
class SameLayerComponentsTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val dir = File(act.filesDir, "app").apply { mkdirs() }
    /**
     * Each test gets a fresh engine on a 200×200 surface at scale 1, with the app dir as both of
     * its paths.
     */
    private val handle = MiniEngine.nativeCreateEx(dir.path, dir.path, 200, 200, 1f, "{}")
    private val overlay = FrameLayout(act).also { act.setContentView(it) }
    private val tiles = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the system pick a free port; the tile templates below use that port.
     */
    private val server = ServerSocket(0)

    @After fun close() { server.close(); MiniEngine.nativeDestroy(handle) }

    private fun components(map: Boolean, web: Boolean) =
        NativeComponents(act, { it(handle) }, map, web, emptyList()) { overlay }

    /**
     * Polls until the engine queue returns null, so each call takes all pending events at once.
     */
    private fun events(): List<JSONObject> = generateSequence { MiniEngine.nativePollEvent(handle) }.map { JSONObject(it) }.toList()

    /**
     * Unlike the other waits here, this one does not fail on timeout, so idleUntil(300) { false }
     * just runs the looper for 300 ms.
     */
    private fun idleUntil(ms: Long = 5000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(5) }
    }

    /** Answers every tile request with 404 and records its path. */
    private fun serveTiles() = Thread {
        // runCatching keeps the loop alive when a connection fails. The loop ends once close() has
        // closed the socket.
        while (!server.isClosed) runCatching {
            server.accept().use { s ->
                tiles += s.getInputStream().bufferedReader().readLine().split(' ')[1]
                // The 404 with zero length and Connection: close ends each request at once, so the
                // map never draws a tile.
                s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
    }.apply { isDaemon = true; start() }

    @Test
    fun mapShowsTilesAnswersTapsAndContextCalls() {
        serveTiles()
        // The second template, under /s/, is kept apart so its requests can be told from the
        // first's by path.
        MiniMapView.tileSource = MiniMapTileSource("http://127.0.0.1:${server.localPort}/{z}/{x}/{y}", "http://127.0.0.1:${server.localPort}/s/{z}/{x}/{y}")
        val nc = components(map = true, web = false)
        // Only the map is handled here, because web is off; the video view must pass through
        // untouched.
        val views = """{"type":"sameLayerViews","views":[{"key":"m1","tag":"map","box":[200,200],"width":200,"height":200,
            "attrs":{"longitude":116.4,"latitude":39.9,"scale":10,"markers":[{"id":7,"longitude":116.4,"latitude":39.9,"width":30,"height":30}]}},
            {"key":"v1","tag":"video","box":[10,10]}]}"""
        val passed = nc.filter(listOf(views, """{"type":"hostCall","id":1,"api":"saveFile"}"""))
        // The passed sameLayerViews message is rebuilt with the map removed, keeping only v1.
        assertEquals(listOf("v1"), JSONObject(passed[0]).getJSONArray("views").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("key") } })
        assertEquals("saveFile", JSONObject(passed[1]).getString("api"))
        idleUntil { tiles.isNotEmpty() }
        // Scale 10 from the attributes shows as a /10/ prefix in requested tile paths.
        assertTrue(tiles.toString(), tiles.any { it.startsWith("/10/") })

        // The tap lands 5 px above the view's centre, where marker 7 is drawn. Every map message
        // is consumed, so nothing comes back.
        assertTrue(nc.filter(listOf("""{"type":"nativeViewTap","tag":"map","key":"m1","x":100,"y":95}""",
            """{"type":"hostCall","id":2,"api":"MapContext.getCenterLocation","args":{"contextId":"map@m1"}}""",
            """{"type":"hostCall","id":3,"api":"MapContext.nope","args":{"contextId":"map@m1"}}""",
            """{"type":"hostCall","id":4,"api":"MapContext.getScale","args":{"contextId":"map@zz"}}""")).isEmpty())
        idleUntil(300) { false }
        val got = events()
        val tap = got.first { it.optString("type") == "nativeViewEvent" && it.optString("name") != "updated" }
        assertEquals("markertap", tap.getString("name"))
        assertEquals(7, JSONObject(tap.getString("detail")).getInt("markerId"))
        val replies = got.filter { it.optString("type") == "hostReply" }.associateBy { it.getInt("id") }
        assertTrue(replies.getValue(2).getBoolean("success"))
        assertEquals(116.4, JSONObject(replies.getValue(2).getString("payload")).getDouble("longitude"), 1e-6)
        // The error names only the method after "MapContext.".
        assertEquals("nope:fail 当前宿主不支持", JSONObject(replies.getValue(3).getString("payload")).getString("errMsg"))
        // With one map on the page, an unknown id is taken by that map.
        assertTrue(replies.getValue(4).getBoolean("success"))

        // A fit that starts while a move runs gets its own regionchange pair; a later attribute
        // update without scale keeps the zoom it reached.
        val noScale = views.replace("\"scale\":10,", "")
        // moveToLocation starts an animated move, and includePoints starts a fit while that move
        // runs.
        nc.filter(listOf(noScale, """{"type":"hostCall","id":6,"api":"MapContext.moveToLocation","args":{"contextId":"map@m1","latitude":39.9,"longitude":116.5}}""",
            """{"type":"hostCall","id":7,"api":"MapContext.includePoints","args":{"contextId":"map@m1","points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.95,"longitude":116.5}]}}"""))
        idleUntil(800) { false }
        val region = events().filter { it.optString("name") == "regionchange" }.map { JSONObject(it.getString("detail")) }
        assertEquals(listOf("begin", "end", "begin", "end"), region.map { it.getString("type") })
        // Marker id 7 becomes 8, so the attributes differ, and again there is no scale, just
        // before getScale is asked.
        nc.filter(listOf(noScale.replace("\"id\":7,", "\"id\":8,"), """{"type":"hostCall","id":9,"api":"MapContext.getScale","args":{"contextId":"map@m1"}}"""))
        idleUntil(300) { false }
        val scale = events().single { it.optString("type") == "hostReply" }.getString("payload")
        // The zoom reported equals the scale in the last regionchange, so the update without scale
        // did not reset it.
        assertEquals(region.last().getDouble("scale"), JSONObject(scale).getDouble("scale"), 0.0)

        // An empty views list removes the map. The tap that follows finds nothing, and getScale
        // for map@m1 falls through to the host's unknown-api failure.
        nc.filter(listOf("""{"type":"sameLayerViews","views":[]}""", """{"type":"nativeViewTap","tag":"map","key":"m1","x":100,"y":95}""",
            """{"type":"hostCall","id":5,"api":"MapContext.getScale","args":{"contextId":"map@m1"}}"""))
        idleUntil(300) { false }
        val after = events()
        assertTrue(after.none { it.optString("name") == "markertap" })
        val gone = after.single { it.optString("type") == "hostReply" }
        assertFalse(gone.getBoolean("success"))
        assertEquals("MapContext.getScale:fail 宿主没有实现", JSONObject(gone.getString("payload")).getString("errMsg"))
    }

    @Test
    fun webViewLoadsPagesAndPassesMessagesBothWays() {
        val nc = components(map = false, web = true)
        // Web views are tied to the current page; the route change at the end of this test must
        // remove them.
        nc.filter(listOf("""{"type":"page","route":"pages/index","depth":1}"""))
        // A nativeViews message places a 100×100 web view clipped to its own bounds. Its src is a
        // local path with a query.
        val out = nc.filter(listOf("""{"type":"nativeViews","views":[{"key":"w1","tag":"web-view","x":0,"y":0,"width":100,"height":100,
            "clip":{"x":0,"y":0,"width":100,"height":100},"attrs":{"src":"${dir.path}/page.html?a=1"}}]}"""))
        assertTrue(out.isEmpty())
        // The overlay holds one container per web view, with the WebView as that container's first
        // child.
        val web = (overlay.getChildAt(0) as FrameLayout).getChildAt(0) as WebView
        assertEquals("file://${dir.path}/page.html?a=1", shadowOf(web).lastLoadedUrl)

        val bridge = shadowOf(web).getJavascriptInterface("__miniBridgeNative") as MiniWebViews.Bridge
        // A postMessage from the page becomes a message event whose detail carries the data object
        // as sent.
        bridge.postMessage("""{"id":5,"api":"postMessage","arg":{"data":{"n":1}}}""")
        bridge.postMessage("""{"id":6,"api":"getEnv"}""")
        idleUntil(300) { false }
        val ev = events().single { it.optString("type") == "nativeViewEvent" }
        assertEquals("message", ev.getString("name"))
        assertEquals(1, JSONObject(ev.getString("detail")).getJSONObject("data").getInt("n"))
        // Unsupported bridge apis are answered in the page through __miniBridgeReply, with the
        // request's id and an errMsg.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__miniBridgeReply(6, {\"errMsg\":\"getEnv:fail 不支持\"})"))

        nc.filter(listOf("""{"type":"page","route":"pages/other","depth":1}"""))
        // Going to another route at the same depth removes the web view from the overlay.
        assertEquals(0, overlay.childCount)
    }
}
