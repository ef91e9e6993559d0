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

    init { handler.post { glOk = gl.init() } }

    inner class Player(val key: String) {
        val mp = MediaPlayer()
        val target = gl.Target { frame() }
        var autoplay = false

        init {
            mp.setSurface(target.surface)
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
                if (MiniEngine.nativeViewFrameRgba(key, w, h, w * 4, buf)) requestFrame()
            }
        }

        fun release() { mp.release(); target.release() }
    }

    /** One video event from the engine. */
    fun onEvent(json: String) {
        val ev = JSONObject(json)
        handler.post {
            if (!glOk) return@post
            val key = ev.optString("key")
            val p = players[key]
            when (ev.optString("op")) {
                "create" -> {
                    players.remove(key)?.release()
                    val n = Player(key)
                    players[key] = n
                    try {
                        n.mp.setDataSource(ev.optString("src"))
                        n.mp.isLooping = ev.optBoolean("loop")
                        if (ev.optBoolean("muted")) n.mp.setVolume(0f, 0f)
                        n.autoplay = ev.optBoolean("autoplay")
                        n.mp.prepareAsync()
                    } catch (e: Exception) { emit(key, "error", JSONObject().put("errMsg", "$e")) }
                }
                "play" -> p?.let { it.mp.start(); emit(key, "play", JSONObject()) }
                "pause" -> p?.let { it.mp.pause(); emit(key, "pause", JSONObject()) }
                "stop" -> p?.let { it.mp.pause(); it.mp.seekTo(0); emit(key, "pause", JSONObject()) }
                "seek" -> p?.mp?.seekTo((ev.optDouble("position", 0.0) * 1000).toInt())
                "destroy" -> players.remove(key)?.release()
            }
        }
    }

    fun pauseAll() {
        handler.post { players.values.forEach { if (it.mp.isPlaying) { it.mp.pause(); emit(it.key, "pause", JSONObject()) } } }
    }

    fun release() {
        handler.post {
            players.values.forEach { it.release() }
            players.clear()
            gl.release()
            thread.quitSafely()
        }
    }
}
