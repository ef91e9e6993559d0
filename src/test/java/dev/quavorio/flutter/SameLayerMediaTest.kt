package dev.quavorio.flutter

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.FrameLayout
import dev.quavorio.MiniEngine
import dev.quavorio.MiniMediaActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Camera and live-pusher components through NativeComponents. Under Robolectric EGL14.EGL_NO_DISPLAY is null, so a
 * CameraPipe (GlFrameReader) cannot be built: only the answers reachable without an open camera are tested. */
@RunWith(RobolectricTestRunner::class)
class SameLayerMediaTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val dir = File(act.filesDir, "app").apply { mkdirs() }
    private val handle = MiniEngine.nativeCreateEx(dir.path, dir.path, 200, 200, 1f, "{}")
    private val overlay = FrameLayout(act).also { act.setContentView(it) }
    private val nc = NativeComponents(act, { it(handle) }, false, false, listOf("camera", "live-pusher")) { overlay }

    @After fun close() = MiniEngine.nativeDestroy(handle)

    private fun events(): List<JSONObject> {
        repeat(25) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        return generateSequence { MiniEngine.nativePollEvent(handle) }.map { JSONObject(it) }.toList()
    }

    private fun view(tag: String, attrs: String) = nc.filter(listOf(
        """{"type":"sameLayerViews","views":[{"key":"k","tag":"$tag","box":[100,100],"width":100,"height":100,"attrs":$attrs}]}"""))

    private fun calls(cls: String, vararg m: String) = nc.filter(m.mapIndexed { i, s ->
        """{"type":"hostCall","id":${i + 1},"api":"$cls.${s.substringBefore('|')}","args":{"contextId":"k"${s.substringAfter('|', "").let { if (it.isEmpty()) "" else ",$it" }}}}""" })

    private fun replies(ev: List<JSONObject>) = ev.filter { it.optString("type") == "hostReply" }
        .associate { it.getInt("id") to JSONObject(it.getString("payload")).optString("errMsg", "ok") }

    @Test
    fun cameraDeniedAnswersItsContextCallsWithCheckedErrors() {
        view("camera", "{}")
        repeat(3) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        val media = Robolectric.buildActivity(MiniMediaActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(media).lastRequestedPermission.requestedPermissions.single())
        media.onRequestPermissionsResult(28023, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        calls("CameraContext", "takePhoto", "startRecord", "stopRecord", "nope")
        val ev = events()
        val err = ev.single { it.optString("name") == "error" }
        assertEquals("camera:fail auth deny（用户没有授权 android.permission.CAMERA）", JSONObject(err.getString("detail")).getString("errMsg"))
        assertEquals(mapOf(1 to "takePhoto:fail 相机还没打开", 2 to "startRecord:fail 相机还没打开",
            3 to "stopRecord:fail 没有在录像", 4 to "nope:fail 当前宿主不支持"), replies(ev))
    }

    @Test
    fun livePusherAnswersVolumeAndMusicCallsAndNeedsAUrl() {
        view("live-pusher", """{"enable-camera":false,"muted":true}""")
        calls("LivePusherContext", "start", "setMICVolume|\"volume\":0.5", "playBGM|\"url\":\"file://${dir.path}/no.mp3\"",
            "setBGMVolume|\"volume\":0.3", "pause", "stop", "snapshot")
        val ev = events()
        assertEquals(mapOf(1 to "start:fail 没有推流地址（url）", 2 to "ok", 3 to "ok", 4 to "ok", 5 to "ok", 6 to "ok",
            7 to "snapshot:fail 相机还没打开"), replies(ev))
        // the music file is missing: the player reports it as error 10003
        assertEquals(10003, JSONObject(ev.single { it.optString("name") == "error" }.getString("detail")).getInt("errCode"))
    }
}
