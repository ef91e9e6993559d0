/*
 * Overlays VideoView players on a host layout, one per string id, driven by JSON commands passed
 * to handle and reporting back through emit. create wires the listeners, apply maps props onto
 * layout, controls and source, and applyPlayer pushes loop, mute and rate onto the MediaPlayer
 * once onPrepared supplies it. Listeners compare the item against the map and the player against
 * the current one, so callbacks from a replaced item or an older source are ignored. The 250 ms
 * tick runs on the main-thread Handler.
 */
package dev.quavorio

import android.graphics.Color
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import java.io.File
import java.util.HashMap
import kotlin.math.abs
import org.json.JSONObject

/**
 * 视频组件：在宿主 FrameLayout 上叠加 VideoView，处理
 * create/update/play/pause/stop/seek/全屏/destroy 指令。
 *
 *   - src：http(s)/file 直接使用，其余路径相对 dir 解析。
 *   - 事件经 emit("contextEvent", {context:'Video', contextId:id, event, data}) 回发；
 *     事件名 play/pause/waiting/progress/timeUpdate/ended/error。
 *   - 控件用 Android 原生 MediaController。
 */
class GameVideo(
    private val host: FrameLayout,   // 承载视频 View 的宿主
    private val dir: String,         // 相对路径 src 的根目录
    private val emit: (String, String) -> Unit,  // 事件回发 (类型, JSON)
) {
    private val density = host.resources.displayMetrics.density
    private val main = Handler(Looper.getMainLooper())

    /**
     * Per-id state. player is non-null only between onPrepared and the next source change, error
     * or destroy; want and autoPending decide whether onPrepared starts the tick or playback.
     */
    inner class Item(val id: String) {
        val view: VideoView = VideoView(host.context)
        var controller: MediaController? = null
        var props = JSONObject()
        var src = ""
        var player: MediaPlayer? = null   // onPrepared 时获得
        var autoPending = false           // create/update 时置位，onPrepared 时消费
        var want = false                  // 播放意图
        var full = false                  // 全屏态
        var rate = 1f                     // 上次设定的播放速率，同值时跳过 setPlaybackParams
        // 播放期间每 250ms 回发一次 timeUpdate
        val tick = object : Runnable {
            override fun run() {
                // Stops for good once playback is no longer wanted, the item was replaced or
                // destroyed, or the player is not prepared.
                if (!want || videos[id] != this@Item || player == null) return
                if (view.isPlaying) {
                    send(id, "timeUpdate", JSONObject()
                        .put("position", view.currentPosition / 1000.0)
                        .put("duration", view.duration / 1000.0))
                }
                if (want) main.postDelayed(this, 250)
            }
        }
        // Clearing autoPending as well keeps a later onPrepared from starting playback.
        fun stopTick() { want = false; autoPending = false; main.removeCallbacks(tick) }
    }
    private val videos = HashMap<String, Item>()

    fun handle(o: JSONObject) {
        val id = o.optString("id")
        when (val op = o.optString("op")) {
            "create" -> create(id, o.optJSONObject("props") ?: JSONObject())
            "update" -> videos[id]?.let { apply(it, o.optJSONObject("props") ?: JSONObject()) }
            "play" -> videos[id]?.let { play(it) }
            "stop", "pause" -> videos[id]?.let {
                it.stopTick(); it.view.pause()
                // Stop is a pause plus rewind to zero; both report pause.
                if (op == "stop") it.view.seekTo(0)
                send(id, "pause")
            }
            "seek" -> videos[id]?.view?.seekTo((o.optDouble("time", 0.0) * 1000).toInt())
            "requestFullScreen" -> videos[id]?.let { it.full = true; layout(it) }
            "exitFullScreen" -> videos[id]?.let { it.full = false; layout(it) }
            "destroy" -> videos[id]?.let { destroy(it) }
        }
    }

    /** 销毁全部视频：停 tick、移除 View。 */
    fun release() {
        // Copies the values first because destroy removes entries from the map being walked.
        for (it in videos.values.toList()) destroy(it)
    }

    private fun create(id: String, props: JSONObject) {
        videos[id]?.let { destroy(it) }   // 同 id 重建前先销毁旧实例
        val it = Item(id); videos[id] = it
        it.view.setZOrderMediaOverlay(true)  // 视频 surface 置于媒体叠加层
        it.view.setBackgroundColor(Color.TRANSPARENT)
        it.view.setOnPreparedListener { mp ->
            if (videos[id] !== it || it.src.isEmpty()) return@setOnPreparedListener
            it.player = mp
            it.rate = 1f   // 新的 MediaPlayer 以 1 倍速开始
            applyPlayer(it)
            val start = it.props.optDouble("initialTime", 0.0)
            // initialTime is in seconds; 0 or less keeps the start position.
            if (start > 0) it.view.seekTo((start * 1000).toInt())
            mp.setOnInfoListener { player, what, extra -> onPlayerInfo(it, mp, this, id, player, what, extra) }
            mp.setOnBufferingUpdateListener { player, percent -> onPlayerBufferingUpdate(it, mp, this, id, player, percent) }
            // If play came before preparation, its tick was not posted because player was null, so
            // it starts here; otherwise a pending autoplay plays now.
            if (it.want) {
                main.removeCallbacks(it.tick); main.post(it.tick)
            } else if (it.autoPending) {
                play(it)
            }
        }
        it.view.setOnCompletionListener { mp ->
            if (it.player === mp && !it.props.optBoolean("loop")) {
                it.stopTick()
                send(id, "ended")
            }
        }
        it.view.setOnErrorListener { mp, what, extra -> onPlayerError(this, id, it, mp, what, extra) }
        host.addView(it.view)
        apply(it, props)
    }

    companion object {
        // The player listeners of create, for GameVideoInfoListener, GameVideoBufferingListener
        // and VideoErrorListener; mp is the item's player when the listener was set.

        @JvmStatic fun onPlayerInfo(it: Item, mp: MediaPlayer, video: GameVideo, id: String, player: MediaPlayer, what: Int, extra: Int): Boolean {
            if (it.player !== mp || !it.want) return false
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> video.send(id, "waiting")
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> video.send(id, "play")
            }
            return false
        }

        @JvmStatic fun onPlayerBufferingUpdate(it: Item, mp: MediaPlayer, video: GameVideo, id: String, player: MediaPlayer, percent: Int) {
            if (it.player === mp) video.send(id, "progress", JSONObject().put("buffered", percent))
        }

        @JvmStatic fun onPlayerError(video: GameVideo, id: String, it: Item, mp: MediaPlayer, what: Int, extra: Int): Boolean {
            if (video.videos[id] !== it || (it.player != null && it.player !== mp)) return true
            it.stopTick(); it.player = null
            video.send(id, "error", JSONObject().put("errMsg", "video error $what/$extra"))
            return true
        }
    }

    private fun destroy(it: Item) {
        // Removing the map entry first makes pending listener and tick checks on videos[id] fail
        // for this item.
        videos.remove(it.id)
        it.stopTick()
        it.player = null
        it.view.setMediaController(null)
        it.view.stopPlayback()
        host.removeView(it.view)
    }

    /**
     * Props are replaced wholesale, so keys left out of an update fall back to defaults, such as
     * controls on and a 300 by 150 size.
     */
    private fun apply(it: Item, props: JSONObject) {
        val old = it.props
        it.props = props
        layout(it)
        val wantControls = props.optBoolean("controls", true)
        // The controller is created or dropped only when the controls flag flips, not on every
        // update.
        if (wantControls != (it.controller != null)) {
            it.controller = if (wantControls) MediaController(host.context).also { c -> c.setAnchorView(it.view) } else null
            it.view.setMediaController(it.controller)
        }
        val src = props.optString("src")
        if (src != it.src) {
            it.src = src
            // The old player no longer belongs to the item; player settings wait for the new
            // onPrepared.
            it.player = null
            main.removeCallbacks(it.tick)
            if (src.isEmpty()) {
                it.stopTick()
                it.view.setVideoURI(null)
                it.view.stopPlayback()
                return
            }
            it.autoPending = props.optBoolean("autoplay")  // 等 onPrepared 后再自动播放
            it.view.setVideoURI(uri(src))
        } else if (old.optBoolean("autoplay") != props.optBoolean("autoplay")) {
            it.autoPending = props.optBoolean("autoplay")
        }
        applyPlayer(it)  // 应用 loop/muted/playbackRate
    }

    private fun applyPlayer(it: Item) {
        val mp = it.player ?: return
        try {
            mp.isLooping = it.props.optBoolean("loop")
            val m = if (it.props.optBoolean("muted")) 0f else 1f
            mp.setVolume(m, m)
            // playbackRate 默认 1.0；仅在与上次设定值不同时才调用 setPlaybackParams
            val r = it.props.optDouble("playbackRate", 1.0).toFloat()
            // NaN fails both comparisons and infinity fails the first, so those, zero and
            // negatives leave the rate unchanged.
            if (!(abs(r) <= Float.MAX_VALUE && r > 0f)) return  // 忽略非有限值和非正值
            if (r != it.rate) {
                val paused = !mp.isPlaying
                mp.setPlaybackParams(PlaybackParams().setSpeed(r))
                it.rate = r
                // setPlaybackParams 可能让暂停中的播放器开始播放，需恢复暂停
                if (paused) mp.pause()
            }
        } catch (e: IllegalStateException) {
        } catch (e: IllegalArgumentException) {
        }
    }

    private fun play(it: Item) {
        it.autoPending = false
        it.want = true
        it.view.start()
        main.removeCallbacks(it.tick)
        // Before preparation the tick is left to onPrepared, which posts it when want is set.
        if (it.player != null) main.post(it.tick)
        send(it.id, "play")
    }

    private fun layout(it: Item) {
        // Fullscreen fills the host; otherwise width, height, x and y are CSS px turned into
        // pixels, e.g. width 300 at density 2 gives 600.
        it.view.layoutParams = if (it.full) FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        else FrameLayout.LayoutParams(px(it.props.optDouble("width", 300.0)), px(it.props.optDouble("height", 150.0))).apply {
            leftMargin = px(it.props.optDouble("x", 0.0)); topMargin = px(it.props.optDouble("y", 0.0))
        }
    }
    /**
     * Truncates toward zero, so 100.7 device pixels become 100.
     */
    private fun px(cssPx: Double) = (cssPx * density).toInt()

    /** http(s)/file 直接解析，其余按 dir 下的相对路径处理。 */
    private fun uri(src: String): Uri = when {
        // Other paths are relative to dir with one leading slash removed: /a/b.mp4 becomes
        // dir/a/b.mp4.
        src.startsWith("http://") || src.startsWith("https://") || src.startsWith("file://") -> Uri.parse(src)
        else -> Uri.fromFile(File(dir, src.removePrefix("/")))
    }

    /**
     * Wraps every event as {context:'Video', contextId, event, data}; data defaults to an empty
     * object.
     */
    private fun send(id: String, event: String, data: JSONObject = JSONObject()) =
        emit("contextEvent", JSONObject().put("context", "Video").put("contextId", id).put("event", event).put("data", data).toString())
}
