/*
 * Exercises camera and live-pusher components through NativeComponents on one engine handle. view
 * sends a single same-layer view keyed k, and calls sends context host calls bound to that key.
 * replies, payload and named pick answers and component events out of the drained queue. await
 * pumps the engine and gathers events until a condition holds, while events only idles and drains.
 * devices registers two cameras, grants permissions and makes the mic and AAC encoder carry known
 * sample levels, so the pusher test can read the level in each pushed audio packet.
 */
package dev.quavorio.flutter

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.widget.FrameLayout
import dev.quavorio.MiniEngine
import dev.quavorio.MiniMediaActivity
import dev.quavorio.Amf
import dev.quavorio.RtmpListener
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Camera and live-pusher components through NativeComponents, on a host with a back and a front camera (the
 * stand-ins in stubs/shadows give their frames and the video encoder's samples). */
@RunWith(RobolectricTestRunner::class)
class SameLayerMediaTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val dir = File(act.filesDir, "app").apply { mkdirs() }
    private val handle = MiniEngine.nativeCreateEx(dir.path, dir.path, 200, 200, 1f, "{}")
    private val overlay = FrameLayout(act).also { act.setContentView(it) }
    /**
     * Only the camera and live-pusher tags are enabled as components; map and web are off.
     */
    private val nc = NativeComponents(act, { it(handle) }, false, false, listOf("camera", "live-pusher")) { overlay }

    @After fun close() = MiniEngine.nativeDestroy(handle)

    private fun events(): List<JSONObject> {
        // Idles 25 rounds of 20 ms of looper time plus a 10 ms sleep, giving background work at
        // least 250 ms before the queue is drained.
        repeat(25) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        return generateSequence { MiniEngine.nativePollEvent(handle) }.map { JSONObject(it) }.toList()
    }

    private fun view(tag: String, attrs: String) = nc.filter(listOf(
        """{"type":"sameLayerViews","views":[{"key":"k","tag":"$tag","box":[100,100],"width":100,"height":100,"attrs":$attrs}]}"""))

    /**
     * Builds one hostCall per entry with ids from 1, bound to context k. For example,
     * "setZoom|\"zoom\":3" at index 1 becomes id 2, api CameraContext.setZoom, args
     * {"contextId":"k","zoom":3}; an entry with no '|' sends only contextId.
     */
    private fun calls(cls: String, vararg m: String) = nc.filter(m.mapIndexed { i, s ->
        """{"type":"hostCall","id":${i + 1},"api":"$cls.${s.substringBefore('|')}","args":{"contextId":"k"${s.substringAfter('|', "").let { if (it.isEmpty()) "" else ",$it" }}}}""" })

    /**
     * Maps each reply id to its errMsg, or to "ok" when the payload has none.
     */
    private fun replies(ev: List<JSONObject>) = ev.filter { it.optString("type") == "hostReply" }
        .associate { it.getInt("id") to JSONObject(it.getString("payload")).optString("errMsg", "ok") }

    private fun payload(ev: List<JSONObject>, id: Int) =
        JSONObject(ev.single { it.optString("type") == "hostReply" && it.getInt("id") == id }.getString("payload"))

    private fun named(ev: List<JSONObject>, name: String) = ev.filter { it.optString("name") == name }.map { JSONObject(it.getString("detail")) }

    /** The engine's events (its pump reports the view frames drawn) until ok holds for them all. */
    private fun await(ok: (List<JSONObject>) -> Boolean): List<JSONObject> {
        val seen = ArrayList<JSONObject>()
        val end = System.currentTimeMillis() + 10_000
        while (!ok(seen)) {
            check(System.currentTimeMillis() < end) { "timed out; events $seen" }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(10)
            // The pump is driven here by hand, so viewFrame events appear only in this wait.
            MiniEngine.nativePumpEx(handle, 0)
            seen += generateSequence { MiniEngine.nativePollEvent(handle) }.map { JSONObject(it) }
        }
        return seen
    }

    /** The host's devices: a back and a front camera, both permissions granted, a mic that hears level. */
    private fun devices(level: Short) {
        val cameras = shadowOf(act.getSystemService(CameraManager::class.java))
        // Both cameras report sensor orientation 90, a 4× digital zoom limit and a single 640×480
        // output size.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadowOf(c).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
            cameras.addCamera(id, c)
        }
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { rec -> object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Sleeps as long as n samples take to play, pacing reads at real time: 1024
                // samples at 16 kHz take 64 ms. Every sample holds the given level.
                Thread.sleep(n * 1000L / rec.sampleRate); a.fill(level, off, off + n); return n
            }
        } }
        // this host's AAC encoder passes its 16-bit input through, in buffers that take 1024 samples
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
    }

    @Test
    fun cameraPreviewsTakesAPhotoRecordsAClipZoomsAndSwitches() {
        devices(1000)
        view("camera", "{}")
        // maxZoom 4.0 in initdone comes from the zoom limit set in devices.
        assertEquals(4.0, named(await { ev -> named(ev, "initdone").isNotEmpty() && ev.any { it.optString("type") == "viewFrame" } },
            "initdone").single().getDouble("maxZoom"), 0.0)
        calls("CameraContext", "takePhoto|\"quality\":\"low\"", "setZoom|\"zoom\":3", "startRecord")
        var ev = await { replies(it).size == 3 }
        val photo = BitmapFactory.decodeFile(payload(ev, 1).getString("tempImagePath").removePrefix("file://"))
        // The 640×480 output with sensor orientation 90 comes back as a portrait 480×640 photo.
        assertEquals(480 to 640, photo.width to photo.height)
        assertEquals(3.0, payload(ev, 2).getDouble("zoom"), 0.0)
        // startRecord answers ok; the clip is read only after stopRecord below.
        assertEquals("ok", replies(ev)[3])
        events()   // recording for a while
        calls("CameraContext", "stopRecord")
        // stopRecord is sent with id 1 again, so payload(ev, 1) now means its reply.
        ev = await { replies(it).size == 1 }
        val clip = File(payload(ev, 1).getString("tempVideoPath").removePrefix("file://")).readBytes()
        // the key frame's NAL unit stands in the video track
        assertTrue(clip.toList().windowed(5).any { it == listOf<Byte>(0, 0, 0, 1, 0x65) })
        assertTrue(File(payload(ev, 1).getString("tempThumbPath").removePrefix("file://")).length() > 0)
        view("camera", """{"device-position":"front"}""")
        await { named(it, "initdone").isNotEmpty() }
        // back and front again while the camera's thread is held, so before the back camera opened:
        // only the camera in use stays open
        val hold = CountDownLatch(1)
        // Blocks the newest mini-camera thread, so the two switches below queue up behind the held
        // task.
        Handler((Thread.getAllStackTraces().keys.filter { it.name == "mini-camera" }.maxBy { it.id } as HandlerThread).looper)
            .post { hold.await() }
        view("camera", "{}")
        view("camera", """{"device-position":"front"}""")
        hold.countDown()
        await { named(it, "initdone").isNotEmpty() }
        val cameras = ReflectionHelpers.getStaticField<Set<Any>>(ShadowCameraManager::class.java, "createdCameras")
        // Of every camera ever opened, exactly one is still open.
        assertEquals(1, cameras.count { !ReflectionHelpers.getField<Boolean>(Shadow.extract(it), "closed") })
    }

    @Test
    fun cameraDeniedAnswersItsContextCallsWithCheckedErrors() {
        view("camera", "{}")
        repeat(3) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        // The camera view launches MiniMediaActivity to ask for permission; the test builds that
        // activity from the started intent.
        val media = Robolectric.buildActivity(MiniMediaActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(media).lastRequestedPermission.requestedPermissions.single())
        // Denying CAMERA here makes the component report an error event and refuse the calls
        // below.
        media.onRequestPermissionsResult(28023, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        calls("CameraContext", "takePhoto", "startRecord", "stopRecord", "nope")
        val ev = events()
        val err = ev.single { it.optString("name") == "error" }
        assertEquals("camera:fail auth deny（用户没有授权 android.permission.CAMERA）", JSONObject(err.getString("detail")).getString("errMsg"))
        // Without an open camera, takePhoto and startRecord fail, stopRecord fails because no
        // recording runs, and an unknown method gets the host-unsupported message.
        assertEquals(mapOf(1 to "takePhoto:fail 相机还没打开", 2 to "startRecord:fail 相机还没打开",
            3 to "stopRecord:fail 没有在录像", 4 to "nope:fail 当前宿主不支持"), replies(ev))
    }

    @Test
    fun livePusherPushesCameraAndMicToALoopbackListener() {
        devices(1000)
        val music = File(dir, "music.aac").apply { writeBytes(ByteArray(4)) }
        // 128000 bytes of 16-bit mono at 16 kHz is 64000 samples, or 4 s; each byte pair 0xB8,
        // 0x0B reads little-endian as 3000.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1),
            ByteArray(128_000) { if (it % 2 == 0) 0xB8.toByte() else 0x0B })   // 4 s of 16-bit 3000s
        // this host's AAC decoder passes its input through at the pace it plays (16-bit mono at 16 kHz)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(512, 512) { i, o ->
            Thread.sleep(i.remaining() / 32L); o.put(i) })
        RtmpListener().use { rtmp ->
            fun media(type: Int) = rtmp.messages.filter { it.first == type }.map { it.second }
            /** The newest mic sample pushed, once count more audio packets came. */
            fun level(count: Int = 5): Int {
                // Counts from the current number of audio packets, so only packets pushed after
                // this call count.
                val from = media(8).size
                await { media(8).size >= from + count }
                // Bytes 2 and 3 follow the audio tag header and hold the first sample,
                // little-endian; 1000 arrives as 0xE8, 0x03.
                return media(8).last().let { (it[2].toInt() and 0xFF) or (it[3].toInt() shl 8) }
            }
            val attrs = """"url":"rtmp://127.0.0.1:${rtmp.port}/live/key","audio-quality":"low""""
            view("live-pusher", "{$attrs}")
            calls("LivePusherContext", "start")
            // All six state codes must appear, in any order, before the start reply is checked.
            val codes = listOf(1003, 1007, 1008, 2027, 1001, 1002)
            val ev = await { ev -> named(ev, "statechange").map { it.getInt("code") }.containsAll(codes) && replies(ev).isNotEmpty() }
            assertEquals(mapOf(1 to "ok"), replies(ev))
            await { media(9).size >= 3 }
            // The single data message is the stream's onMetaData.
            assertEquals("onMetaData", Amf.readAll(media(18).single())[1])
            assertEquals(0x17, media(9).first()[0].toInt())        // from a key frame on
            assertEquals(1000, level())
            view("live-pusher", "{$attrs,\"muted\":true}")
            // Muting zeroes the pushed samples instead of stopping audio packets.
            assertEquals(0, level())
            calls("LivePusherContext", "playBGM|\"url\":\"file://${music.path}\"")
            // With background music playing, pushed samples carry the music's 3000 in place of the
            // mic's 1000.
            assertEquals(3000, level())
            view("live-pusher", "{$attrs}")
            calls("LivePusherContext", "stopBGM", "setMICVolume|\"volume\":0.5")
            // Without music, a mic volume of 0.5 scales the mic's 1000 to 500.
            assertEquals(500, level())
            calls("LivePusherContext", "pause")
            await { replies(it).isNotEmpty() }
            val paused = media(9).size
            // While paused, audio packets still arrive, but with silent samples.
            assertEquals(0, level())
            assertTrue(media(9).size <= paused + 2)   // at most what was already on its way
            view("live-pusher", "{$attrs,\"device-position\":\"back\"}")   // switching while paused feeds neither
            events()
            assertEquals(0, level())
            assertTrue(media(9).size <= paused + 2)
            calls("LivePusherContext", "resume")
            // After resume, video has to grow past the count reached while paused.
            await { media(9).size > paused + 3 }
            calls("LivePusherContext", "stop")
            await { replies(it).isNotEmpty() }
            rtmp.join(5000)
            // Stopping ends the RTMP session with FCUnpublish and deleteStream as its last two
            // commands.
            assertEquals(listOf("FCUnpublish", "deleteStream"), rtmp.commands.map { it[0] }.takeLast(2))
        }
    }

    @Test
    fun livePusherAnswersVolumeAndMusicCallsAndNeedsAUrl() {
        // With the camera disabled and the pusher muted, no devices are set up and the URL
        // attribute is missing.
        view("live-pusher", """{"enable-camera":false,"muted":true}""")
        calls("LivePusherContext", "start", "setMICVolume|\"volume\":0.5", "playBGM|\"url\":\"file://${dir.path}/no.mp3\"",
            "setBGMVolume|\"volume\":0.3", "pause", "stop", "snapshot")
        val ev = events()
        // Only start, which needs a URL, and snapshot, which needs the camera, fail; the volume,
        // music, pause and stop calls answer ok anyway.
        assertEquals(mapOf(1 to "start:fail 没有推流地址（url）", 2 to "ok", 3 to "ok", 4 to "ok", 5 to "ok", 6 to "ok",
            7 to "snapshot:fail 相机还没打开"), replies(ev))
        // the music file is missing: the player reports it as error 10003
        assertEquals(10003, JSONObject(ev.single { it.optString("name") == "error" }.getString("detail")).getInt("errCode"))
    }
}
