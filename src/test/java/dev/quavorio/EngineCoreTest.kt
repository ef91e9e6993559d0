/*
 * Runs EngineCore under Robolectric with a Hooks object that records what it gets, and checks
 * start-up, presenting, GPU fallback, pointer input, frame dumps and video events. Each test
 * starts a core through started and then polls with until, because the core reports back through
 * hooks and callbacks rather than returning results. Assertions read the recorded events,
 * surfaces, revealed and presented.
 */
package dev.quavorio

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class EngineCoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val events = ArrayList<String>()
    private var surfaces = 0
    private var revealed = false
    private val presented = AtomicInteger()
    private val hooks = object : EngineCore.Hooks {
        override fun newSurface() { surfaces++ }
        override fun onEvents(events: List<String>) { this@EngineCoreTest.events += events }
        override fun onPresented() { presented.incrementAndGet() }
        override fun reveal() { revealed = true }
    }

    /**
     * Polls ok for up to 5000 ms, moving the main looper on 20 ms and sleeping 10 ms each round.
     * On timeout the failure message lists every event seen so far.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events $events" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(10)
        }
    }

    private fun started(backend: Int): EngineCore {
        val core = EngineCore(RuntimeEnvironment.getApplication(), hooks)
        // Starts as a non-null marker, so until waits for the start callback to report null, which
        // counts as success.
        val err = AtomicReference<String?>("pending")
        core.start(tmp.newFolder("app").path, tmp.newFolder("data").path, null, 32, 24, 2f, "{}", backend,
            EngineCore.DeviceInfo(1L shl 30, false, 35)) { err.set(it) }
        until("start") { err.get() == null }
        return core
    }

    @Test
    fun framePresentsAsBitmapAndEventsComeBack() {
        val core = started(1)
        assertEquals(32, core.pixelW)
        core.attachSurface(Surface(SurfaceTexture(0)))
        // The stand-in has no CPU window, so WINDOW drops to BITMAP in place, without a new surface.
        until("reveal") { revealed && events.any { "\"page\"" in it } }
        assertTrue(presented.get() > 0)
        assertEquals(0, surfaces)
        // A pointer-up at (5, 6) through the engine handle must come back as a tap event.
        core.run { h -> MiniEngine.nativePointerUpAt(h, 5f, 6f, 0.0) }
        until("tap") { events.any { "\"tap\"" in it } }
        val png = File(tmp.root, "frame.png")
        var ok: Boolean? = null
        core.dumpFrame(png) { ok = it }
        until("dump") { ok != null }
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(png.path).getPixel(3, 3))
        core.dispose()
        assertTrue(core.disposed)
    }

    @Test
    fun gpuRefusedFallsBackToCpuOnAFreshSurface() {
        val core = started(2)
        assertTrue(core.isGpu)
        core.attachSurface(Surface(SurfaceTexture(0)))
        // With backend 2 the first surface is refused. The core asks the hooks for a new surface
        // once and drops to CPU without revealing.
        until("new surface") { surfaces == 1 }
        assertFalse(core.isGpu)
        assertFalse(revealed)
        core.attachSurface(Surface(SurfaceTexture(1)))
        until("reveal") { revealed }
        core.dispose()
    }

    @Test
    fun videoEventsPlayAndFramesReachTheEngine() {
        val core = started(1)
        val clip = tmp.newFile("clip.mp4").path
        // Robolectric's player treats the empty file as a 3000 ms clip that prepares with no
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), ShadowMediaPlayer.MediaInfo(3000, 0))
        // The stand-in engine runs no page script: its part, a page's <video> events, is played here
        // by handing them to the route drainEvents takes.
        val route = EngineCore::class.java.getDeclaredMethod("video").apply { isAccessible = true }
        // Sends one video op. Any extra fields in more must start with a comma, because they are
        // spliced in right after the op field.
        fun video(op: String, key: String, more: String = "") =
            core.run { (route.invoke(core) as VideoHost).onEvent("""{"type":"video","key":"$key","op":"$op"$more}""") }
        // Matches by substring: the key and the quoted event name only need to appear somewhere in
        // the same event string.
        fun seen(key: String, name: String) = events.any { "\"key\":\"$key\"" in it && "\"$name\"" in it }
        for (key in listOf("v1", "v2")) {
            video("create", key, ""","src":"$clip","autoplay":true""")
            until("$key plays") { seen(key, "loadedmetadata") && seen(key, "play") && seen(key, "viewFrame") }
        }
        video("pause", "v1")
        // VideoHost turns 2.5 s into a seek to 2500 ms of the 3000 ms clip, so playback reaches
        // the end and ended is emitted.
        video("seek", "v2", ""","position":2.5""")
        until("pause") { seen("v1", "pause") }
        until("v2 ended") { seen("v2", "ended") }
        video("stop", "v1")
        video("destroy", "v1")
        video("create", "v3", ""","src":"${tmp.root}/none.mp4"""")
        until("error") { seen("v3", "error") }
        core.dispose()
    }
}
