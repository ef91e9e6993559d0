/*
 * Backs a camera-type same-layer view: it opens a CameraPipe from the element's attributes, paints
 * black under the picture, and pushes preview frames (or a remote call feed) through pushFrame. It
 * also answers context calls for photos, zoom and recording. For a "voip-room" tag in video mode
 * it skips the local camera and attaches to MiniVoip's feed, keyed by openid and box size. onAttrs
 * opens the camera once, after permission, and later only reacts to position and flash changes.
 * onPause/onResume close and reopen the pipe, and onDetach releases it. Recording wires an encoder
 * to the pipe, arms a timeout on the main handler, and finishRecord takes a cover frame before
 * stopping.
 */
package dev.quavorio

import android.Manifest
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The tag decides behaviour: only "camera" emits initdone and exposes CameraContext, and
 * "voip-room" defaults to the front camera and can show a remote feed instead.
 */
class MiniCameraView(private val tag: String = "camera") : MiniSameLayerView() {

    companion object {
        private const val TAG = "mini-render"
        val METHODS = listOf("takePhoto", "setZoom", "startRecord", "stopRecord")

        // Blocks of onContextCall and finishRecord, for the Java dispatchers (EngineCoreTask,
        // FileStringDispatchFunction, MiniHostReplyAdapter, TripleArgSupplier).

        /** takePhoto's answer. */
        @JvmStatic fun replyTakePhoto(reply: MiniHostReply, file: File?, err: String?): Any =
            if (file != null) reply.success(JSONObject().put("tempImagePath", "file://" + file.absolutePath))
            else reply.fail("takePhoto:fail $err")

        /** setZoom's answer with the zoom the pipe reports. */
        @JvmStatic fun replyZoom(reply: MiniHostReply, zoom: Double): Any = reply.success(JSONObject().put("zoom", zoom))

        /** stopRecord's answer. */
        @JvmStatic fun replyStopRecord(reply: MiniHostReply, result: JSONObject?): Any =
            if (result != null) reply.success(result) else reply.fail("stopRecord:fail 录像没有写出来")

        /** finishRecord without a pipe: the callback gets no result. */
        @JvmStatic fun stopCallback(cb: ((JSONObject?) -> Unit)?) { cb?.invoke(null) }

        /** The stop thread's answer on the main thread. */
        @JvmStatic fun invokeStopCallback(cb: (Any?) -> Unit, result: JSONObject) = cb(result)

        /** finishRecord when the pipe went away during the cover wait. */
        @JvmStatic fun finishCallback(cb: ((JSONObject?) -> Unit)?) { cb?.invoke(null) }

        /** startRecord's timeout: the result is kept for a later stopRecord (BackgroundRunnable). */
        @JvmStatic fun finishRecordOnTimeout(v: MiniCameraView) {
            v.finishRecord { result -> dispatchRecordTimeout(v, result) }
        }

        /** The timeout's finishRecord answer: keep the result and tell the page (MixedDispatchCallback). */
        @JvmStatic fun dispatchRecordTimeout(v: MiniCameraView, result: JSONObject?): Any {
            v.finished = result
            return v.dispatchContextEvent(
                JSONObject().put("context", "CameraContext").put("contextId", "")
                    .put("event", "recordTimeout").put("data", JSONObject())
            )
        }

        /** ensureAndOpen's camera-permission answer: open, or emit the denial (BiArgDispatchFunction). */
        @JvmStatic fun onAuthResult(v: MiniCameraView, granted: Boolean, reason: String?): Any {
            if (!granted) {
                v.emit("error", JSONObject().put("errMsg", "${v.tag}:fail auth deny（$reason）"))
                return Unit
            }
            return v.open()
        }

        /** The recording encoder's error callback: an audio failure marks the sink (BiArgDispatchFunction). */
        @JvmStatic fun onRecordAudioError(sink: Mp4Sink, video: Boolean, msg: String): Any {
            Log.w(TAG, "📷 录像：$msg")
            if (!video) sink.audioFailed()
            return Unit
        }

        /** finishRecord's once: stop after the cover frame or the 800 ms wait, whichever is first (LatchRunnable). */
        @JvmStatic fun stopEncoderOnce(done: AtomicBoolean, v: MiniCameraView, r: Recording, cb: ((JSONObject?) -> Unit)?) {
            if (!done.compareAndSet(false, true)) return
            // pipe is read again because onDetach may have nulled it during the wait.
            val current = v.pipe
            if (current == null) {
                v.main.post(EngineCoreTask(cb, 3))
                return
            }
            current.detachEncoder { startStopThread(r, v, cb) }
        }

        /** finishRecord's cover-shot answer: run once on the main thread. */
        @JvmStatic fun postToMain(v: MiniCameraView, once: LatchRunnable, file: File?, err: String?): Any = v.main.post(once)

        /** finishRecord's detachEncoder block: stop encoder and sink on a worker thread. */
        @JvmStatic fun startStopThread(r: Recording, v: MiniCameraView, cb: ((JSONObject?) -> Unit)?): Any {
            return Thread({ stopRecordingTask(r, v, cb) }, "mini-rec-stop").start()
        }

        /**
         * The "mini-rec-stop" thread: encoder stop and sink finish run on a worker thread; the result
         * is posted back to the main looper (null when nothing was written), with an empty thumb
         * path if the cover file has no bytes.
         */
        @JvmStatic fun stopRecordingTask(r: Recording, v: MiniCameraView, cb: ((JSONObject?) -> Unit)?) {
            r.enc.stop()
            val ok = r.sink.finish()
            val result = if (ok) JSONObject()
                .put("tempVideoPath", "file://" + r.video.absolutePath)
                .put("tempThumbPath", if (r.thumb.length() > 0) "file://" + r.thumb.absolutePath else "")
            else null
            v.main.post { cb?.invoke(result) }
        }
    }

    /**
     * One live recording; timeout is kept so finishRecord can cancel it, and mirror is reused for
     * the cover shot.
     */
    class Recording(
        val enc: AvEncoder,
        val sink: Mp4Sink,
        val video: File,
        val thumb: File,
        val timeout: Runnable,
        val mirror: Boolean,
    )

    /**
     * Every post and postDelayed here runs on the main looper, so recorder and finished are only
     * changed there.
     */
    private val main = Handler(Looper.getMainLooper())
    private var front = tag == "voip-room"
    /**
     * Long-side size passed to pipe.open, set once from resolution: low gives 640, high gives
     * 1920, anything else 1280.
     */
    private var side = 1280
    private var flash = "auto"
    /**
     * Set by the first onAttrs; onResume reopens the camera only when this is true.
     */
    private var wantOpen = false
    private var paused = false
    private var pipe: CameraPipe? = null
    private var recorder: Recording? = null
    /**
     * Result of a recording stopped by the timeout, handed to the next stopRecord and then
     * cleared.
     */
    private var finished: JSONObject? = null
    /**
     * Uid and box size of the current remote attachment; an equal triple makes attachRemote a
     * no-op.
     */
    private var remote: Triple<String, Int, Int>? = null
    private var remoteHandle: AutoCloseable? = null

    /**
     * Errors become "error" events whose errMsg is prefixed with the tag; preview buffers go
     * straight to pushFrame.
     */
    private val listener = object : CameraPipe.Listener {
        override fun onError(msg: String, noPermission: Boolean) {
            Log.w(TAG, "📷 $key：$msg")
            emit("error", JSONObject().put("errMsg", "$tag:fail $msg"))
        }
        override fun onOpened(maxZoom: Double) {
            if (tag == "camera") emit("initdone", JSONObject().put("maxZoom", maxZoom))
        }
        override fun onPreview(buf: ByteBuffer, w: Int, h: Int) = pushFrame(w, h, buf)
        override fun onFirstFrame() {}
    }

    /**
     * In this mode no local camera is opened and the box shows the remote feed.
     */
    private val selfOnly: Boolean get() =
        tag == "voip-room" && attrs.optString("mode").trim() == "video"

    /**
     * Reattaches whenever uid or box size changes, e.g. a box going from 300x200 to 320x240; an
     * empty uid or non-positive box leaves remote null, so a later call tries again.
     */
    private fun attachRemote() {
        val root = MiniVoip.INSTANCE.video ?: return
        val uid = attrs.optString("openid").trim()
        val want = Triple(uid, boxWidth, boxHeight)
        if (want == remote) return
        detachRemote()
        if (uid.isEmpty() || boxWidth <= 0 || boxHeight <= 0) return
        remote = want
        remoteHandle = try {
            root.attach(uid, boxWidth, boxHeight) { buf, w, h -> pushFrame(w, h, buf) }
        } catch (e: Exception) {
            Log.w(TAG, "📞 voip-room：宿主接不上 $uid 的画面 $e")
            remote = null   // a later call tries again
            null
        }
    }

    /**
     * Clears both fields so the next attachRemote compares against null and attaches afresh.
     */
    private fun detachRemote() {
        try {
            remoteHandle?.close()
        } catch (e: Exception) {
            // closing the remote feed is best effort
        }
        remoteHandle = null
        remote = null
    }

    override fun onAttrs(attrs: JSONObject) {
        invalidate()
        if (selfOnly) {
            attachRemote()
            return
        }
        // An empty device-position falls back to the tag default, so only voip-room starts on the
        // front camera.
        val wantFront = attrs.optString("device-position").trim()
            .let { if (it.isEmpty()) tag == "voip-room" else it == "front" }
        val nextFlash = attrs.optString("flash").trim().ifEmpty { "auto" }
        // First call: resolution, position and flash are fixed here and camera permission is
        // requested; resolution is never read again.
        if (!wantOpen) {
            wantOpen = true
            side = when (attrs.optString("resolution").trim()) { "low" -> 640; "high" -> 1920; else -> 1280 }
            front = wantFront
            flash = nextFlash
            ensureAndOpen()
            return
        }
        // Switching cameras reopens the existing pipe, while a flash change goes to the pipe
        // directly.
        if (wantFront != front) {
            front = wantFront
            open()
        }
        if (nextFlash != flash) {
            flash = nextFlash
            pipe?.setFlash(nextFlash)
        }
    }

    override fun onBox(w: Int, h: Int) {
        pipe?.setBox(w, h)
        // A new box size changes the remote triple, so the feed is reattached at the new size.
        if (selfOnly) attachRemote()
    }

    override fun onDraw(canvas: Canvas, w: Int, h: Int, scale: Float) {
        canvas.drawColor(Color.BLACK)
    }

    private fun ensureAndOpen() {
        val ctx = context ?: return
        // On denial an error event carrying the reason is emitted and no pipe is created.
        CameraPermissions.ensure(ctx, Manifest.permission.CAMERA) { granted, reason -> onAuthResult(this, granted, reason) }
    }

    private fun open() {
        val ctx = context ?: return
        // While paused nothing opens; onResume calls open again.
        if (paused) return
        // The pipe is created on first use and reused; box and flash are pushed before open with a
        // 4:3 aspect.
        val p = pipe ?: CameraPipe(ctx, listener).also { pipe = it }
        p.setBox(boxWidth, boxHeight)
        p.setFlash(flash)
        p.open(front, side, 4.0 / 3.0)
    }

    override fun onResume() {
        if (!paused) return
        paused = false
        if (wantOpen && !selfOnly) open()
    }

    override fun onPause() {
        // While CameraPermissions.requesting is true the pause is ignored and paused stays false.
        if (paused || CameraPermissions.requesting) return
        paused = true
        val p = pipe ?: return
        if (!p.isOpen()) return
        // An active recording is finished with no callback, so its result is dropped.
        if (recorder != null) finishRecord(null)
        p.close()
        emit("stop", JSONObject())
    }

    override fun onDetach() {
        detachRemote()
        if (recorder != null) finishRecord(null)
        pipe?.release()
        pipe = null
    }

    override val contextClass: String get() = if (tag == "camera") "CameraContext" else ""
    override val contextMethods: List<String> get() = if (tag == "camera") METHODS else emptyList()

    /**
     * Returns true for all four method names, each answered through reply, and false for any other
     * method.
     */
    override fun onContextCall(method: String, args: JSONObject, reply: MiniHostReply): Boolean {
        val p = pipe
        when (method) {
            "takePhoto" -> {
                if (p == null) { reply.fail("takePhoto:fail 相机还没打开"); return true }
                if (attrs.optString("mode").trim() == "scanCode") {
                    reply.fail("takePhoto:fail Not allow to invoke takePhoto in 'scanCode' mode.")
                    return true
                }
                // An unknown quality falls back to the "normal" size.
                val (w, h) = CameraPipe.QUALITY_SIDE[args.optString("quality", "normal")]
                    ?: CameraPipe.QUALITY_SIDE["normal"]!!
                // selfieMirror only counts for the front camera; the back camera always passes
                // false as the second argument.
                val mirror = CameraPipe.extraMirror(p.front, p.front && args.optBoolean("selfieMirror", true))
                p.takePhoto(w, h, mirror, newFile("jpg")) { file, err -> replyTakePhoto(reply, file, err) }
                return true
            }
            "setZoom" -> {
                if (p == null) { reply.fail("setZoom:fail 相机还没打开"); return true }
                p.setZoom(args.optDouble("zoom", 1.0)) { zoom ->
                    reply.success(JSONObject().put("zoom", zoom))
                }
                return true
            }
            "startRecord" -> {
                startRecord(args, reply)
                return true
            }
            "stopRecord" -> {
                // A result saved by the timeout is returned once, so stopRecord after a timeout
                // still succeeds.
                val late = finished
                if (late != null) {
                    finished = null
                    reply.success(late)
                    return true
                }
                if (recorder == null) { reply.fail("stopRecord:fail 没有在录像"); return true }
                finishRecord { result ->
                    if (result != null) reply.success(result)
                    else reply.fail("stopRecord:fail 录像没有写出来")
                }
                return true
            }
        }
        return false
    }

    private fun startRecord(args: JSONObject, reply: MiniHostReply) {
        val p = pipe
        if (p == null) { reply.fail("startRecord:fail 相机还没打开"); return }
        if (recorder != null) { reply.fail("startRecord:fail 已经在录像"); return }
        val ctx = context ?: run { reply.fail("startRecord:fail 宿主没有 Context"); return }
        // Audio denial does not stop recording: the sink gets audio=false and the encoder gets no
        // audio config.
        CameraPermissions.ensure(ctx, Manifest.permission.RECORD_AUDIO) { audio, _ ->
            val fw = p.frameW
            val fh = p.frameH
            if (fw <= 0) { reply.fail("startRecord:fail 相机还没出画面"); return@ensure }
            // Frames are scaled so the long side is at most 1280, e.g. 1920x1440 gives scale 0.667
            // and 1280x960, with bitrate 1280*960*30*0.12 = 4,423,680; smaller frames keep their
            // size.
            val scale = minOf(1f, 1280f / maxOf(fw, fh))
            // the encoder needs even dimensions
            val ew = ((fw * scale).toInt() and 1.inv()).coerceAtLeast(2)
            val eh = ((fh * scale).toInt() and 1.inv()).coerceAtLeast(2)
            val out = newFile("mp4")
            val thumb = newFile("jpg")
            val sink = Mp4Sink(out, audio)
            val enc = try {
                AvEncoder(ew, eh, 30, (ew * eh * 30 * 0.12).toInt(), 1,
                    if (audio) AvEncoder.AudioCfg(44100, 96000) else null, sink) { video, msg -> onRecordAudioError(sink, video, msg) }
            } catch (e: Exception) {
                reply.fail("startRecord:fail 编码器打不开：$e")
                return@ensure
            }
            val mirror = CameraPipe.extraMirror(p.front, p.front && args.optBoolean("selfieMirror", true))
            p.attachEncoder(enc.surface, ew, eh, mirror) { ok ->
                main.post {
                    // On failure the encoder is stopped and recorder stays null, so nothing needs
                    // finishing.
                    if (!ok) {
                        enc.stop()
                        reply.fail("startRecord:fail 编码器的输入画面建不起来")
                        return@post
                    }
                    enc.start()
                    // on timeout the result is kept for a later stopRecord and the page is notified
                    val timeout = Runnable { finishRecordOnTimeout(this) }
                    recorder = Recording(enc, sink, out, thumb, timeout, mirror)
                    // Timeout is clamped to 1–300 seconds with 30 by default, e.g. 0.5 becomes
                    // 1000 ms.
                    val sec = args.optDouble("timeout", 30.0).coerceIn(1.0, 300.0)
                    main.postDelayed(timeout, (sec * 1000).toLong())
                    reply.success()
                }
            }
        }
    }

    private fun finishRecord(cb: ((JSONObject?) -> Unit)?) {
        // recorder is cleared first, so repeated calls return at once, and the pending timeout is
        // cancelled.
        val r = recorder ?: return
        recorder = null
        main.removeCallbacks(r.timeout)
        val p = pipe
        if (p == null) {
            main.post { cb?.invoke(null) }
            return
        }
        // stop once the cover frame is taken or after 800 ms, whichever comes first
        val done = AtomicBoolean(false)
        fun once() = stopEncoderOnce(done, this, r, cb)
        val last = Runnable { once() }
        p.takePhoto(480, 75, r.mirror, r.thumb) { _, _ ->
            main.post { once() }
        }
        main.postDelayed(last, 800)
    }

    /**
     * Files go in a cache subfolder named from the tag, the current millis and a random number, so
     * two calls in the same millisecond still differ.
     */
    private fun newFile(ext: String): File {
        val dir = File(context?.cacheDir, "quavorio-camera").apply { mkdirs() }
        return File(dir, "${tag}_${System.currentTimeMillis()}_${(Math.random() * 1_000_000).toInt()}.$ext")
    }
}
