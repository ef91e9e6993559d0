/*
 * Checks MapGeo's tile-pixel projection and its WGS-to-GCJ offset with fixed coordinates. It then
 * builds a 200×200 same-layer map through NativeComponents on a real engine handle and sends three
 * taps. The resulting events are read back from the engine queue to see which layer claimed each
 * tap.
 */
package dev.quavorio.flutter

import android.app.Activity
import android.widget.FrameLayout
import dev.quavorio.MapGeo
import dev.quavorio.MiniEngine
import dev.quavorio.MiniMapTileSource
import dev.quavorio.MiniMapView
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** MapGeo's projection and the map's tap rules (controls over lines over the plain map). */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    @Test
    fun projectionRoundTripsAndOffsetsOnlyInsideChina() {
        // At zoom 1 the world is 512 px wide, so longitude 0 sits at its middle, 256.
        assertEquals(256.0, MapGeo.x(0.0, 1.0), 1e-9)
        // At zoom 0 the world is 256 px high, and latitude 0 maps to 128.
        assertEquals(128.0, MapGeo.y(0.0, 0.0), 1e-9)
        assertEquals(116.4, MapGeo.lng(MapGeo.x(116.4, 12.0), 12.0), 1e-9)
        assertEquals(39.9, MapGeo.lat(MapGeo.y(39.9, 12.0), 12.0), 1e-9)
        // A point in Paris comes back with exactly the same latitude.
        assertEquals(48.85, MapGeo.wgsToGcj(48.85, 2.35).lat, 0.0)
        val bj = MapGeo.wgsToGcj(39.9, 116.4)
        // A point in Beijing moves by about 0.0013° in latitude and 0.0062° in longitude, within
        // 5e-4.
        assertEquals(0.0013, bj.lat - 39.9, 5e-4)
        assertEquals(0.0062, bj.lng - 116.4, 5e-4)
    }

    @Test
    fun tapsHitControlsThenPolylinesThenTheMap() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dir = File(act.filesDir, "app").apply { mkdirs() }
        val handle = MiniEngine.nativeCreateEx(dir.path, dir.path, 200, 200, 1f, "{}")
        val overlay = FrameLayout(act).also { act.setContentView(it) }
        // No server runs in this test, so tile requests have nothing to fetch.
        MiniMapView.tileSource = MiniMapTileSource("http://127.0.0.1:9/{z}/{x}/{y}", "http://127.0.0.1:9/{z}/{x}/{y}")
        val nc = NativeComponents(act, { it(handle) }, true, false, emptyList()) { overlay }
        // The map is centred at longitude 10 on the equator. Its polyline runs from longitude 9 to
        // 11 across the middle row, and control 3 covers x 0–40, y 90–110.
        nc.filter(listOf("""{"type":"sameLayerViews","views":[{"key":"m","tag":"map","box":[200,200],"width":200,"height":200,
            "attrs":{"longitude":10,"latitude":0,"scale":10,
            "polyline":[{"points":[{"longitude":9,"latitude":0},{"longitude":11,"latitude":0}],"width":4}],
            "controls":[{"id":3,"clickable":true,"position":{"left":0,"top":90,"width":40,"height":20}}]}}]}"""))
        repeat(10) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(5) }
        // Drops events from setup so that only the taps' events are read below.
        generateSequence { MiniEngine.nativePollEvent(handle) }.toList()
        // Sends taps at (20,100) inside the control, (150,100) on the polyline, and (100,170) on
        // open map below the line.
        nc.filter(listOf(20, 150, 100).map { x -> """{"type":"nativeViewTap","tag":"map","key":"m","x":$x,"y":${if (x == 100) 170 else 100}}""" })
        repeat(10) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        val taps = generateSequence { MiniEngine.nativePollEvent(handle) }.map { JSONObject(it) }
            .filter { it.optString("type") == "nativeViewEvent" && it.optString("name") != "updated" }.toList()
        assertEquals(listOf("controltap", "polylinetap", "tap"), taps.map { it.getString("name") })
        assertEquals(3, JSONObject(taps[0].getString("detail")).getInt("controlId"))
        assertEquals(0.0, JSONObject(taps[1].getString("detail")).getDouble("latitude"), 1e-6)
        // The plain tap's longitude is 10 because x 100 is the centre column.
        assertEquals(10.0, JSONObject(taps[2].getString("detail")).getDouble("longitude"), 1e-6)
        MiniEngine.nativeDestroy(handle)
    }
}
