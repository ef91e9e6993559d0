/*
 * Drives GameVideo with a create op, then fires the VideoView's prepared and error listeners by
 * hand. It checks which event names reach the callback and that release removes the view.
 */
package dev.quavorio

import android.app.Activity
import android.media.MediaPlayer
import android.widget.FrameLayout
import android.widget.VideoView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameVideoTest {
    @Test
    fun createAutoplaysOnPrepareAndReportsErrors() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = FrameLayout(act)
        val sent = ArrayList<String>()
        val video = GameVideo(host, "/pkg") { _, json -> sent += JSONObject(json).getString("event") }
        video.handle(JSONObject("""{"op":"create","id":"v1","props":{"src":"/a.mp4","autoplay":true,"controls":false,"width":100}}"""))
        val view = host.getChildAt(0) as VideoView
        // The src path is resolved under the "/pkg" root passed to the constructor.
        assertTrue(shadowOf(view).videoURIString.endsWith("/pkg/a.mp4"))
        val mp = MediaPlayer()
        shadowOf(view).onPreparedListener.onPrepared(mp)
        // With autoplay on, preparing sends play and nothing else.
        assertEquals(listOf("play"), sent)
        shadowOf(view).onErrorListener.onError(mp, 1, -4)
        assertEquals(listOf("play", "error"), sent)
        video.release()
        assertEquals(0, host.childCount)
    }
}
