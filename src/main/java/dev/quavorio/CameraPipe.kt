/*
 * Drives a Camera2 capture into one GLES texture target on a dedicated handler thread, and each
 * frame fans that texture out to three consumers: a cover-cropped preview readback, an optional
 * encoder window surface paced to a frame rate, and queued photo readbacks that are
 * JPEG-compressed on their own thread. Most public calls post onto the handler, so device,
 * session, request, enc and photos are only touched there. Opening runs open → openCamera callback
 * → startSession → applyRequest. Flash, torch and zoom changes all reissue the stored request
 * builder through applyRequest. release sets released at once, then tears everything down and
 * quits the thread.
 */
package dev.quavorio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 相机控制器：同一条 GLES 帧流水线同时供给
 *  - 预览（onPreview，按取景盒子 cover 裁剪，可左右镜像）
 *  - 录像（attachEncoder 挂上的编码器输入 Surface）
 *  - 拍照（从纹理直接读出一帧，压 JPEG 落盘）
 * 变焦走 Camera2（CONTROL_ZOOM_RATIO，或裁传感器区域 SCALER_CROP_REGION）。
 */
class CameraPipe(private val ctx: Context, private val listener: Listener) {

    interface Listener {
        fun onOpened(maxZoom: Double)
        fun onFirstFrame()
        fun onPreview(pixels: ByteBuffer, w: Int, h: Int)
        fun onError(msg: String, noPermission: Boolean)
    }

    /**
     * One queued still capture: side caps the longer output edge, quality is the JPEG quality, and
     * done receives either the written file or an error message.
     */
    class Photo(val side: Int, val quality: Int, val mirror: Boolean, val file: File, val done: (File?, String?) -> Unit)

    /** 编码器输入 Surface 及为它建的 EGL 窗口表面；lastNs 是上一帧送出的时间戳 */
    class Enc(val surface: Surface, val egl: EGLSurface, val w: Int, val h: Int,
              val mirror: Boolean, val fps: Int) {
        /**
         * Zero means no frame has been sent yet; onFrame uses this both to pace frames and to
         * derive the next timestamp.
         */
        var lastNs = 0L
    }

    /**
     * Started at construction; the GL context, camera callbacks and frame loop all run on its
     * looper until release quits it.
     */
    private val thread = HandlerThread("mini-camera").apply { start() }
    private val handler = Handler(thread.looper)
    private val gl = GlFrameReader(handler)

    // ---- 状态 ----
    private var device: CameraDevice? = null
    /**
     * True from openCamera until a device callback arrives or the camera is closed, so isOpen
     * already reports true while an open is pending.
     */
    private var opening = false
    /**
     * Bumped by every close, so a device whose open a later open, close or release replaced is
     * closed on arrival.
     */
    private var openSeq = 0
    /**
     * Written from the caller's thread in release, before teardown is posted, so pending open
     * callbacks and frames bail out.
     */
    private var released = false
    private var chars: CameraCharacteristics? = null
    private var request: CaptureRequest.Builder? = null
    private var session: CameraCaptureSession? = null
    private var target: GlFrameReader.Target? = null
    /**
     * Modes in use are "auto", "on", "torch" and "off"; torch() writes only "torch" or "off",
     * while setFlash stores any string.
     */
    private var flash = "auto"
    /**
     * Refreshed on every completed capture; takePhoto reads it only when flash is "auto".
     */
    private var aeFlashRequired = false
    private var zoom = 1.0
    private var maxZoom = 1.0
    private val photos = ArrayList<Photo>()
    private var enc: Enc? = null
    /** 预览画面是否左右镜像（跨线程读写，故 @Volatile） */
    @Volatile var previewMirror = false
    /** 实时预览开关（跨线程读写，故 @Volatile） */
    @Volatile var previewEnabled = true
    /**
     * Reset on each open so onFirstFrame fires once per opened camera.
     */
    private var firstFrame = true
    var frameW = 0
        private set
    var frameH = 0
        private set
    /**
     * Ends up holding the chosen camera's real facing, which differs from the request when open
     * falls back to another lens.
     */
    var front = false
        private set
    /** 预览目标盒子的像素尺寸（setBox 写、帧循环读）；0×0 = 盒子未布局。 */
    @Volatile private var boxW = 0
    @Volatile private var boxH = 0

    /**
     * The GL context must be created on the handler thread; if it fails, target stays null and
     * open reports an error.
     */
    init {
        // GLES 上下文在 handler 线程上建
        handler.post {
            if (!gl.init()) {
                Log.w(TAG, "📷 建不了 GLES 上下文：相机出不了画面")
            } else {
                target = gl.Target { onFrame() }
            }
        }
    }

    fun getHandler(): Handler = handler

    /**
     * Also true while an open is pending, before any device exists.
     */
    fun isOpen(): Boolean = device != null || opening

    fun maxZoom(): Double = maxZoom

    /**
     * Not posted; the volatile fields are read by onFrame, and either side being 0 skips preview
     * readback.
     */
    fun setBox(boxW: Int, boxH: Int) {
        this.boxW = boxW
        this.boxH = boxH
    }

    fun setEffects(params: FrameEffects.Params?) {
        gl.setEffects(params)
    }

    // ---- 打开 ----

    /** 开相机：按朝向选摄像头，输出尺寸按长边上限 maxSide 与宽高比 ratio 挑（见 [pickSize]）。 */
    @SuppressLint("MissingPermission")
    fun open(front: Boolean, maxSide: Int, ratio: Double = 4.0 / 3): Boolean = handler.post {
        if (released) return@post
        // Keeps the encoder surface so recording can continue across a camera switch.
        closeNow(keepEncoder = true)
        this.front = front
        val tg = target
        if (tg == null) { listener.onError("相机画面通道没建起来（GLES）", false); return@post }
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        var id: String? = null
        try {
            // Takes the first id with the requested facing, otherwise the first id; any exception
            // is swallowed and leaves id null.
            id = mgr.cameraIdList.firstOrNull { mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing }
                ?: mgr.cameraIdList.firstOrNull()
        } catch (e: Exception) { }
        if (id == null) { listener.onError("没有可用的摄像头", false); return@post }
        val ch = mgr.getCameraCharacteristics(id)
        chars = ch
        this.front = ch.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        // sensor 朝向 90/270 => 竖屏下输出的宽高要对调算 crop
        val rot = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = map?.getOutputSizes(SurfaceTexture::class.java)
        if (sizes == null) { listener.onError("摄像头没有可用的预览尺寸", false); return@post }
        // Sensor rotation 90 or 270 gives true, 0 or 180 gives false.
        val portrait = rot % 180 == 90
        val best = pickSize(sizes, maxSide, ratio, portrait)
        tg.setSize(best.width, best.height)   // OES 缓冲按采集尺寸开
        // Frame size is stored upright: a 1920×1080 buffer with rotation 90 gives frameW 1080 and
        // frameH 1920.
        frameW = if (portrait) best.height else best.width
        frameH = if (portrait) best.width else best.height
        maxZoom = maxZoomOf(ch)
        firstFrame = true
        opening = true
        val seq = openSeq
        try {
            mgr.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    // The pipe was released or closed, or another open began, while opening, so
                    // the new device is closed instead of used.
                    if (released || seq != openSeq) { d.close(); return }
                    opening = false
                    device = d
                    startSession(d, tg)
                }
                override fun onDisconnected(d: CameraDevice) {
                    opening = false; d.close()
                    // Only clears device if it is the current one, so a callback for an older
                    // device cannot drop a newer one.
                    if (device === d) device = null
                    listener.onError("摄像头被别的应用占用或断开了", false)
                }
                override fun onError(d: CameraDevice, err: Int) {
                    opening = false; d.close()
                    if (device === d) device = null
                    listener.onError("打开摄像头失败（$err）", false)
                }
            }, handler)
        } catch (e: SecurityException) {
            opening = false
            // Only this path sets the permission flag to true.
            listener.onError("没有相机权限", true)
        } catch (e: Exception) { opening = false; listener.onError("打开摄像头失败：$e", false) }
    }

    // ---- 会话 ----

    private fun startSession(d: CameraDevice, tg: GlFrameReader.Target) {
        try {
            // The builder is kept in request so applyRequest can change flash and zoom and
            // resubmit it.
            val req = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            req.addTarget(tg.surface)
            req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            request = req
            // 只有纹理一路输出；拍照从纹理读帧
            d.createCaptureSession(
                listOf(tg.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        // The session is dropped if the pipe was released or another device
                        // replaced d in the meantime.
                        if (released || device !== d) { s.close(); return }
                        session = s
                        applyRequest()
                        listener.onOpened(maxZoom)
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        listener.onError("相机会话配置失败", false)
                    }
                },
                handler,
            )
        } catch (e: CameraAccessException) {
            listener.onError("打开摄像头失败：$e", false)
        }
    }

    /** 按当前闪光 / 变焦重建重复请求 */
    private fun applyRequest(torch: Boolean = flash == "torch") {
        // Returns quietly before a session exists; flash and zoom set earlier are stored and
        // applied by onConfigured's call.
        val req = request ?: return
        val s = session ?: return
        val ch = chars
        val hasFlash = ch?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        // AE 保持开启，auto 闪光要靠它报出的状态判断
        req.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        // Only torch lights the LED here; "on" and "auto" are applied in takePhoto by calling this
        // with torch = true.
        req.set(CaptureRequest.FLASH_MODE, if (torch && hasFlash) CaptureRequest.FLASH_MODE_TORCH
            else CaptureRequest.FLASH_MODE_OFF)
        applyZoom(req)
        try {
            s.setRepeatingRequest(req.build(), results, handler)
        } catch (e: Exception) {
            Log.w(TAG, "📷 更新相机参数失败 $e")
        }
    }

    private fun applyZoom(req: CaptureRequest.Builder) {
        val z = zoom.coerceIn(1.0, maxZoom)
        // Uses the zoom ratio control on API 30+ when the camera reports a range; otherwise it
        // crops the active array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            chars?.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null) {
            req.set(CaptureRequest.CONTROL_ZOOM_RATIO, z.toFloat())
            return
        }
        val ch = chars ?: return
        val full = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
        // A centered crop: a 4000×3000 array at z = 2 gives 2000×1500 starting at left + 1000, top
        // + 750.
        val w = (full.width() / z).roundToInt(); val h = (full.height() / z).roundToInt()
        val x = full.left + (full.width() - w) / 2; val y = full.top + (full.height() - h) / 2
        req.set(CaptureRequest.SCALER_CROP_REGION, Rect(x, y, x + w, y + h))
    }

    // ---- 录像编码器 ----

    fun attachEncoder(s: Surface, w: Int, h: Int, mirror: Boolean, fps: Int = 30, done: (Boolean) -> Unit): Boolean =
        handler.post {
            // Any previous encoder's EGL surface is destroyed before it is replaced.
            detachNow()
            val egl = gl.windowSurface(s)
            if (egl == EGL14.EGL_NO_SURFACE) { done(false); return@post }
            // fps is clamped to 1..60, so the period in onFrame is never a division by zero.
            enc = Enc(s, egl, w, h, mirror, fps.coerceIn(1, 60))
            done(true)
        }

    fun detachEncoder(done: () -> Unit = { noOpUnit() }): Boolean = handler.post { detachEncoderAndRun(this, done) }

    // ---- 关闭（在 handler 线程）----

    fun close(): Boolean = handler.post { closeNow() }

    /**
     * Order is encoder (unless kept), then session, then device.
     */
    private fun closeNow(keepEncoder: Boolean = false) {
        if (!keepEncoder) detachNow()
        try { session?.close() } catch (e: Exception) { }
        session = null
        request = null
        device?.close(); device = null
        opening = false; openSeq++
    }

    private fun detachNow() {
        val e = enc ?: return
        gl.destroySurface(e.egl)
        enc = null
    }

    fun release() {
        released = true
        handler.post {
            closeNow()
            // Photos still queued get an error callback instead of being dropped silently.
            photos.forEach { it.done(null, "相机已关闭") }
            photos.clear()
            target?.release(); target = null
            gl.release()
            // quitSafely still runs messages that are already due, then stops the looper.
            thread.quitSafely()
        }
    }

    private val results = object : CameraCaptureSession.CaptureCallback() {
        // Runs on the handler, since setRepeatingRequest was given that handler.
        override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, result: TotalCaptureResult) {
            // auto 模式下由 AE 判断主闪该不该开
            aeFlashRequired = result.get(CaptureResult.CONTROL_AE_STATE) ==
                CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
        }
    }

    // ---- 帧循环 ----

    private fun onFrame() {
        val tg = target ?: return
        if (released) return
        // A failed texture update skips this frame entirely.
        try { tg.update() } catch (e: Exception) { return }
        // frameW stays 0 until open has picked a size.
        if (frameW <= 0) return
        if (firstFrame) { firstFrame = false; listener.onFirstFrame() }
        val bw = boxW; val bh = boxH
        // 预览：按取景盒子 cover 裁剪
        if (previewEnabled && bw > 0 && bh > 0) {
            val m = GlFrameReader.coverCrop(frameW, frameH, bw, bh, previewMirror)
            try { tg.readLatest(bw, bh, m) { buf -> listener.onPreview(buf, bw, bh) } }
            catch (e: Exception) { Log.w(TAG, "📷 读帧失败 $e") }
        }
        // 录像：按编码器帧率喂输入 Surface
        enc?.let { e ->
            val now = System.nanoTime(); val period = 1_000_000_000L / e.fps
            if (now - e.lastNs >= period * 9 / 10) {
                // Timestamps rise by at least one period: if last = 100 ms, now = 131 ms and
                // period = 33.3 ms, then pts = 133.3 ms.
                val pts = if (e.lastNs == 0L) now else maxOf(now, e.lastNs + period)
                e.lastNs = pts
                val m = GlFrameReader.coverCrop(frameW, frameH, e.w, e.h, e.mirror)
                gl.drawTo(tg, e.egl, e.w, e.h, m, pts)
            }
        }
        // 拍照：从本帧纹理直接读出
        if (photos.isNotEmpty()) {
            // Copy-then-clear makes each queued photo get shot exactly once, from this frame.
            val batch = ArrayList(photos); photos.clear()
            batch.forEach { shoot(tg, it) }
        }
    }

    /** 手电开关 */
    fun torch(on: Boolean): Boolean = handler.post { setTorch(this, on) }

    fun setZoom(zoom: Double, done: (Double) -> Unit): Boolean = handler.post {
        // Before open, maxZoom is 1.0, so any value clamps to 1.0.
        this.zoom = zoom.coerceIn(1.0, maxZoom)
        applyRequest()
        done(this.zoom)
    }

    // ---- 拍照（handler 线程）----

    fun takePhoto(side: Int, quality: Int, mirror: Boolean, file: File, done: (File?, String?) -> Unit): Boolean =
        handler.post {
            // Requires a configured session; before that, the request fails at once.
            if (session == null) { done(null, "相机还没开好"); return@post }
            val p = Photo(side, quality, mirror, file, done)
            val hasFlash = chars?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            // Flash is used only on a rear camera with a flash unit, in mode "on", or in "auto"
            // when AE reported flash required.
            val flashOn = hasFlash && !front && (flash == "on" || (flash == "auto" && aeFlashRequired))
            if (flashOn) {
                // 先开手电补光，过 FLASH_MS 再取帧，稍后恢复原请求
                applyRequest(true)
                // The torch goes on now, the photo is queued 450 ms later and taken on the next
                // frame, and the normal request returns 120 ms after queueing.
                handler.postDelayed({ queuePhoto(this, p) }, FLASH_MS)
            } else {
                photos.add(p)
            }
        }

    /** 闪光灯模式（在 handler 线程变更） */
    fun setFlash(mode: String): Boolean = handler.post { applyFlashMode(this, mode) }

    private fun shoot(tg: GlFrameReader.Target, p: Photo) {
        // Only downscales: side 1280 on a 1080×1920 frame gives scale 0.667 and a 720×1280 output,
        // while side 4096 keeps scale 1.
        val scale = min(1f, p.side.toFloat() / max(frameW, frameH))
        // Each edge is at least 2 pixels.
        val ow = max(2, (frameW * scale).roundToInt()); val oh = max(2, (frameH * scale).roundToInt())
        val bmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        try {
            // The full frame is read with no crop, optionally mirrored, and copied into the bitmap
            // inside the read callback.
            tg.readLatest(ow, oh, GlFrameReader.cropMatrix(1f, 1f, 0f, 0f, p.mirror)) { buf -> fillBitmapFromBuffer(bmp, buf) }
        } catch (e: Exception) { bmp.recycle(); p.done(null, "读帧失败：$e"); return }
        // 后台线程压 JPEG 落盘，无论成败都回收位图
        Thread(Runnable { writePhotoFile(p, bmp) }, "mini-photo").start()
    }

    companion object {
        const val FLASH_MS = 450L
        const val TAG = "mini-render"

        /**
         * Maps a preset name to a (longest side, JPEG quality) pair, matching takePhoto's side and
         * quality arguments.
         */
        val QUALITY_SIDE = mapOf(
            "original" to (4096 to 95), "high" to (1920 to 90),
            "normal" to (1280 to 85), "low" to (640 to 70),
        )

        /** 在长边不超过 maxSide 的候选里（全都超出就取全部）挑宽高比最接近 targetRatio 的，
         *  比例相当时取长边最接近 maxSide 的；rotated 不参与挑选。 */
        fun pickSize(sizes: Array<Size>, maxSide: Int, targetRatio: Double, rotated: Boolean): Size {
            // Always ≥ 1, whatever the orientation, so portrait and landscape sizes compare
            // equally.
            fun ratio(s: Size) = max(s.width, s.height).toDouble() / min(s.width, s.height)
            val inCap = sizes.filter { max(it.width, it.height) <= maxSide }
            val list = inCap.ifEmpty { sizes.toList() }
            // Ratio error is bucketed in tenths of a log: at target 4/3, 1440×1080 scores 0 and
            // 1920×1080 scores 3, so with maxSide 1920 the 1440×1080 size wins even though it is
            // 480 away on the long side.
            return list.minWithOrNull(compareBy<Size>(
                { (abs(ln(ratio(it) / targetRatio)) * 10).roundToInt() },
                { abs(max(it.width, it.height) - maxSide) },
            )) ?: sizes.first()
        }

        /**
         * Prefers the zoom ratio range upper bound on API 30+; otherwise uses max digital zoom,
         * defaulting to 1.
         */
        fun maxZoomOf(c: CameraCharacteristics): Double {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val range = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                if (range != null) return range.upper.toDouble()
            }
            return (c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f).toDouble()
        }

        /**
         * True exactly when the requested mirroring differs from the lens being front-facing.
         */
        fun extraMirror(front: Boolean, requested: Boolean) = front != requested

        // Single steps of the pipe, run as CameraPipeActionRunnable on its handler.
        @JvmStatic fun reapplyRequest(p: CameraPipe) = p.applyRequest()
        /** shoot's background step: the JPEG goes to the photo's file, the bitmap is always recycled. */
        @JvmStatic fun writePhotoFile(p: Photo, bmp: Bitmap) {
            try {
                FileOutputStream(p.file).use { bmp.compress(Bitmap.CompressFormat.JPEG, p.quality, it) }
                // done runs on the mini-photo thread, not on the handler.
                p.done(p.file, null)
            } catch (e: Exception) { p.done(null, "$e") } finally { bmp.recycle() }
        }
        /** The photo read's block: the frame's pixels go into the bitmap (MixedDispatchCallback). */
        @JvmStatic fun fillBitmapFromBuffer(bmp: Bitmap, buf: ByteBuffer): Any {
            buf.rewind()
            bmp.copyPixelsFromBuffer(buf)
            return Unit
        }
        /** takePhoto with flash: queue the photo for the next frame, the normal request returns 120 ms later. */
        @JvmStatic fun queuePhoto(pipe: CameraPipe, p: Photo) {
            pipe.photos.add(p)
            pipe.handler.postDelayed({ pipe.applyRequest() }, 120L)
        }
        /** detachEncoder's handler-thread block. */
        @JvmStatic fun detachEncoderAndRun(pipe: CameraPipe, done: () -> Unit) { pipe.detachNow(); done() }
        /** detachEncoder's default done: nothing follows the detach (ModuleSupplier). */
        @JvmStatic fun noOpUnit(): Any = Unit
        /** setFlash's handler-thread block. */
        @JvmStatic fun applyFlashMode(pipe: CameraPipe, mode: String) { pipe.flash = mode; pipe.applyRequest() }
        @JvmStatic fun initGl(p: CameraPipe) { if (p.gl.init()) p.target = p.gl.Target { p.onFrame() } }
        /** The GL target's frame block. */
        @JvmStatic fun onFrameAsync(p: CameraPipe): Any = p.onFrame()
        @JvmStatic fun closeAsync(p: CameraPipe) { p.close() }
        @JvmStatic fun releaseNow(p: CameraPipe) = p.release()
        /** torch's block. */
        @JvmStatic fun setTorch(p: CameraPipe, on: Boolean) {
            // Turning the torch off sets "off", so a previous "auto" or "on" mode is not restored.
            p.flash = if (on) "torch" else "off"
            p.applyRequest()
        }
        /** onFrame's readLatest block: the cropped preview goes to the listener. */
        @JvmStatic fun dispatchPreview(p: CameraPipe, bw: Int, bh: Int, buf: ByteBuffer): Any = p.listener.onPreview(buf, bw, bh)
        /** pickSize's second key: distance of the long side from maxSide. */
        fun sideDistanceComparable(maxSide: Int, s: Size): Comparable<*> = abs(max(s.width, s.height) - maxSide)
    }
}
