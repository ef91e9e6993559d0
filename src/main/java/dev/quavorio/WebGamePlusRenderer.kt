/*
 * Runs a native game engine that replays base64 batches and presents frames into a SurfaceView.
 * Every engine call runs on a dedicated HandlerThread. start creates the engine handle. The
 * surface callbacks attach and detach the window. replayAsync and replaySync send batches to
 * replay, which blits, drains engine events and schedules a Choreographer frame whose tick pumps
 * the engine. Only the engine thread changes the handle, surface and flag fields; dispose sets a
 * volatile flag and tears the engine down on that thread.
 */
package dev.quavorio

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 游戏的高性能+ 渲染端：引擎跑在独立 HandlerThread，上屏由 Choreographer 帧回调驱动。
 * surface 跟随本组件 View 大小。replayAsync 即发即忘；replaySync 阻塞等结果。
 */
class WebGamePlusRenderer(private val host: FrameLayout, private val dir: String, private val dataDir: String) {
    /**
     * Carries onFirstFrame and evalJS calls to the UI thread; the engine thread never invokes them
     * directly.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Started at construction and quit only by the teardown task that dispose posts.
     */
    private val thread = HandlerThread("mini-game-plus").apply { start() }
    private val engine = Handler(thread.looper)

    /**
     * Zero means the engine is not created yet, failed to be created, or was destroyed; every
     * native call checks this first or is reached only after such a check.
     */
    private var handle = 0L
    private var surface: Surface? = null
    /**
     * False while backgrounded, which stops replay from blitting and requestFrame from scheduling.
     */
    private var running = true
    /**
     * Set after attach, resize and returning to the foreground, so replay also blits when the
     * engine reports only bit 2; only a blit result of 1 clears it.
     */
    private var forceBlit = false
    /**
     * Stops the same frame callback from being registered twice; the callback clears it before
     * calling tick.
     */
    private var scheduled = false
    private var firstFrameSent = false
    /**
     * Obtained on the engine thread in start, so frame callbacks also run on the engine thread.
     */
    private var choreographer: Choreographer? = null
    /**
     * Volatile because dispose writes it on the caller's thread, while the engine and main threads
     * read it.
     */
    @Volatile private var disposed = false

    /**
     * Index 0 puts the SurfaceView below the host's other children, and it fills the host.
     */
    private val sv: SurfaceView = SurfaceView(host.context).also {
        host.addView(it, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        it.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(holder: SurfaceHolder, f: Int, width: Int, height: Int) {
                val surface = holder.surface
                // Kind 24 falls into DispatchRunnable's default branch, which calls attach on the
                // engine thread.
                engine.post(DispatchRunnable(24, this@WebGamePlusRenderer, surface))
            }
            // Blocks the UI thread for up to one second, so the engine usually detaches before
            // this callback returns and the surface goes away.
            override fun surfaceDestroyed(holder: SurfaceHolder) { sync { detach() } }
        })
    }

    var onFirstFrame: (() -> Unit)? = null
    /** 回放里 JS 分发要进主线程。 */
    var evalJS: ((String) -> Unit)? = null

    /** 记下 surface；引擎已建时接上窗口，并强制下次上屏。 */
    internal fun attach(surface: Surface) {
        this.surface = surface
        // With no engine yet, the surface is only stored; start attaches it once the handle
        // exists.
        if (handle == 0L) return
        MiniGame.nativeAttachWindow(handle, surface)
        forceBlit = true
    }

    /** 上屏；首帧成功时在主线程通知 onFirstFrame。 */
    private fun blit() {
        // A result of 1 means presented, and a negative result is logged as a failure. Any other
        // value leaves forceBlit set, so a later redraw-only batch tries again.
        val r = MiniGame.nativeBlit(handle)
        when {
            r == 1 -> {
                forceBlit = false
                // firstFrameSent limits this to one notification; the disposed check on the main
                // thread drops it if dispose ran in between.
                if (!firstFrameSent) { firstFrameSent = true; Log.i(TAG, "🎮 第一帧上屏（高性能+）"); main.post { if (!disposed) onFirstFrame?.invoke() } }
            }
            r < 0 -> Log.w(TAG, "上屏失败（$r）")
        }
    }

    private fun detach() {
        if (handle != 0L) MiniGame.nativeDetachWindow(handle)
        surface = null
    }

    /**
     * Returns whether the task was queued, not whether the engine was created; a failed creation
     * leaves handle at 0 and logs "失败".
     */
    fun start(w: Int, h: Int, density: Float, options: String): Boolean =
        engine.post { startTask(this, w, h, density, options) }

    /** 登记下一帧回调（尚未登记、在前台且引擎可用时）。 */
    private fun requestFrame() {
        if (scheduled || !running || handle == 0L || disposed) return
        scheduled = true
        choreographer?.postFrameCallback(frame)
    }

    /** Choreographer 回调体。 */
    private val frame = Choreographer.FrameCallback { nanos ->
        scheduled = false
        // Clearing scheduled first lets tick's requestFrame register the next frame.
        tick(nanos)
    }

    fun resize(w: Int, h: Int, density: Float, platform: String?): Boolean =
        engine.post { resizeTask(this, w, h, density, platform) }

    fun setBackground(bg: Boolean): Boolean = engine.post { setBackgroundTask(this, bg) }

    /** 设安全区边界（在引擎线程执行）。 */
    fun setSafeArea(top: Float, bottom: Float, left: Float, right: Float): Boolean = engine.post {
        if (handle != 0L) MiniGame.nativeSetSafeArea(handle, top, bottom, left, right)
    }

    /** 一次引擎脉冲：按返回位决定是否取事件、是否续登下一帧。 */
    private fun tick(nanos: Long) {
        if (handle == 0L || disposed) return
        // Converts nanoseconds to microseconds, e.g. 16_666_667 ns becomes 16_666. Bit 0x20 drains
        // events and bit 0x10 asks for another frame, so 0x30 does both. A result with neither bit
        // stops the loop until replay or setBackground requests a frame again.
        val flags = MiniGame.nativePump(handle, nanos / 1000)
        if (flags and 0x20 != 0) drain()
        if (flags and 0x10 != 0) requestFrame()
    }

    /** 引擎线程：取出引擎事件，JS 派发转主线程。 */
    private fun drain() {
        if (handle == 0L) return
        while (true) {
            // Polls until the engine returns null, which means no more queued events.
            val j = MiniGame.nativePollEvent(handle) ?: break
            // A malformed entry is skipped and polling goes on.
            val ev = try { JSONObject(j) } catch (e: Exception) { continue }
            when (ev.optString("type")) {
                "error" -> Log.w(TAG, "[回放端] $j")
                "log" -> ev.optString("text").lineSequence().forEach { Log.i(TAG, "[回放端] $it") }
                "wgr" -> {
                    val js = ev.optString("js")
                    // An empty script is dropped; a non-empty one is passed to evalJS on the main
                    // thread.
                    if (js.isNotEmpty()) main.post { evalJS?.invoke(js) }
                }
            }
        }
    }

    /** 真异步：即发即忘。 */
    fun replayAsync(b64: String) {
        engine.post { replay(b64) }
    }

    /** 同步回放：阻塞等引擎线程结果，最多 10 秒。 */
    @Throws(InterruptedException::class)
    fun replaySync(b64: String): String {
        // Starts as an empty string, so a timeout returns "".
        val out = Ref.ObjectRef<String>(); out.element = ""
        val latch = java.util.concurrent.CountDownLatch(1)
        // The Serializable-first constructor with kind 3 reaches LatchRunnable's default branch,
        // which is replaySyncTask.
        engine.post(LatchRunnable(out, this, b64, latch, 3))
        // A timeout only logs a warning; the task may still run later and write into out after
        // this returns.
        if (!latch.await(10, TimeUnit.SECONDS))
            Log.w(TAG, "⚠️ 高性能+ 同步调用 10 秒没回（引擎线程卡住？）")
        return out.element
    }

    private fun replay(batch: String): String? {
        if (handle == 0L) return null
        // An invalid base64 batch yields null, which replaySync turns into "".
        val bytes = try { Base64.decode(batch, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return null }
        val out = IntArray(1)
        val result = MiniGame.nativeReplay(handle, bytes, out)
        // The engine reports its flags through the one-element out array.
        val flags = out[0]
        // 有新画面就上屏；只需重绘时看 forceBlit
        if (running && surface != null && (flags and 1 != 0 || (flags and 2 != 0 && forceBlit))) blit()
        drain()
        // Keeps the frame loop going after each batch, even when tick had stopped asking for
        // frames.
        requestFrame()
        // Bit 2 sends an acknowledgement to the page script on the main thread.
        if (flags and 2 != 0) main.post { evalJS?.invoke("__wgrAck()") }
        return result
    }

    /** 取消本组件订阅（在引擎线程收尾，之后的 post 自动丢弃）。 */
    fun dispose() {
        // Later calls return at once.
        if (disposed) return
        disposed = true
        engine.post { disposeTask(this) }
        // Runs at once on the caller's thread, before the engine teardown task runs.
        host.removeView(sv)
    }

    /** post 到引擎线程执行，调用方最多阻塞 1 秒等完成。 */
    private fun sync(block: () -> Unit) {
        val latch = java.util.concurrent.CountDownLatch(1)
        engine.post { syncTask(block, latch) }
        // The await result is ignored, so after one second the caller goes on whether or not block
        // has run.
        latch.await(java.util.concurrent.TimeUnit.SECONDS.toMillis(1), java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val TAG = "mini-game"

        /** Choreographer 帧回调（FrameCallbackDispatcher 第 3 类）。 */
        @JvmStatic
        fun onFrame(renderer: WebGamePlusRenderer, nanos: Long) = renderer.frame.doFrame(nanos)

        /** surfaceDestroyed 经 [sync] 在引擎线程跑的卸窗口步骤（TargetDispatchSupplier 第 8 类起）。 */
        @JvmStatic
        fun surfaceDestroyedTask(renderer: WebGamePlusRenderer): Any {
            renderer.detach()
            return Unit
        }

        /** [sync] 的引擎线程任务：跑完总会放行 latch。 */
        @JvmStatic
        fun syncTask(block: () -> Unit, latch: CountDownLatch) {
            try { block() } finally { latch.countDown() }
        }

        /** replaySync 的引擎线程任务：结果写回 out（null 记为空串），总会放行 latch。 */
        @JvmStatic
        fun replaySyncTask(out: Ref.ObjectRef<String>, renderer: WebGamePlusRenderer, b64: String, latch: CountDownLatch) {
            try {
                // A null replay result is stored as "", and the finally block releases the latch
                // even if replay throws.
                out.element = renderer.replay(b64) ?: ""
            } finally {
                latch.countDown()
            }
        }

        // Engine-thread and main-thread blocks above, for RendererTask, RendererAction,
        // RendererDrawTask and BooleanDispatchRunnable.
        @JvmStatic fun replayAsyncTask(r: WebGamePlusRenderer, b64: String) { r.replay(b64) }
        @JvmStatic fun drainEvalTask(r: WebGamePlusRenderer, js: String) { r.evalJS?.invoke(js) }
        @JvmStatic fun acknowledgeReplay(r: WebGamePlusRenderer) { r.evalJS?.invoke("__wgrAck()") }
        @JvmStatic fun notifyFirstFrame(r: WebGamePlusRenderer) { if (!r.disposed) r.onFirstFrame?.invoke() }

        @JvmStatic fun disposeTask(r: WebGamePlusRenderer) {
            r.choreographer?.removeFrameCallback(r.frame)
            if (r.handle != 0L) {
                MiniGame.nativeDestroy(r.handle)
                Log.i(TAG, "🎮 关掉回放端（高性能+）")
            }
            // quitSafely still runs messages that are already due; posts made after it return
            // false and are dropped.
            r.handle = 0L; r.thread.quitSafely()
        }

        @JvmStatic fun startTask(r: WebGamePlusRenderer, w: Int, h: Int, density: Float, options: String) {
            r.choreographer = Choreographer.getInstance()
            val t = System.nanoTime(); r.handle = MiniGame.nativeCreate(r.dir, r.dataDir, w, h, density, options)
            Log.i(TAG, "🎮 建回放端（高性能+）${(System.nanoTime() - t) / 1_000_000}ms" + if (r.handle == 0L) " 失败" else "")
            // Drains events produced at startup, then attaches a surface that arrived before the
            // engine existed.
            r.drain(); r.surface?.let { r.attach(it) }
        }

        @JvmStatic fun resizeTask(r: WebGamePlusRenderer, w: Int, h: Int, density: Float, platform: String?) {
            if (r.handle == 0L) return
            MiniGame.nativeResize(r.handle, w, h, density, platform)
            // Makes the next redraw-only batch blit at the new size.
            r.forceBlit = true
            r.drain()
        }

        @JvmStatic fun setBackgroundTask(r: WebGamePlusRenderer, bg: Boolean) {
            r.running = !bg
            if (r.handle != 0L) MiniGame.nativeSetBackground(r.handle, bg)
            // 回到前台：强制补一次上屏并重新登记帧回调
            if (!bg) { r.forceBlit = true; r.requestFrame() }
        }
    }
}
