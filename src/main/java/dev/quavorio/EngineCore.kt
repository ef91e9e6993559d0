/*
 * Runs one native mini-render engine on its own HandlerThread and drives its frames from a
 * Choreographer on that thread. start, lifecycle, surface and run calls all post work there, so
 * every native call and most mutable fields are touched from that one thread. Each tick pumps the
 * engine once, then the frame is presented on the current tier: GPU, a direct CPU window blit, or
 * a Bitmap drawn through a hardware canvas. Failures only step down from GPU to WINDOW to BITMAP,
 * each time asking the host for a fresh Surface. Host-facing callbacks (reveal, events,
 * orientation) are posted back to the main thread and skipped once disposed is set.
 */
package dev.quavorio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 引擎内核：mini-render 原生引擎的生命周期 + 呈现管线。
 *
 * 宿主差异（新 Surface、reveal、事件转发）由 [Hooks] 注入。
 *
 * ## 线程模型
 *
 * 引擎**专属一根 engine 线程**，所有 native 调用串行在它上面；主线程只做 Surface 转发、
 * reveal 与事件回调。Surface 的装卸经 `engine` 线程排队（见 [attachSurface] / [onEngineSync]）。
 *
 * ## 呈现三档（见 [Present]）
 *
 * - `GPU`：引擎自己把画面画进 Surface。失败经 [leaveGpu] 回落。
 * - `WINDOW`：CPU 直写 Surface 窗口。
 * - `BITMAP`：CPU 拿像素 → Bitmap → lockHardwareCanvas 画出去（兜底）。
 *
 * WINDOW 接不上或直写失败时自动降档到 BITMAP。
 *
 * ## 节拍驱动
 *
 * 只有引擎说还要帧才续排 Choreographer 回调，不自旋。
 *
 * ## 首屏闸门
 *
 * [revealed] 在首张内容交过一帧后才放行 reveal。
 */
class EngineCore(
    private val context: Context,
    private val hooks: Hooks,
    private val opts: Options = Options(),
) {
    /** 引擎专属线程——native 调用的唯一书写者。 */
    private val thread = HandlerThread(TAG).apply { start() }
    /**
     * Queue for all engine work; posts fail once dispose has quit the thread, which callers see as
     * a false return from post.
     */
    val engine = Handler(thread.looper)

    /** 主线程 Handler：reveal / 事件转发 / 横竖翻转。 */
    val main = Handler(Looper.getMainLooper())

    /**
     * Gates requestFrame: while false no Choreographer callback is scheduled, so ticks stop until
     * lifecycle(0) or resume sets it again.
     */
    private var running = true

    /** 当前呈现档位。 */
    private var mode = Present.WINDOW

    /** 真正落地的后端。 */
    @Volatile var activeBackend = 1
        private set

    /** native 侧给出的后端选择说明。 */
    @Volatile var backendReason = ""
        private set

    /**
     * Clears the scheduled flag before ticking so tick and anything it calls can schedule the next
     * callback.
     */
    private val frameCallback = Choreographer.FrameCallback { nanos ->
        frameScheduled = false
        tick(nanos)
    }

    /**
     * Collects WINDOW blit durations in milliseconds, but only when opts.blitStats is on.
     */
    private val blitStats = BlitStats()

    /** 设备旋转转交给引擎。 */
    private val orientation = FullscreenOrientation(context) { rotation: Int -> applyOrientation(this, rotation) }

    /** 引擎句柄。0 = 没有引擎。 */
    var handle = 0L
        private set

    @Volatile var ready = false
        private set

    /** 当前绑着的 Surface（WINDOW / GPU 两种模式下都算）。 */
    private var surface: Surface? = null

    /** 后台停着：生命周期挂起 + 视频全停，切回来经 resume 即恢复。 */
    @Volatile var suspended = false
        private set

    @Volatile var pixelW = 0
        private set

    @Volatile var pixelH = 0
        private set

    /** 上一帧引擎是否说「还要再来」。 */
    private var wantedMore = false

    /** 当前 Surface 上是否已交过一帧并 reveal 过。engine 线程写、主线程读 → volatile。重建 Surface 时清零。 */
    @Volatile private var revealed = false

    @Volatile var disposed = false
        private set

    /**
     * True only after nativeAttachSurface returned 2; decides whether detach uses the GPU or the
     * CPU-window native detach.
     */
    private var gpuAttached = false

    /** BITMAP 档位的像素缓冲。 */
    private var bitmap: Bitmap? = null

    /** 视频宿主，首次有视频事件时才建。 */
    private var videoHost: VideoHost? = null

    // ——— 生命周期 ———

    /**
     * 起引擎：预热 → 新建 native 对象 → 设后端 → Launch 首页。
     */
    fun start(
        appDir: String,
        dataDir: String,
        homePage: String?,
        pxW: Int,
        pxH: Int,
        dpr: Float,
        options: String,
        requestedBackend: Int,
        device: DeviceInfo,
        beforeWarmup: () -> Unit = { unitResult() },
        done: (String?) -> Unit,
    ): Boolean = engine.post {
        // done runs on the engine thread here, unlike suspend, which hands its result to the main
        // thread.
        if (disposed) return@post done("已销毁")
        // 上一代 dispose 还在收尾时，等它彻底结束再建新引擎。
        EngineTeardown.awaitPrevious()
        // Choreographer 与 FrameBoost 都绑在当前（engine）线程上。
        choreographer = Choreographer.getInstance()
        boost = FrameBoost.forCurrentThread(context)

        beforeWarmup()
        MiniEngine.nativeWarmup(pxW, pxH, dpr, requestedBackend, device.totalMem, device.lowRam, device.api)
        val h = MiniEngine.nativeCreateEx(appDir, dataDir, pxW, pxH, dpr, options)
        if (h == 0L) return@post done("建引擎失败")
        MiniEngine.nativeSetDeviceInfo(h, device.totalMem, device.lowRam, device.api)
        MiniEngine.nativeSetBackend(h, requestedBackend)
        // Any backend other than 1 is treated as GPU: it is prewarmed here and selects the GPU
        // present tier below.
        if (requestedBackend != 1) {
            // GPU：首帧前先预热。
            MiniEngine.nativePrewarmGpu(h)
        }
        mode = if (requestedBackend == 1) Present.WINDOW else Present.GPU

        // On launch failure the native object is destroyed and handle stays 0, so every later call
        // short-circuits as "no engine".
        if (!MiniEngine.nativeLaunch(h, homePage)) {
            MiniEngine.nativeDestroy(h)
            return@post done("首页没打开")
        }
        handle = h
        ready = true
        // Pixel size and backend are read only after handle is published, since both helpers use
        // the handle field.
        updatePixelSize()
        refreshBackend()
        done(null)
    }

    /**
     * 后台挂起（打开别的小程序）：停帧、停视频、挂起引擎。切回来 [resume] 再恢复。
     */
    fun suspend(done: (Boolean) -> Unit) {
        // The engine-thread block reports its result later; if the post is rejected because the
        // thread has quit, done(false) is sent directly instead.
        val posted = engine.post { suspendWith(this, done) }
        if (!posted) {
            main.post { done(false) }
        }
    }

    /** 从后台回来：恢复引擎 → 刷帧重画。 */
    fun resume(resultJson: String?): Boolean = engine.post {
        // 上一代 dispose 还在收尾时，等它彻底结束再恢复。
        EngineTeardown.awaitPrevious()
        // suspended is cleared before the handle check, so lifecycle forwarding resumes even if no
        // engine exists; running stays false in that case.
        suspended = false
        val h = handle
        if (h == 0L) return@post
        val ok = MiniEngine.nativeResume(h, resultJson)
        Log.i(TAG, "▶ 恢复（从别的小程序回来）：${if (ok) "ok" else "没挂着"}")
        // Running and a forced present are restored even when nativeResume reports it was not
        // suspended.
        running = true
        needsPresent = true
        requestFrame()
    }

    /** 宿主生命周期转发：0 = 回前台，1 = 进后台，其余值原样交给引擎。 */
    fun lifecycle(bit: Int): Boolean = engine.post { applyLifecycle(this, bit) }

    fun requestFrame() {
        // frameScheduled keeps at most one callback pending; a second call before the callback
        // fires is a no-op.
        if (frameScheduled || !running || handle == 0L) return
        frameScheduled = true
        choreographer?.postFrameCallback(frameCallback)
    }

    /** 标记下一帧需要上屏。 */
    fun markNeedsPresent() {
        needsPresent = true
    }

    val isGpu: Boolean
        get() = mode == Present.GPU

    /** 把一段工作排上 engine 线程。 */
    fun onEngine(block: () -> Unit): Boolean = engine.post(block)

    /** 在 engine 线程上跑一段工作并等它完成，最多等 1 秒。 */
    fun onEngineSync(block: () -> Unit) {
        // Blocks the caller for up to one second; on timeout it returns while the block may still
        // run later, and if the post is rejected it waits the full second.
        val latch = CountDownLatch(1)
        engine.post { runAndCount(block, latch) }
        latch.await(1, TimeUnit.SECONDS)
    }

    /** 带着句柄在 engine 线程上跑一段工作，跑完请求一帧；没有引擎时什么都不做。 */
    fun run(block: (Long) -> Unit): Boolean = engine.post { runOnHandle(this, block) }

    /** 销毁引擎。`onEngineThread` 在 **engine 线程、引擎销毁之后**跑。 */
    fun dispose(onEngineThread: () -> Unit = { returnUnit() }) {
        // Set first so redrawNeeded, attachSurface, surfaceGone and queued main-thread callbacks
        // stop acting on this instance.
        if (disposed) return
        disposed = true
        orientation.enable(false)
        val dispStart = System.nanoTime()
        // Frame callback removal and surface detach finish synchronously before destruction is
        // queued, so no tick runs against a detached surface.
        onEngineSync { teardownCallbacks(this) }
        // The teardown latch is what a later start or resume waits on through awaitPrevious.
        val latch = EngineTeardown.begin(dispStart)
        engine.post { disposeNative(this, onEngineThread, latch) }
        // quitSafely still delivers messages already queued, including the teardown post above,
        // before the looper stops.
        thread.quitSafely()
    }

    // —— 尺寸 ———————————————————————————————————

    /** 从引擎读像素尺寸：高 32 位是宽，低 32 位是高。 */
    fun updatePixelSize() {
        // Example: packed 0x0000043800000960 gives pixelW 1080 and pixelH 2400.
        val packed = MiniEngine.nativePixelSize(handle)
        pixelW = (packed ushr 32).toInt()
        pixelH = (packed and 0xFFFFFFFFL).toInt()
    }

    // —— Surface 事件 —————————————————————————————————

    /**
     * 窗口重绘请求：已交过帧时在 engine 线程补画一帧后回调 `done`，
     * 最多等 [REDRAW_WAIT_MS]；`done` 只会被调一次。
     */
    fun redrawNeeded(done: Runnable) {
        // Both the timeout runnable and the engine-thread result call finish; the compare-and-set
        // lets only the first one run the callback.
        fun finish(finished: AtomicBoolean, callback: Runnable, start: Long, reason: String): Runnable =
            EngineTaskRunnable(finished, callback, start, reason)

        val finished = AtomicBoolean(false)
        val start = System.nanoTime()
        if (disposed) {
            finish(finished, done, start, "已销毁").run()
            return
        }
        // Only waits when something was already shown on this surface; a first open returns
        // immediately so the window is not held back.
        if (pixelW != 0 && revealed) {
            main.postDelayed(finish(finished, done, start, "超时"), REDRAW_WAIT_MS)
            engine.post { redrawNeededTick(this, finished, done, start) }
            return
        }
        finish(finished, done, start, "还没交过帧（第一次打开），不等").run()
    }

    /** Surface 没了：在 engine 线程上同步卸下。 */
    fun surfaceGone() {
        if (disposed) return
        onEngineSync { detach() }
    }

    /**
     * Runs on the engine thread, through onEngineSync from surfaceGone and dispose.
     */
    private fun detach() {
        // 卸下之后不再 tick，直到新 Surface 装上。
        surfaceLost = true
        if (handle != 0L) {
            if (gpuAttached) MiniEngine.nativeDetachSurface(handle)
            else MiniEngine.nativeDetachCpuWindow(handle)
        }
        gpuAttached = false
        surface = null
    }

    /** Surface 卸下后置位，下次装上 Surface 才清。 */
    private var surfaceLost = false

    /** Surface 一来就排到 engine 线程上装。 */
    fun attachSurface(s: Surface) {
        if (disposed) return
        engine.post { attach(s) }
    }

    /**
     * Runs on the engine thread; a surface arriving before start has set the handle is dropped
     * here.
     */
    fun attach(s: Surface) {
        val h = handle
        if (h == 0L) return
        surfaceLost = false
        if (mode == Present.GPU) {
            // Re-attaching the same Surface while already bound is skipped, so repeated surface
            // callbacks do not churn the GPU binding.
            if (!gpuAttached || s !== surface) {
                // On failure attachGpu has already fallen back to WINDOW and asked for a new
                // surface, so no frame is requested here.
                if (!attachGpu(s)) return
            }
        } else {
            // In BITMAP mode only the reference is stored; drawing goes through lockHardwareCanvas
            // in present.
            surface = s
            // WINDOW：直写接不上就地降到 Bitmap。
            if (mode == Present.WINDOW &&
                !MiniEngine.nativeAttachCpuWindow(h, s)
            ) {
                mode = Present.BITMAP
            }
        }
        // A newly attached surface has no content yet, so the next tick presents even if the
        // engine reports no new pixels.
        needsPresent = true
        requestFrame()
    }

    private fun attachGpu(newSurface: Surface): Boolean {
        // 已绑着旧 Surface 就先松手。
        if (gpuAttached) MiniEngine.nativeDetachSurface(handle)
        surface = newSurface
        // Attachment counts as GPU only when native returns 2; any other value takes the CPU
        // fallback below.
        gpuAttached = MiniEngine.nativeAttachSurface(handle, newSurface) == 2
        refreshBackend()
        if (gpuAttached) {
            Log.i(TAG, "🎨 GPU 上屏：$backendReason")
            hooks.onGpuAttached()
            return true
        }
        Log.i(TAG, "GPU 没选上（$backendReason），改走 CPU")
        leaveGpu()
        return false
    }

    /** 回落 CPU：卸下 GPU Surface，切到 WINDOW，向宿主要新 Surface。 */
    private fun leaveGpu() {
        // Called from attachGpu and from tick when the pump sets bit 4; the mode change is one-way
        // for this engine.
        MiniEngine.nativeDetachSurface(handle)
        gpuAttached = false
        surface = null
        mode = Present.WINDOW
        needsPresent = true
        replaceSurface()
    }

    /** 主线程上向宿主要一块新 Surface。 */
    private fun replaceSurface(): Boolean = main.post { notifyNewSurface(this) }

    private fun refreshBackend() {
        activeBackend = MiniEngine.nativeBackend(handle)
        // A null reason from native is stored as an empty string.
        backendReason = MiniEngine.nativeBackendReason(handle) ?: ""
    }

    private fun revealView() {
        // At most one reveal per surface: revealed stays set until replaceSurface clears it.
        if (opts.revealsView && !revealed) {
            revealed = true
            main.post { revealHook(this) }
        }
    }

    // —— 渲染 ——————————————————————————————

    private var frameScheduled = false

    /** 下一帧是否需要 CPU 上屏（[present]）。 */
    private var needsPresent = false

    /**
     * pump 返回位：1 = 有新像素，2 = 已上屏，4 = GPU 失败需回落，
     * 0x10 = 还要下一帧，0x20 = 有待取事件。
     */
    private fun tick(frameTimeNanos: Long) {
        // No pumping at all while there is no engine or the surface has been detached.
        if (handle == 0L || surfaceLost) return
        val pumpTick = wantedMore
        // If the previous tick wanted more frames, the next callback is booked before the pump so
        // a slow pump does not miss the following vsync.
        if (pumpTick) requestFrame()
        val pumpBegin = System.nanoTime()
        // Frame time is handed over in milliseconds.
        val pump = MiniEngine.nativePumpEx(handle, frameTimeNanos / 1_000_000L)
        // Bits 1 and 2 together: the pace log and the boost report fire only on frames that
        // produced or showed pixels.
        if (opts.pace && (pump and 3) != 0) {
            Log.i(TAG, "🎞 ${frameTimeNanos / 1000} ${System.nanoTime() / 1000} ${pumpBegin / 1000}")
        }
        // GPU fallback is handled before presenting, so the same tick already sees mode WINDOW and
        // takes the CPU branch, where present returns early because surface is now null.
        if ((pump and 4) != 0 && mode == Present.GPU) {
            refreshBackend()
            Log.w(TAG, "⚠️ GPU 回退 CPU：$backendReason")
            leaveGpu()
        }
        // GPU 自己上屏；WINDOW/BITMAP 走 CPU 拷像素路径。
        if (mode == Present.GPU) {
            needsPresent = false
            if ((pump and 2) != 0) {
                hooks.onPresented()
                revealView()
            }
        } else {
            // needsPresent stays set until a present succeeds, so failed presents are retried on
            // later ticks.
            if ((pump and 1) != 0) needsPresent = true
            if (needsPresent) present()
        }
        if ((pump and 3) != 0) boost?.report(System.nanoTime() - pumpBegin)
        if ((pump and 0x20) != 0) drainEvents()
        // Example: pump 0x12 means shown and more wanted, so a callback stays booked; pump 0x02
        // after a wanted-more tick removes the pre-booked one.
        wantedMore = (pump and 0x10) != 0
        if (wantedMore) {
            requestFrame()
        } else if (pumpTick && frameScheduled) {
            // 引擎不再要帧：撤掉本帧开头预排的回调。
            choreographer?.removeFrameCallback(frameCallback)
            frameScheduled = false
        }
    }

    /** 按当前档位把引擎像素交到 Surface 上。 */
    fun present(notifyPresented: Boolean = true) {
        val s = surface
        // Covers both a detached surface and one the platform has already invalidated;
        // needsPresent is kept for a later try.
        if (s == null || !s.isValid) return
        when (mode) {
            Present.GPU -> needsPresent = false
            Present.WINDOW -> {
                // A zero start means timing is off, so no sample is recorded.
                val blitStart = if (opts.blitStats) System.nanoTime() else 0L
                val result = MiniEngine.nativeBlitToWindow(handle)
                if (blitStart != 0L) blitStats.record((System.nanoTime() - blitStart) / 1e6f)
                if (result == 1) {
                    needsPresent = false
                    if (notifyPresented) hooks.onPresented()
                    revealView()
                    return
                }
                Log.w(TAG, "CPU 直写 Surface 失败（$result），改走 Bitmap + lockHardwareCanvas")
                // Any result other than 1 drops to BITMAP for good and asks the host for a fresh
                // surface.
                MiniEngine.nativeDetachCpuWindow(handle)
                surface = null
                mode = Present.BITMAP
                replaceSurface()
            }
            Present.BITMAP -> {
                val bmp = ensureBitmap()
                // A non-positive copy result leaves needsPresent set so the next tick tries again.
                if (MiniEngine.nativePixelsToBitmap(handle, bmp) <= 0) return
                val canvas: Canvas = try {
                    s.lockHardwareCanvas()
                } catch (e: Exception) {
                    Log.w(TAG, "lockHardwareCanvas 失败：$e")
                    return
                }
                try {
                    canvas.drawBitmap(bmp, 0f, 0f, null)
                } finally {
                    // The canvas is posted even if drawing throws, releasing the surface lock.
                    s.unlockCanvasAndPost(canvas)
                }
                needsPresent = false
                if (notifyPresented) hooks.onPresented()
                revealView()
            }
        }
    }

    /** 尺寸不对就重建 Bitmap，宽高至少为 1。 */
    private fun ensureBitmap(): Bitmap {
        val current = bitmap
        // Reuses the buffer while pixel size matches; any size change recycles it and allocates a
        // new one.
        if (current != null && current.width == pixelW && current.height == pixelH) return current
        current?.recycle()
        val w = pixelW
        val h = pixelH
        // Sizes below 1 are clamped because createBitmap rejects zero; pixelW 0 yields a 1x1
        // bitmap.
        val created = Bitmap.createBitmap(if (w < 1) 1 else w, if (h < 1) 1 else h, Bitmap.Config.ARGB_8888)
        bitmap = created
        return created
    }

    private var choreographer: Choreographer? = null

    /** 帧耗时上报，绑在 engine 线程上。 */
    private var boost: FrameBoost? = null

    /**
     * Polls until native returns null, so all queued events are delivered in one batch per tick.
     */
    private fun drainEvents() {
        val taken = arrayListOf<String>()
        while (true) {
            taken.add(MiniEngine.nativePollEvent(handle) ?: break)
        }
        // Events are matched by substring on the raw JSON text; video events go to the lazily
        // created VideoHost in order.
        for (ev in taken) if (ev.contains("\"type\":\"video")) video().onEvent(ev)
        // 只看最后一条视频全屏事件，决定是否开启横竖翻转。
        val fullscreenEvent = taken.lastOrNull { it.contains("\"type\":\"videoFullscreen\"") }
        if (fullscreenEvent != null) {
            val fullScreen = fullscreenEvent.contains("\"fullScreen\":true")
            main.post { enableOrientation(this, fullScreen) }
        }
        if (taken.isNotEmpty()) {
            // The host receives every event from the batch, including video ones already routed
            // above.
            main.post { deliverEvents(this, taken) }
        }
    }

    /** 视频宿主懒建：视图事件转回引擎，要帧时在 engine 线程请求一帧。 */
    private fun video(): VideoHost =
        videoHost ?: VideoHost(
            { key: String, name: String, detail: JSONObject ->
                run { h -> MiniEngine.nativeNativeViewEvent(h, key, name, detail.toString()) }
            },
            { engine.post { requestFrame() } },
        ).also { videoHost = it }

    /**
     * Device figures passed to both warmup and the created engine.
     */
    data class DeviceInfo(
        val totalMem: Long,
        val lowRam: Boolean,
        val api: Int,
    )

    /**
     * Host callbacks; all are called on the main thread except onGpuAttached and onPresented,
     * which run on the engine thread.
     */
    interface Hooks {
        fun newSurface()

        fun onEvents(events: List<String>)

        fun onGpuAttached() {}

        fun onPresented() {}

        fun reveal()
    }

    /**
     * revealsView off means reveal is never called; pace and blitStats only enable logging and
     * timing.
     */
    data class Options(
        val revealsView: Boolean = true,
        val pace: Boolean = false,
        val blitStats: Boolean = false,
    )

    /**
     * Presentation tiers; the code only moves from GPU to WINDOW and from WINDOW to BITMAP.
     */
    enum class Present {
        GPU,
        WINDOW,
        BITMAP,
    }

    internal companion object {
        /**
         * Longest time redrawNeeded holds the window before calling done anyway.
         */
        const val REDRAW_WAIT_MS = 250L
        const val TAG = "mini-render"

        // Steps that the Java dispatchers (EngineCoreActionRunnable, EngineCoreSupplier,
        // EngineCoreDispatchRunnable, EngineCoreTask, EngineTaskRunnable, BooleanDispatchRunnable,
        // SizeLongFunction) run: each does what the block named in its comment does.

        /** start's FullscreenOrientation block, on the engine thread with the handle. */
        @JvmStatic fun deviceOrientation(rotation: Int, h: Long): Any = MiniEngine.nativeDeviceOrientation(h, rotation)

        /** FullscreenOrientation's callback: the rotation goes to the engine thread (MixedDispatchCallback). */
        @JvmStatic fun applyOrientation(c: EngineCore, rotation: Int): Any = c.run { h -> deviceOrientation(rotation, h) }

        /** start's default beforeWarmup: nothing runs before the warm-up (ModuleSupplier). */
        @JvmStatic fun unitResult(): Any = Unit

        /** dispose's default onEngineThread: nothing extra on the engine thread (ModuleSupplier). */
        @JvmStatic fun returnUnit(): Any = Unit

        /** video()'s emit block: a video event goes back to its component (ReplyAdapter kind 0). */
        @JvmStatic fun sendViewEvent(key: String, name: String, detail: JSONObject, h: Long): Any =
            MiniEngine.nativeNativeViewEvent(h, key, name, detail.toString())

        /** onEngine's block, run on the engine thread (BackgroundRunnable). */
        @JvmStatic fun runBlock(block: () -> Unit) = block()

        /** lifecycle's engine-thread block (IntArgRunnable). */
        @JvmStatic fun applyLifecycle(c: EngineCore, bit: Int) {
            // 挂起期间不转发前后台切换。
            if (c.suspended && bit < 2) return
            // Only 0 and 1 change the running flag; values 2 and up are passed to the engine
            // untouched and request a frame only if frames are already allowed.
            if (bit == 0) c.running = true
            if (bit == 1) {
                c.running = false
                c.videoHost?.pauseAll()
            }
            if (c.handle == 0L) return
            if (bit < 2) Log.i(TAG, if (bit == 0) "🔁 生命周期：宿主报回前台" else "🔁 生命周期：宿主报进后台")
            MiniEngine.nativeLifecycle(c.handle, bit)
            if (bit >= 2 && c.running) c.requestFrame()
            // 回前台刷一帧并重新上屏。
            if (bit == 0) {
                c.needsPresent = true
                c.requestFrame()
            }
        }

        /** suspend's engine-thread block. */
        @JvmStatic fun suspendWith(c: EngineCore, done: (Boolean) -> Unit) {
            c.running = false
            c.suspended = true
            c.videoHost?.pauseAll()
            // Reports false without a native call when no engine exists.
            val ok = c.handle != 0L && MiniEngine.nativeSuspend(c.handle)
            Log.i(TAG, "⏸ 挂起（打开别的小程序）：${if (ok) "ok" else "没挂上"}")
            c.main.post { done(ok) }
        }

        /** suspend's main-thread answer. */
        @JvmStatic fun invokeBoolean(done: (Boolean) -> Unit, ok: Boolean) = done(ok)

        /** suspend's answer when the engine thread has quit. */
        @JvmStatic fun reportSuspendFalse(done: (Boolean) -> Unit) = done(false)

        /** run's engine-thread block: the block gets the handle, then a frame is requested. */
        @JvmStatic fun runOnHandle(c: EngineCore, block: (Long) -> Unit) {
            // Reads handle on the engine thread at run time, so blocks queued before dispose's
            // teardown still see a live handle and later ones see 0.
            val h = c.handle
            if (h != 0L) {
                block(h)
                c.requestFrame()
            }
        }

        /** dispose's synchronous engine-thread step: no more ticks, surface detached. */
        @JvmStatic fun teardownCallbacks(c: EngineCore): Any {
            c.choreographer?.removeFrameCallback(c.frameCallback)
            return c.detach()
        }

        /** surfaceGone's engine-thread step. */
        @JvmStatic fun detachSurfaceResult(c: EngineCore): Any = c.detach()

        /** redrawNeeded's finish: only the first of timeout and engine result calls back. */
        @JvmStatic fun finishRedraw(finished: AtomicBoolean, callback: Runnable, start: Long, reason: String) {
            if (!finished.compareAndSet(false, true)) return
            callback.run()
            // Elapsed nanoseconds to milliseconds with one decimal: 1,234,567 ns becomes 12
            // after integer division, then 1.2 ms.
            Log.i(TAG, "🪟 窗口等引擎首帧 ${(System.nanoTime() - start) / 100000 / 10.0}ms（$reason）")
        }

        /** redrawNeeded's engine-thread block: tick now, then finish on main. */
        @JvmStatic fun redrawNeededTick(c: EngineCore, finished: AtomicBoolean, done: Runnable, start: Long) {
            val reason: String
            if (c.handle != 0L && c.surface != null) {
                // Drops any pending callback and ticks synchronously so the redraw happens now
                // rather than on the next vsync.
                c.choreographer?.removeFrameCallback(c.frameCallback)
                c.frameScheduled = false
                c.tick(System.nanoTime())
                reason = "已交帧"
            } else {
                reason = "还没有引擎 / Surface"
            }
            c.main.post(EngineTaskRunnable(finished, done, start, reason))
        }

        /** replaceSurface's main-thread block: the new surface must present again before reveal. */
        @JvmStatic fun notifyNewSurface(c: EngineCore) {
            // revealed is cleared on the main thread just before asking the host, so the new
            // surface must present again before reveal fires.
            if (c.disposed) return
            c.revealed = false
            c.hooks.newSurface()
        }

        /** revealView's main-thread block. */
        @JvmStatic fun revealHook(c: EngineCore) {
            if (!c.disposed) c.hooks.reveal()
        }

        /** drainEvents' main-thread block for the last videoFullscreen event. */
        @JvmStatic fun enableOrientation(c: EngineCore, fullScreen: Boolean) {
            if (!c.disposed) c.orientation.enable(fullScreen)
        }

        /** The video host's frame request: a frame is requested on the engine thread. */
        @JvmStatic fun postVideoFrame(c: EngineCore): Boolean = c.engine.post(EngineCoreActionRunnable(c, 1))

        /** The engine-thread step postVideoFrame posts. */
        @JvmStatic fun requestFrameOnEngine(c: EngineCore) = c.requestFrame()

        /** dispose's engine-thread teardown: video, native engine, boost, bitmap, then the caller's block. */
        @JvmStatic fun disposeNative(c: EngineCore, onEngineThread: () -> Unit, latch: CountDownLatch) {
            val teardownStart = System.nanoTime()
            c.videoHost?.release()
            c.videoHost = null
            val h = c.handle
            if (h != 0L) MiniEngine.nativeDestroy(h)
            c.handle = 0L
            c.boost?.close()
            c.boost = null
            c.bitmap?.recycle()
            c.bitmap = null
            onEngineThread()
            EngineTeardown.done(latch, teardownStart)
        }

        /** drainEvents' main-thread step: the whole batch goes to the host. */
        @JvmStatic fun deliverEvents(c: EngineCore, taken: java.util.ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            if (!c.disposed) c.hooks.onEvents(taken as List<String>)
        }

        /** attachSurface's engine-thread step. */
        @JvmStatic fun attachSurfaceOnEngine(c: EngineCore, s: Surface) = c.attach(s)

        /** Resume with the result JSON handed back by the other mini-program. */
        @JvmStatic fun resumeWith(c: EngineCore, resultJson: String) = c.resume(resultJson)

        /** frameCallback's body (FrameCallbackDispatcher kind 0). */
        @JvmStatic fun onFrame(c: EngineCore, nanos: Long) = c.frameCallback.doFrame(nanos)

        /** onEngineSync's engine-thread block (LatchTask kind 0): runs it and always releases the latch. */
        @JvmStatic fun runAndCount(block: () -> Unit, latch: CountDownLatch) {
            try { block() } finally { latch.countDown() }
        }
    }
}
