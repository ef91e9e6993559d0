/*
 * Runs a camera live-push component. Host attributes drive a CameraPipe preview, and start()
 * attaches an AvEncoder surface to that pipe, with the encoder feeding an RtmpPublisher. Preview
 * and pushing are tracked separately, and pushing opens the camera first when needed.
 * Backgrounding and the host "pause" command only detach the encoder surface and mute the mic; the
 * publisher keeps running, and a later reattach asks for a key frame. Host commands arrive through
 * onContextCall, status goes out as statechange events, and an optional BgmPlayer is mixed into
 * the encoder at the encoder's audio rate.
 */
package dev.quavorio

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * live-pusher 组件：
 *
 *   CameraPipe（相机预览）──> AvEncoder（编码）──> RtmpPublisher ──> url
 *
 * 预览和推流分开控制：[startPreview] 只打开相机预览；[start] 给相机管道挂上编码器开始推流
 * （还没预览时会先把相机打开）。
 */
class MiniLivePusherView : MiniSameLayerView() {

    /**
     * Background-thread callbacks (BgmPlayer events, attachEncoder results, the encoder stop
     * thread) are posted through this handler so that events and replies happen on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Created lazily by openCamera and reused until onDetach releases it.
     */
    private var pipe: CameraPipe? = null
    /**
     * enc and pub are set only after attachEncoder reports success, and stop() clears them; a
     * non-null enc therefore means a live push.
     */
    private var enc: AvEncoder? = null
    private var pub: RtmpPublisher? = null

    /**
     * front is the requested camera side; it is toggled even when no pipe exists, so the next
     * openCamera uses it.
     */
    private var front = true
    private var torch = false
    /**
     * preview means the host wants the camera shown; onResume reopens the camera only when it is
     * set.
     */
    private var preview = false
    private var pushing = false
    /**
     * paused tracks lifecycle backgrounding, while pushPaused tracks the host "pause" command;
     * onResume keeps the encoder detached while pushPaused is set.
     */
    private var paused = false
    private var pushPaused = false
    /** onPause 前是不是在播音乐——回前台只续播这种暂停，不把普通暂停的音乐拉起来 */
    private var bgmWasPlaying = false

    /** 背景音播放器，用到时才建。 */
    private var bgm: BgmPlayer? = null
    /** 第一次收到属性时做初始化，之后只跟着属性变化。 */
    private var attached = false

    // ===== 推流属性 =====
    private fun pushSize(): Pair<Int, Int> {
        // mode 档位（宽×高，竖屏）；不认识的值按 360×640
        val (sw, sh) = when (attrs.optString("mode").trim()) {
            "HD" -> 540 to 960
            "FHD" -> 720 to 1280
            "QVGA" -> 240 to 320
            "HVGA" -> 320 to 480
            else -> 360 to 640
        }
        // The 3:4 aspect derives height from width, e.g. HD 540 gives 540×720; other aspects keep
        // the mode's own pair.
        val (w, h) = when (attrs.optString("aspect").trim()) {
            "3:4" -> sw to (sw * 4 / 3)   // 3:4：按宽算高
            else -> sw to sh
        }
        // video-width / video-height 覆盖：只认 16..1920
        val ow = attrs.optString("video-width").toIntOrNull()
            ?.takeIf { it in 16..1920 } ?: w
        // Each override is checked on its own, so a bad or out-of-range height still falls back
        // while a valid width applies.
        val oh = attrs.optString("video-height").toIntOrNull()
            ?.takeIf { it in 16..1920 } ?: h
        // Horizontal swaps the sides after the overrides, so 360×640 becomes 640×360; the final
        // mask clears the low bit, e.g. video-width 721 becomes 720.
        val (fw, fh) = when (attrs.optString("orientation").trim()) {
            "horizontal" -> oh to ow
            else -> ow to oh
        }
        // 截到偶数
        return (fw and 1.inv()) to (fh and 1.inv())
    }

    /** 远端镜像：remote-mirror / mirror 属性，按前/后置换算 */
    private fun remoteMirror(pipe: CameraPipe): Boolean =
        CameraPipe.extraMirror(pipe.front, flag("remote-mirror", false) || flag("mirror", false))

    /**
     * A missing key gives the default, and any present value except "false", "0" or blank counts
     * as true, so "no" reads as true.
     */
    private fun flag(key: String, default: Boolean): Boolean {
        if (!attrs.has(key)) return default
        return attrs.optString(key).trim() !in listOf("false", "0", "")
    }

    /** 本端预览镜像：local-mirror（enable / disable / auto） */
    private fun previewMirror(): Boolean {
        // Same enable/disable/auto rule that openCamera applies, recomputed whenever attributes
        // change or the camera switches.
        val lm = attrs.optString("local-mirror").trim()
        val extra = when (lm) {
            "enable" -> true
            "disable" -> false
            else -> front                   // auto：前置镜像，后置不镜像
        }
        return CameraPipe.extraMirror(pipe?.front ?: front, extra)
    }

    // ===== 相机管道 =====
    private fun openCamera() {
        // Without a host Context the camera is silently left closed.
        val ctx = context ?: return
        // The pipe is reused, so repeated calls just reapply box, effects and mirror and reopen
        // it.
        val p = pipe ?: CameraPipe(ctx, listener).also { pipe = it }
        p.setBox(boxWidth, boxHeight)
        p.setEffects(FrameEffects.parse(attrs))
        p.previewEnabled = true
        // The camera is opened at a fixed 1280 and 16:9, independent of pushSize; the push size is
        // given separately to attachEncoder.
        p.open(front, 1280, 16.0 / 9.0)
        val lm = attrs.optString("local-mirror").trim()
        p.previewMirror = CameraPipe.extraMirror(front, when (lm) {
            "enable" -> true
            "disable" -> false
            else -> front
        })
    }

    private val listener = object : CameraPipe.Listener {
        // Pipe events become statechange codes; an error with noPermission also emits error 10001.
        override fun onOpened(aspect: Double) = state(1003, "打开摄像头成功")
        override fun onFirstFrame() = state(1007, "首帧画面采集完成")
        override fun onError(msg: String, noPermission: Boolean) {
            Log.w(TAG, "📡 live-pusher：$msg")
            state(-1301, "打开摄像头失败")
            if (noPermission) {
                emit("error", JSONObject()
                    .put("errCode", 10001).put("errMsg", "用户禁止使用摄像头"))
            }
        }
        /** 相机预览帧交给 pushFrame。 */
        override fun onPreview(buf: ByteBuffer, width: Int, height: Int) {
            pushFrame(width, height, buf)
        }
    }

    /** 背景音播放回调，一律转到主线程再发事件。 */
    private val bgmListener = object : BgmPlayer.Listener {
        override fun onError(msg: String) {
            // Each BgmPlayer callback is turned into an emit on the main handler.
            main.post {
                emit("error", JSONObject()
                    .put("errCode", 10003).put("errMsg", "背景音资源（BGM）加载失败：$msg"))
            }
        }
        override fun onStart() { main.post { emit("bgmstart", JSONObject()) } }
        override fun onProgress(positionMs: Long, durationMs: Long) { main.post {
            emit("bgmprogress", JSONObject().put("progress", positionMs).put("duration", durationMs))
        } }
        override fun onComplete() { main.post { emit("bgmcomplete", JSONObject()) } }
    }

    // ===== 推流生命周期 =====
    private fun start(reply: MiniHostReply?) {
        // start is idempotent: when already pushing it succeeds without touching the running push.
        if (pushing) { reply?.success(); return }
        val url = attrs.optString("url").trim()
        if (url.isEmpty()) { reply?.fail("start:fail 没有推流地址（url）"); return }
        val ctx = context ?: run { reply?.fail("start:fail 宿主没有 Context"); return }

        // The mic defaults to on when enable-mic is absent.
        val micOn = flag("enable-mic", true)

        // 推流主体：拿到麦克风结果后建推流器和编码器
        fun go(audioOk: Boolean) = startCameraResult(this, reply, audioOk, url)

        // With the mic off, the permission prompt is skipped and only video is pushed.
        if (!micOn) { go(false); return }
        // Record-audio denial emits error 10002 but still pushes, with video only.
        CameraPermissions.ensure(ctx, Manifest.permission.RECORD_AUDIO) { granted, reason ->
            startMicPermissionResult(this, ::go, granted, reason)
        }
    }

    /**
     * Fields are cleared first, so a repeated stop finds nothing and simply succeeds.
     */
    private fun stop(reply: MiniHostReply?) {
        val encoder = enc
        val publisher = pub
        enc = null
        pub = null
        pushing = false
        // 背景音不再混进编码器
        bgm?.mixRate = 0; encoder?.bgm = null
        // The publisher is stopped synchronously; the encoder is stopped later on its own thread.
        publisher?.stop()
        // With no encoder there is nothing to detach, so the reply is immediate.
        if (encoder == null) { reply?.success(); return }
        // 先从相机管道摘下编码器，再在单独线程里停编码器，停完回主线程答复
        val stopAll = { stopEncoderOnThread(encoder, this, reply) }
        val p = pipe
        // The encoder is detached from the pipe first, so the pipe stops writing to its surface
        // before the encoder stops; the reply comes only after encoder.stop finishes.
        if (p != null) p.detachEncoder { stopAll() } else stopAll()
    }

    private fun startPreview(reply: MiniHostReply?) {
        val ctx = context ?: run {
            reply?.fail("startPreview:fail 宿主没有 Context"); return
        }
        // Camera denial reports -1301 plus error 10001 and fails the reply.
        CameraPermissions.ensure(ctx, Manifest.permission.CAMERA) { granted, reason ->
            startPreviewResult(this, reply, granted, reason)
        }
    }

    /**
     * Every status code, from the pipe, publisher or encoder, goes out as one statechange event
     * carrying code and message.
     */
    private fun state(code: Int, message: String) {
        emit("statechange", JSONObject().put("code", code).put("message", message))
    }

    private fun switchCamera(reply: MiniHostReply?) {
        front = !front
        // In the background only the side is kept; onResume opens the camera on it.
        val p = pipe?.takeIf { !paused } ?: run { reply?.success(); return }
        val e = enc
        // The same pipe is reopened on the new side, and both mirrors are recomputed because
        // extraMirror depends on the side.
        p.open(front, 1280, 16.0 / 9.0)
        p.previewMirror = previewMirror()           // 切摄像头 = 两个镜像一起重算
        // A live encoder is reattached with its own width, height and fps, plus a fresh key frame,
        // unless the host paused the push.
        if (e != null && !pushPaused) {
            // 重新挂上编码器后立即要一个关键帧
            p.attachEncoder(e.surface, e.width, e.height, remoteMirror(p), e.fps) { e.requestKeyFrame() }
        }
        reply?.success()
    }

    // ===== 属性 =====
    override fun onAttrs(attrs: JSONObject) {
        // Any empty value or "front" selects the front camera; any other value, e.g. "back",
        // selects the rear one.
        invalidate()
        val position = attrs.optString("device-position").trim()
        val wantFront = position.isEmpty() || position == "front"
        // The first call only records the camera side, may start preview and autopush, and returns
        // before the change-tracking below.
        if (!attached) {
            attached = true
            front = wantFront
            // Preview is started unless enable-camera turns it off; it defaults to true.
            if (flag("enable-camera", true)) startPreview(null)
            // autopush：有 url 就自动开推
            if (flag("autopush", false) && !attrs.optString("url").isBlank()) start(null)
            return
        }
        // device-position 变了就切摄像头
        if (wantFront != front) switchCamera(null)
        // 预览特效和镜像跟着属性走
        pipe?.setEffects(FrameEffects.parse(attrs))
        // After the first call, a device-position change switches camera, and effects and preview
        // mirror are reapplied.
        pipe?.previewMirror = previewMirror()
        // 麦克风开关 / 静音跟着属性走
        enc?.let { encoder ->
            // a pause, by the host or in the background, keeps the mic muted
            encoder.micMuted = paused || pushPaused || !flag("enable-mic", true) || flag("muted", false)
        }
    }

    /**
     * Box size changes only affect the local preview.
     */
    override fun onBox(boxWidth: Int, boxHeight: Int) {
        pipe?.setBox(boxWidth, boxHeight)            // 本地预览跟着版面大小走
    }

    /**
     * Order matters: BGM stops, then stop() clears the push state and detaches the encoder, then
     * the pipe is released.
     */
    override fun onDetach() {
        // 先停背景音，再停推流，最后释放相机
        bgm?.stop(); bgm = null
        stop(null)
        pipe?.release(); pipe = null
    }

    override fun onPause() {
        // Repeated pauses are ignored, and so is a pause while a permission request is in
        // progress; in that case paused stays false and onResume does nothing.
        if (paused || CameraPermissions.requesting) return
        paused = true
        // 在播的背景音先暂停，回前台再续
        bgmWasPlaying = bgm?.playing == true
        if (bgmWasPlaying) bgm?.pause()
        // 推流中：麦克风静音、摘下编码器，推流本身不停
        if (pushing) {
            // The publisher stays up while backgrounded; only the mic is muted and the surface
            // detached.
            state(5000, "推流：被挂起，小程序或微信被退后台时挂起推流")
            enc?.micMuted = true
            pipe?.detachEncoder()
        }
        // The camera is closed while preview keeps its value, which lets onResume reopen it.
        pipe?.close()
    }

    override fun onResume() {
        if (!paused) return
        paused = false
        // 只续原本就在播的背景音
        if (bgmWasPlaying) bgm?.resume()
        if (preview) openCamera()
        // 推流还在、没被 pause：把编码器挂回去并要一个关键帧
        val p = pipe
        val e = enc
        // A host "pause" outlives backgrounding: when pushPaused is set the encoder stays
        // detached.
        if (pushing && !pushPaused && p != null && e != null) {
            // Mute is recomputed from attributes, undoing the forced mute from onPause.
            e.micMuted = !flag("enable-mic", true) || flag("muted", false)
            p.attachEncoder(e.surface, e.width, e.height, remoteMirror(p), e.fps) { e.requestKeyFrame() }
        }
    }

    override fun onDraw(canvas: Canvas, w: Int, h: Int, scale: Float) {
        // 占位底色：黑
        canvas.drawColor(Color.BLACK)
    }

    // ===== 指令面（LivePusherContext） =====
    override val contextClass: String
        get() = "LivePusherContext"

    /**
     * Every name in METHODS has a branch in onContextCall.
     */
    override val contextMethods: List<String>
        get() = METHODS

    /**
     * Returns false only for unknown methods; known ones return true even when the reply arrives
     * later.
     */
    override fun onContextCall(method: String, args: JSONObject, reply: MiniHostReply): Boolean {
        when (method) {
            "start" -> start(reply)
            "stop" -> stop(reply)
            "pause" -> {
                // Pause leaves the publisher and encoder running; it only mutes the mic and stops
                // feeding frames.
                pushPaused = true
                enc?.micMuted = true                 // 暂停：麦克风静音
                pipe?.detachEncoder()                // 摘下编码器，不再送画面
                reply.success()
            }
            "resume" -> {
                pushPaused = false
                val e = enc
                // Resume restores mute from attributes and reattaches with a key frame when both
                // pipe and encoder exist.
                e?.micMuted = !flag("enable-mic", true) || flag("muted", false)
                val p = pipe
                if (p != null && e != null) p.attachEncoder(e.surface, e.width, e.height, remoteMirror(p), e.fps) { e.requestKeyFrame() }
                reply.success()
            }
            "startPreview" -> startPreview(reply)
            "stopPreview" -> { preview = false; pipe?.close(); reply.success() }
            "switchCamera" -> switchCamera(reply)
            "toggleTorch" -> { torch = !torch; pipe?.torch(torch); reply.success() }
            "snapshot" -> {
                // 抓拍预览画面：quality=compressed 出 640，否则 1280
                val p = pipe
                if (p == null) { reply.fail("snapshot:fail 相机还没打开"); return true }
                // Snapshots are written to a cache subfolder under a millisecond-timestamp name.
                val dir = File(context?.cacheDir, "quavorio-camera").apply { mkdirs() }
                val file = File(dir, "pusher_${System.currentTimeMillis()}.jpg")
                // Compressed quality requests 640, otherwise 1280, passing 85 and the current
                // preview mirror.
                p.takePhoto(
                    if (args.optString("quality") == "compressed") 640 else 1280,
                    85,
                    p.previewMirror,
                    file,
                ) { path, err -> snapshotResult(reply, path, err) }
            }
            "setZoom" -> {
                val p = pipe
                if (p == null) { reply.fail("setZoom:fail 相机还没打开"); return true }
                // The reply carries the zoom value the pipe reports, not the requested one.
                p.setZoom(args.optDouble("zoom", 1.0)) { z -> reply.success(JSONObject().put("zoom", z)) }
            }
            "getMaxZoom" -> reply.success(JSONObject().put("maxZoom", pipe?.maxZoom() ?: 1.0))
            "setMICVolume" -> { enc?.micVolume = args.optDouble("volume", 1.0).toFloat().coerceIn(0f, 1f); reply.success() }
            // 背景音（BGM）
            "playBGM" -> playBgm(args.optString("url"), reply)
            "pauseBGM" -> { bgm?.pause(); reply.success() }
            "resumeBGM" -> { bgm?.resume(); reply.success() }
            "stopBGM" -> { bgm?.stop(); reply.success() }
            "setBGMVolume" -> {
                // The player is created if absent, so the volume can be set before playBGM.
                val vol = args.optDouble("volume", 1.0).toFloat()
                val p = bgm ?: BgmPlayer(bgmListener).also { bgm = it }
                p.volume = vol; reply.success()
            }
            else -> return false
        }
        return true
    }

    /** 背景音：http(s) 直接放，file:// 去掉前缀，其余按路径解析；找不到就报 10003。
     *  已在推流时顺手接进编码器混音。 */
    private fun playBgm(urlRaw: String, reply: MiniHostReply) {
        val url = urlRaw.trim()
        val path = when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            url.startsWith("file://") -> url.removePrefix("file://")
            else -> resolvePath(url)?.absolutePath
        }
        // An unresolvable path both fails the reply and emits error 10003.
        if (path == null) {
            reply.fail("playBGM:fail 找不到背景音 $url")
            emit("error", JSONObject()
                .put("errCode", 10003).put("errMsg", "背景音资源（BGM）加载失败"))
            return
        }
        val p = bgm ?: BgmPlayer(bgmListener).also { bgm = it }
        // While pushing, the player is mixed in at the encoder's audio rate; stop() undoes this by
        // setting the mix rate to 0.
        enc?.let { it.bgm = p; p.mixRate = it.audioRate }
        p.play(path)
        reply.success()
    }

    /** BgmPlayer events as page events (run on the main thread). */
    object BgmEvents {
        @JvmStatic fun emitError(v: MiniLivePusherView, msg: String) = v.emit("error", JSONObject()
            .put("errCode", 10003).put("errMsg", "背景音资源（BGM）加载失败：$msg"))
        @JvmStatic fun emitStart(v: MiniLivePusherView) = v.emit("bgmstart", JSONObject())
        @JvmStatic fun emitComplete(v: MiniLivePusherView) = v.emit("bgmcomplete", JSONObject())
    }

    companion object {
        private const val TAG = "mini-render"
        // Key-frame requests after a reattach (EncoderCallback): host resume, camera switch, onResume.
        @JvmStatic fun requestKeyFrameOnCall(e: AvEncoder, ok: Boolean): Any = e.requestKeyFrame()
        @JvmStatic fun requestKeyFrameOnSwitch(e: AvEncoder, ok: Boolean): Any = e.requestKeyFrame()
        @JvmStatic fun requestKeyFrameOnResume(e: AvEncoder, ok: Boolean): Any = e.requestKeyFrame()
        // Blocks of stop and onContextCall (TripleArgSupplier, FileStringDispatchFunction,
        // MiniHostReplyAdapter).
        @JvmStatic fun stopEncoderOnThread(encoder: AvEncoder, v: MiniLivePusherView, reply: MiniHostReply?): Any =
            Thread({
                encoder.stop()
                v.main.post { reply?.success() }
            }, "mini-push-stop").start()
        @JvmStatic fun snapshotResult(reply: MiniHostReply, path: File?, err: String?): Any {
            if (path == null) return reply.fail("snapshot:fail $err")
            // A bounds-only decode reads the saved JPEG's real size without loading its pixels.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path.absolutePath, o)
            return reply.success(JSONObject().put("tempImagePath", "file://${path.absolutePath}")
                .put("width", o.outWidth).put("height", o.outHeight))
        }
        /** stop's answer on main once the encoder has stopped (BackgroundRunnable). */
        @JvmStatic fun replySuccess(reply: MiniHostReply?) { reply?.success() }
        @JvmStatic fun replyZoom(reply: MiniHostReply, z: Double): Any = reply.success(JSONObject().put("zoom", z))
        /** The push encoder's error callback (BiArgDispatchFunction). */
        @JvmStatic fun onStartEncoderError(v: MiniLivePusherView, video: Boolean, msg: String): Any {
            Log.w(TAG, "📡 live-pusher：$msg")
            // The error callback reports video failures as -1303 and audio failures as -1302.
            return if (video) v.state(-1303, "视频编码失败") else v.state(-1302, "打开麦克风失败")
        }
        // Blocks of start, startPreview and stop (ReplyAdapter, PairDispatchFunction, TargetDispatchSupplier).
        /** start's push body once the mic answer is known: builds the publisher and encoder. */
        @JvmStatic fun startCameraResult(v: MiniLivePusherView, reply: MiniHostReply?, audioOk: Boolean, url: String): Any {
            with(v) {
                // Pushing needs frames, so an unopened or stopped preview is opened here; preview is
                // also set so that onResume reopens the camera.
                if (pipe == null || !preview) {
                    preview = true
                    openCamera()
                }
                val p = pipe!!
                val (w, h) = pushSize()
                // fps defaults to 15 within 1..30. max-bitrate is in kbps, defaults to 1000 within
                // 100..8000, and is passed on as bps, e.g. 1500 becomes 1,500,000.
                val fps = attrs.optString("fps").toIntOrNull()?.coerceIn(1, 30) ?: 15
                val maxKbps = attrs.optString("max-bitrate").toIntOrNull()?.coerceIn(100, 8000) ?: 1000
                // 音频采样率：low 16000，其余 48000
                val audioRate = if (attrs.optString("audio-quality").trim() == "low") 16000 else 48000
                val publisher = RtmpPublisher(url, object : RtmpPublisher.Listener {
                    override fun onState(code: Int, message: String) = state(code, message)
                    // On network congestion the publisher asks the current encoder for a key frame.
                    override fun onCongested() { enc?.requestKeyFrame() }   // 堵了就补一个关键帧
                    override fun onNetStatus(info: JSONObject) {
                        emit("netstatus", JSONObject().put("info", info))
                    }
                })
                publisher.videoWidth = w
                publisher.videoHeight = h
                publisher.fps = fps
                publisher.gopSeconds = 2
                val encoder = try {
                    // Audio uses 96 kbps at 48000 Hz and 32 kbps at 16000 Hz, and is left out when the
                    // mic is off or denied.
                    AvEncoder(w, h, fps, maxKbps * 1000, 2,
                        if (audioOk) AvEncoder.AudioCfg(audioRate, if (audioRate > 16000) 96_000 else 32_000) else null,
                        publisher,
                    ) { video, msg -> onStartEncoderError(v, video, msg) }
                } catch (e: Exception) {
                    // 编码器起不来：预览照旧，这次推流作罢
                    state(-1303, "视频编码失败")
                    // Nothing has been stored yet, so pushing stays false and a later start can retry.
                    reply?.fail("start:fail 编码器打不开：$e")
                    return Unit
                }
                // muted 属性：麦克风静音
                encoder.micMuted = flag("muted", false)
                // 编码器的输入 Surface 挂到相机管道上
                // Attaching completes asynchronously; its result is handled on the main thread.
                p.attachEncoder(encoder.surface, w, h, remoteMirror(p), fps) { ok ->
                    main.post {
                        if (!ok) {
                            // enc, pub and pushing are left unset, so the failed push leaves no state
                            // behind.
                            encoder.stop()          // 输入画面没建起来：收掉编码器
                            state(-1303, "视频编码失败")
                            reply?.fail("start:fail 编码器的输入画面建不起来")
                            return@post
                        }
                        // 挂上了才记下推流状态
                        enc = encoder
                        pub = publisher
                        pushing = true
                        pushPaused = false
                        encoder.start()
                        // 正在放的背景音接进编码器混音
                        bgm?.let { b -> encoder.bgm = b; b.mixRate = encoder.audioRate }
                        state(1008, "编码器启动")
                        if (audioOk) state(2027, "麦克风启动成功")
                        publisher.start()
                        reply?.success()
                    }
                }
            }
            return Unit
        }
        /** start's record-audio answer: denial emits error 10002 but still pushes, with video only. */
        @JvmStatic fun startMicPermissionResult(v: MiniLivePusherView, go: (Boolean) -> Any?, granted: Boolean, reason: String?): Any? {
            if (!granted) v.emit("error", JSONObject()
                .put("errCode", 10002).put("errMsg", "用户禁止使用录音（$reason）"))
            // 拒了也照样推流，只是不带音频
            return go(granted)
        }
        /** startPreview's camera answer: denial reports -1301 plus error 10001 and fails the reply. */
        @JvmStatic fun startPreviewResult(v: MiniLivePusherView, reply: MiniHostReply?, granted: Boolean, reason: String?): Any {
            with(v) {
                if (!granted) {
                    state(-1301, "打开摄像头失败")
                    emit("error", JSONObject()
                        .put("errCode", 10001).put("errMsg", "用户禁止使用摄像头（$reason）"))
                    reply?.fail("startPreview:fail $reason")
                    return Unit
                }
                preview = true
                // While backgrounded only the flag is set; onResume opens the camera because preview
                // is now true.
                if (!paused) openCamera()
                reply?.success()
            }
            return Unit
        }
        /** stop's detachEncoder block: run the stop thread. */
        @JvmStatic fun runStopCallback(stopAll: () -> Any?): Any? = stopAll()
        val METHODS = listOf(
            "start", "stop", "pause", "resume",
            "startPreview", "stopPreview", "switchCamera", "toggleTorch",
            "snapshot", "setZoom", "getMaxZoom", "setMICVolume",
            "playBGM", "pauseBGM", "resumeBGM", "stopBGM", "setBGMVolume",
        )
    }
}
