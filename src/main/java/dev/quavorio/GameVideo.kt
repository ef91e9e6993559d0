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
        for (item in videos.values.toList()) destroy(item)
    }

    private fun create(id: String, props: JSONObject) {
        videos[id]?.let { destroy(it) }   // 同 id 重建前先销毁旧实例
        val item = Item(id); videos[id] = item
        item.view.setZOrderMediaOverlay(true)  // 视频 surface 置于媒体叠加层
        item.view.setBackgroundColor(Color.TRANSPARENT)
        item.view.setOnPreparedListener { mp ->
            if (videos[id] !== item || item.src.isEmpty()) return@setOnPreparedListener
            item.player = mp
            item.rate = 1f   // 新的 MediaPlayer 以 1 倍速开始
            applyPlayer(item)
            val start = item.props.optDouble("initialTime", 0.0)
            // initialTime is in seconds; 0 or less keeps the start position.
            if (start > 0) item.view.seekTo((start * 1000).toInt())
            mp.setOnInfoListener { player, what, extra -> onPlayerInfo(item, mp, this, id, player, what, extra) }
            mp.setOnBufferingUpdateListener { player, percent -> onPlayerBufferingUpdate(item, mp, this, id, player, percent) }
            // If play came before preparation, its tick was not posted because player was null, so
            // it starts here; otherwise a pending autoplay plays now.
            if (item.want) {
                main.removeCallbacks(item.tick); main.post(item.tick)
            } else if (item.autoPending) {
                play(item)
            }
        }
        item.view.setOnCompletionListener { mp ->
            if (item.player === mp && !item.props.optBoolean("loop")) {
                item.stopTick()
                send(id, "ended")
            }
        }
        item.view.setOnErrorListener { mp, what, extra -> onPlayerError(this, id, item, mp, what, extra) }
        host.addView(item.view)
        apply(item, props)
    }

    companion object {
        // The player listeners of create, for GameVideoInfoListener, GameVideoBufferingListener
        // and VideoErrorListener; mp is the item's player when the listener was set.

        @JvmStatic fun onPlayerInfo(item: Item, mp: MediaPlayer, video: GameVideo, id: String, player: MediaPlayer, what: Int, extra: Int): Boolean {
            if (item.player !== mp || !item.want) return false
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> video.send(id, "waiting")
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> video.send(id, "play")
            }
            return false
        }

        @JvmStatic fun onPlayerBufferingUpdate(item: Item, mp: MediaPlayer, video: GameVideo, id: String, player: MediaPlayer, percent: Int) {
            if (item.player === mp) video.send(id, "progress", JSONObject().put("buffered", percent))
        }

        @JvmStatic fun onPlayerError(video: GameVideo, id: String, item: Item, mp: MediaPlayer, what: Int, extra: Int): Boolean {
            if (video.videos[id] !== item || (item.player != null && item.player !== mp)) return true
            item.stopTick(); item.player = null
            video.send(id, "error", JSONObject().put("errMsg", "video error $what/$extra"))
            return true
        }
    }

    private fun destroy(item: Item) {
        // Removing the map entry first makes pending listener and tick checks on videos[id] fail
        // for this item.
        videos.remove(item.id)
        item.stopTick()
        item.player = null
        item.view.setMediaController(null)
        item.view.stopPlayback()
        host.removeView(item.view)
    }

    /**
     * Props are replaced wholesale, so keys left out of an update fall back to defaults, such as
     * controls on and a 300 by 150 size.
     */
    private fun apply(item: Item, props: JSONObject) {
        val old = item.props
        item.props = props
        layout(item)
        val wantControls = props.optBoolean("controls", true)
        // The controller is created or dropped only when the controls flag flips, not on every
        // update.
        if (wantControls != (item.controller != null)) {
            item.controller = if (wantControls) MediaController(host.context).also { c -> c.setAnchorView(item.view) } else null
            item.view.setMediaController(item.controller)
        }
        val src = props.optString("src")
        if (src != item.src) {
            item.src = src
            // The old player no longer belongs to the item; player settings wait for the new
            // onPrepared.
            item.player = null
            main.removeCallbacks(item.tick)
            if (src.isEmpty()) {
                item.stopTick()
                item.view.setVideoURI(null)
                item.view.stopPlayback()
                return
            }
            item.autoPending = props.optBoolean("autoplay")  // 等 onPrepared 后再自动播放
            item.view.setVideoURI(uri(src))
        } else if (old.optBoolean("autoplay") != props.optBoolean("autoplay")) {
            item.autoPending = props.optBoolean("autoplay")
        }
        applyPlayer(item)  // 应用 loop/muted/playbackRate
    }

    private fun applyPlayer(item: Item) {
        val mp = item.player ?: return
        try {
            mp.isLooping = item.props.optBoolean("loop")
            val m = if (item.props.optBoolean("muted")) 0f else 1f
            mp.setVolume(m, m)
            // playbackRate 默认 1.0；仅在与上次设定值不同时才调用 setPlaybackParams
            val r = item.props.optDouble("playbackRate", 1.0).toFloat()
            // NaN fails both comparisons and infinity fails the first, so those, zero and
            // negatives leave the rate unchanged.
            if (!(abs(r) <= Float.MAX_VALUE && r > 0f)) return  // 忽略非有限值和非正值
            if (r != item.rate) {
                val paused = !mp.isPlaying
                mp.setPlaybackParams(PlaybackParams().setSpeed(r))
                item.rate = r
                // setPlaybackParams 可能让暂停中的播放器开始播放，需恢复暂停
                if (paused) mp.pause()
            }
        } catch (e: IllegalStateException) {
        } catch (e: IllegalArgumentException) {
        }
    }

    private fun play(item: Item) {
        item.autoPending = false
        item.want = true
        item.view.start()
        main.removeCallbacks(item.tick)
        // Before preparation the tick is left to onPrepared, which posts it when want is set.
        if (item.player != null) main.post(item.tick)
        send(item.id, "play")
    }

    private fun layout(item: Item) {
        // Fullscreen fills the host; otherwise width, height, x and y are CSS px turned into
        // pixels, e.g. width 300 at density 2 gives 600.
        item.view.layoutParams = if (item.full) FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        else FrameLayout.LayoutParams(px(item.props.optDouble("width", 300.0)), px(item.props.optDouble("height", 150.0))).apply {
            leftMargin = px(item.props.optDouble("x", 0.0)); topMargin = px(item.props.optDouble("y", 0.0))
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
