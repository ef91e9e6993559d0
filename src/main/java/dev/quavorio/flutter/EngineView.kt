/*
 * Hosts an engine's drawing surface as a Flutter platform view: a FrameLayout holds one
 * SurfaceView and, once requested, an overlay layer above it. SurfaceHolder callbacks forward
 * surface changes, loss and redraw requests to the EngineHost from hostOf, which is looked up
 * lazily and cached once found. newSurface swaps in a fresh SurfaceView and reapplies the stored
 * buffer size and the overlay. On API 29 and above each new SurfaceView starts transparent until
 * reveal. dispose unbinds from the host before tearing down the views.
 */
package dev.quavorio.flutter

import util.SurfaceCompat

import android.content.Context
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

import io.flutter.plugin.platform.PlatformView

/**
 * Flutter 的引擎画面位：**就是一块 SurfaceView**。
 * • API≥29 把 SurfaceView alpha 置 0，等首帧后由 [reveal] 揭开；
 * • Surface 的建立/销毁/重绘请求都转给 [EngineHost]；[newSurface] 换一块新的 SurfaceView。
 */
class EngineView(context: Context, private val hostOf: () -> EngineHost?) : PlatformView {
    /**
     * May be null at construction; host() keeps asking hostOf until it gets a non-null host.
     */
    private var bound: EngineHost? = hostOf()   // 取不到时由 host() 下次再取
    private val frame: FrameLayout = FrameLayout(context)
    private var surfaceView: SurfaceView? = null
    private var revealed = false   // alpha 等首帧揭开（仅 API≥29）
    /**
     * Stored so that newSurface can apply the same buffer size to each replacement SurfaceView.
     */
    private var fixed: Pair<Int, Int>? = null   // setFixedSize 的像素尺寸，见 setPixelSize

    private val callback = object : SurfaceHolder.Callback2 {
        override fun surfaceCreated(holder: SurfaceHolder) {}
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Surface 建立/尺寸变化：先申请高刷新率，再把 Surface 交给引擎
            val surface = holder.surface
            // The refresh rate is requested before the engine receives the surface.
            requestHighRefresh(surface!!)
            host()?.onViewSurface(surface)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // 底板失效：通知引擎
            host()?.onViewSurfaceGone()
        }

        override fun surfaceRedrawNeeded(holder: SurfaceHolder) {}

        override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, drawingFinished: Runnable) {
            // 系统要求重绘 → 交给引擎，由引擎画完后调 drawingFinished；没有引擎时直接完成
            val h = host()
            // With no host, the callback runs at once so the system does not wait for a draw that
            // never comes.
            if (h == null) drawingFinished.run() else h.onViewRedrawNeeded(drawingFinished)
        }
    }

    init {
        // The SurfaceView and its callback exist before the host is bound to this view.
        newSurface()   // 首个 Surface（带 alpha 等首帧的逻辑在内）
        host()?.bindView(this)
    }

    /** 取引擎宿主；之前没取到时再向 hostOf 要一次 */
    private fun host(): EngineHost? {
        // A null result is not cached, so each call retries hostOf until a host is returned.
        var h = bound
        if (h == null) {
            h = hostOf()
            bound = h
        }
        return h
    }

    /** 为 Surface 申请屏幕支持的最高刷新率（API≥30；失败忽略） */
    private fun requestHighRefresh(surface: Surface) {
        if (Build.VERSION.SDK_INT >= 30) {
            // The display is null while the frame is not attached, in which case no rate is
            // requested.
            val display = frame.display ?: return
            // Example: with modes at 60 and 120 Hz this picks 120.
            val maxRate = display.supportedModes.maxOfOrNull { it.refreshRate } ?: return
            try { SurfaceCompat.setFrameRate(surface, maxRate) } catch (e: Exception) {}
        }
    }

    /**
     * 造一块新 SurfaceView 替换旧的；API≥29 先透明，等 [reveal]。
     */
    fun newSurface() {
        // 先解绑旧 callback，再拆旧视图
        surfaceView?.holder?.removeCallback(callback)
        // This also removes the overlay, which is why it is added back below.
        frame.removeAllViews()
        val sv = SurfaceView(frame.context)
        // Reset so that reveal sets alpha on the new view rather than treating it as already
        // shown.
        revealed = false
        if (Build.VERSION.SDK_INT >= 29) sv.alpha = 0f  // 暂不可见，等首帧绘完解除
        sv.holder.addCallback(callback)
        // 已设过像素尺寸则沿用
        fixed?.let { sv.holder.setFixedSize(it.first, it.second) }
        frame.addView(sv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // overlay 已挂上时重新加在最上层
        if (overlayAttached) {
            frame.addView(overlayView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        surfaceView = sv
    }

    /** 首帧就绪后显示 SurfaceView（重复调用幂等）*/
    fun reveal() {
        if (!revealed) {
            revealed = true
            surfaceView?.alpha = 1f
        }
    }

    /** 固定 Surface 缓冲的像素尺寸；非正值忽略，尺寸未变不重复设置 */
    fun setPixelSize(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        // Pair compares by value, so setting 1080×2400 twice calls setFixedSize only once.
        if (fixed == Pair(w, h)) return
        fixed = Pair(w, h)
        // With no SurfaceView, the size is only stored and applied by the next newSurface.
        surfaceView?.holder?.setFixedSize(w, h)
    }

    /** 叠在 SurfaceView 之上的覆盖层，首次取用时才挂进 frame；[newSurface] 重建后重新挂上 */
    private val overlayView: FrameLayout = FrameLayout(context)
    private var overlayAttached = false
    val overlay: FrameLayout
        get() {
            if (!overlayAttached) {
                // The flag is set before adding, so later reads return the same view without
                // adding it again.
                overlayAttached = true
                frame.addView(overlayView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            return overlayView
        }

    override fun getView(): View = frame

    /**
     * Teardown of the host binding, callback and views; revealed and fixed are left as they were.
     */
    override fun dispose() {
        // 先向引擎解绑，再拆视图
        host()?.unbindView(this)
        surfaceView?.holder?.removeCallback(callback)
        frame.removeAllViews()
        surfaceView = null
    }
}
