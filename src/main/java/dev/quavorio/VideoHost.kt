/*
 * Plays the engine's <video> components. Video events from the engine ({"type":"video", "key",
 * "op": create / play / pause / stop / seek / destroy, "src", "loop", "muted", "position"}) drive
 * one MediaPlayer per key; decoded frames go through a GlFrameReader target on the host's own
 * thread and are handed to the engine as RGBA with nativeViewFrameRgba, after which requestFrame
 * asks the engine to draw. Player events go back through emit(key, name, detail).
 */
package dev.quavorio

import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import java.nio.ByteBuffer
import org.json.JSONObject

class VideoHost(
    private val emit: (String, String, JSONObject) -> Unit,
    private val requestFrame: () -> Unit,
) {
    private val thread = HandlerThread("mini-video").apply { start() }
    private val handler = Handler(thread.looper)
    private val gl = GlFrameReader(handler)
    private var glOk = false
    private val players = HashMap<String, Player>()

    init { handler.post { initTask(this) } }

    /** Nested (not inner) so that the Java listeners can reach its static steps; host is the owner. */
    class Player(private val host: VideoHost, val key: String) {
        val mp = MediaPlayer()
        val target = host.gl.Target { frame() }
        var autoplay = false

        init {
            val emit = host.emit
            mp.setSurface(target.surface)
            mp.setOnInfoListener(VideoPlayerInfoListener(this, host))
            mp.setOnPreparedListener { emit(key, "loadedmetadata", JSONObject()
                .put("duration", it.duration / 1000.0).put("width", it.videoWidth).put("height", it.videoHeight))
                if (autoplay) { it.start(); emit(key, "play", JSONObject()) }
            }
            mp.setOnCompletionListener { emit(key, "ended", JSONObject()) }
            mp.setOnErrorListener { _, what, extra -> emit(key, "error", JSONObject().put("errMsg", "video error $what/$extra")); true }
        }

        private fun frame() {
            val w = mp.videoWidth; val h = mp.videoHeight
            try { target.update() } catch (e: Exception) { return }
            if (w <= 0 || h <= 0) return
            target.readLatest(w, h, GlFrameReader.cropMatrix(1f, 1f, 0f, 0f, false)) { buf ->
                if (MiniEngine.nativeViewFrameRgba(key, w, h, w * 4, buf)) host.requestFrame()
            }
        }

        fun release() { mp.release(); target.release() }

        companion object {
            /** target's frame-available block: read the latest frame and deliver it. */
            @JvmStatic fun runDelivery(p: Player): Any = p.frame()

            /** frame's readLatest block (BufferDispatchCallback): the RGBA frame goes to the engine. */
            @JvmStatic fun deliverFrame(p: Player, w: Int, h: Int, buf: ByteBuffer): Any =
                if (MiniEngine.nativeViewFrameRgba(p.key, w, h, w * 4, buf)) p.host.requestFrame() else Unit

            /** Buffering start / end reach the page as waiting / play (VideoPlayerInfoListener). */
            @JvmStatic fun onInfo(host: VideoHost, p: Player, mp: MediaPlayer, what: Int, extra: Int): Boolean {
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> host.emit(p.key, "waiting", JSONObject())
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> host.emit(p.key, "play", JSONObject())
                }
                return false
            }
        }
    }

    /** One video event from the engine. */
    fun onEvent(json: String) {
        val ev = JSONObject(json)
        handler.post(MultiActionRunnable(ev.optString("op"), this, ev, 16))
    }

    fun pauseAll() {
        handler.post { pauseAllTask(this) }
    }

    fun release() {
        handler.post { releaseTask(this) }
    }

    companion object {
        /** onEvent's handler-thread step for one video op (MultiActionRunnable kind 16). */
        @JvmStatic fun onEventTask(op: String, v: VideoHost, ev: JSONObject) {
            if (!v.glOk) return
            val key = ev.optString("key")
            val p = v.players[key]
            when (op) {
                "create" -> {
                    v.players.remove(key)?.release()
                    val n = Player(v, key)
                    v.players[key] = n
                    try {
                        n.mp.setDataSource(ev.optString("src"))
                        n.mp.isLooping = ev.optBoolean("loop")
                        if (ev.optBoolean("muted")) n.mp.setVolume(0f, 0f)
                        n.autoplay = ev.optBoolean("autoplay")
                        n.mp.prepareAsync()
                    } catch (e: Exception) { v.emit(key, "error", JSONObject().put("errMsg", "$e")) }
                }
                "play" -> p?.let { it.mp.start(); v.emit(key, "play", JSONObject()) }
                "pause" -> p?.let { it.mp.pause(); v.emit(key, "pause", JSONObject()) }
                "stop" -> p?.let { it.mp.pause(); it.mp.seekTo(0); v.emit(key, "pause", JSONObject()) }
                "seek" -> p?.mp?.seekTo((ev.optDouble("position", 0.0) * 1000).toInt())
                "destroy" -> v.players.remove(key)?.release()
            }
        }

        // The blocks above as steps for VideoHostActionRunnable, run on the host's thread.
        @JvmStatic fun initTask(v: VideoHost) { v.glOk = v.gl.init() }

        @JvmStatic fun releaseTask(v: VideoHost) {
            v.players.values.forEach { it.release() }
            v.players.clear()
            v.gl.release()
            v.thread.quitSafely()
        }

        @JvmStatic fun pauseAllTask(v: VideoHost) {
            v.players.values.forEach { if (it.mp.isPlaying) { it.mp.pause(); v.emit(it.key, "pause", JSONObject()) } }
        }
    }
}
