/*
 * Wraps an EngineCore, forwarding its hooks to Ui and turning session calls into core calls.
 * Pixel-size changes are not a hook: the start callback in create and the resize block read pixelW
 * and pixelH and post them to onPixelSize on main. Every post to Ui is skipped once the core is
 * disposed.
 */
package dev.quavorio

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.Surface
import java.io.File

/**
 * EngineCore 之上的会话层：把引擎回调转给界面（[Ui]），并打包启动参数。
 */
class EngineSession(context: Context, private val ui: Ui) {
    private companion object {
        const val TAG = "mini-render"

        /** create's start callback: on success the pixel size goes to Ui and frames start. */
        @JvmStatic fun reportOpenResult(s: EngineSession, appDir: String, err: String?): Any {
            if (err == null) {
                // The sizes are copied into locals before posting, so main receives the values
                // read here and not later ones.
                val pw = s.core.pixelW
                val ph = s.core.pixelH
                s.core.main.post(EngineSessionTask(s, pw, ph, 0))
                return s.core.requestFrame()
            }
            if (err != "已销毁") Log.e(TAG, "小程序打不开：$appDir（$err，看上面 mini-render 的报错）")
            return Unit
        }

        /** create's diagnostics block, handed to start. */
        @JvmStatic fun applyDiagnostics(diagnostics: Set<String>): Any = MiniDiag.apply(diagnostics)

        /** create's main-thread pixel-size post. */
        @JvmStatic fun notifyPixelSizeIfAlive(s: EngineSession, w: Int, h: Int) {
            if (!s.core.disposed) s.ui.onPixelSize(w, h)
        }

        /** resize's main-thread pixel-size post, skipped the same way once disposed. */
        @JvmStatic fun notifyPixelSize(s: EngineSession, w: Int, h: Int) = notifyPixelSizeIfAlive(s, w, h)
    }

    /** 界面层要实现的回调。 */
    interface Ui {
        fun newSurface()
        /** 一批事件。 */
        fun onEvents(batch: List<String>)
        /** 像素宽高变了（主线程回调）。 */
        fun onPixelSize(w: Int, h: Int)
        /** 显示画面。 */
        fun reveal()
    }

    private val core = EngineCore(context, object : EngineCore.Hooks {
        override fun newSurface() = ui.newSurface()
        override fun onEvents(list: List<String>) = ui.onEvents(list)
        override fun reveal() = ui.reveal()
    })

    val ready get() = core.ready
    val suspended get() = core.suspended

    /** Surface 需要重绘，完成后调用 done。 */
    fun onRedrawNeeded(done: Runnable) = core.redrawNeeded(done)

    /** Surface 贴上 / 消失。 */
    fun onSurface(s: Surface) = core.attachSurface(s)
    fun onSurfaceGone() = core.surfaceGone()

    fun lifecycle(event: Int) = core.lifecycle(event)

    data class DeviceInfo(val totalMem: Long, val lowRam: Boolean, val api: Int)

    /**
     * Starts the core with device converted to EngineCore.DeviceInfo. The diagnostics are applied
     * through a block handed to start, and the last block receives null on success or an error
     * text.
     */
    fun create(
        appDir: String, dataDir: String, rawJson: String?,
        w: Int, h: Int, density: Float, options: String,
        fps: Int, device: DeviceInfo, diagnostics: Set<String> = emptySet(),
    ): Boolean = core.start(
        appDir, dataDir, rawJson, w, h, density, options, fps,
        EngineCore.DeviceInfo(device.totalMem, device.lowRam, device.api),
        { applyDiagnostics(diagnostics) },
        { err: String? -> reportOpenResult(this, appDir, err) },
    )

    /**
     * Returns what onEngine returns; the block does nothing unless the handle is nonzero and
     * nativeResize reports success.
     */
    fun resize(w: Int, h: Int, density: Float): Boolean = core.onEngine {
        val handle = core.handle
        if (handle != 0L && MiniEngine.nativeResize(handle, w, h, density)) {
            // The pixel size is refreshed before it is read, so onPixelSize gets the resized
            // values; markNeedsPresent and requestFrame follow at the new size.
            core.updatePixelSize()
            val pw = core.pixelW
            val ph = core.pixelH
            core.main.post { notifyPixelSize(this, pw, ph) }
            core.markNeedsPresent()
            core.requestFrame()
        }
    }

    fun resume(reason: String?): Boolean = core.resume(reason)

    fun suspend(done: (Boolean) -> Unit) = core.suspend(done)

    fun dispose() = core.dispose()

    /** 落盘截图：引擎线程取一帧并写盘→主线程回调（true=写成了，null=没取到帧）。 */
    fun dumpFrame(file: File, done: (Boolean?) -> Unit): Boolean = core.dumpFrame(file, done)

    /** 取一帧，主线程回调（取不到为 null）。 */
    fun snapshot(done: (Bitmap?) -> Unit) = core.snapshot(done)

    fun run(block: (Long) -> Unit): Boolean = core.run(block)
    /**
     * Blocks the calling thread until the engine thread answers or the core is disposed, returning
     * fallback when not ready.
     */
    fun <T> call(fallback: T, block: (Long) -> T): T = core.call(fallback, block)

    val pixelW get() = core.pixelW
    val pixelH get() = core.pixelH
    val activeBackend get() = core.activeBackend
    val backendReason get() = core.backendReason
}
