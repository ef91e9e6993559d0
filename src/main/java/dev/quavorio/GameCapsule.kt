/*
 * Shows engine-rendered capsule buttons as a native View, with the engine handling both drawing
 * and hit-testing. init creates a native handle from options built from the normalized buttons.
 * onDraw pulls a fresh pixel array only when the stale flag is set and caches it in a bitmap
 * matching the view size. Touches are sent to the engine in logical pixels. The engine returns
 * flags that may request a repaint, and on release of a touch a tapped button id is passed to
 * onTap. After release the handle is zero, so drawing and touch handling do nothing.
 */
package dev.quavorio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import java.io.File

/**
 * 原生胶囊按钮：由引擎渲染成像素数组后画到本视图上，触摸也交给引擎判定。
 *
 * 需要重绘时置 [stale] 并 invalidate，下一次 [onDraw] 才向引擎取新像素。
 */
internal class GameCapsule(
    context: Context,
    buttons: List<MiniCapsuleButton>,
    private val onTap: (id: String) -> Unit,
) : View(context) {

    private val density = context.resources.displayMetrics.density
    /**
     * The normalized list feeds both the engine options and the accessibility description.
     */
    private val buttons = MiniCapsuleButton.normalize(buttons)

    private var nativeHandle: Long = 0L
    private var bitmap: Bitmap? = null
    private var stale = true

    /** 明暗配色，交给引擎据此绘制。 */
    var dark: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // With no native handle, only the field changes and nothing is forwarded to the
            // engine.
            nativeHandle.takeIf { it != 0L }?.let { MiniGame.nativeCapsuleSetDark(it, value) }
            repaint()
        }

    init {
        val cacheDir = File(context.cacheDir, "mini-capsule")
        MiniCapsuleButton.toEngineOptions(this.buttons, cacheDir).also {
            // A null options object is passed as a null string; a returned handle of 0 is treated
            // throughout as no capsule.
            nativeHandle = MiniGame.nativeCapsuleCreate(it?.toString())
            stale = true // 首帧需要渲染
        }
        // Labels are joined with "、" to form the spoken description.
        contentDescription = this.buttons.joinToString("、") { labelOf(it) }
    }

    companion object {
        /** A button's spoken label for the description (MappingDispatchCallback). */
        @JvmStatic fun labelOf(b: MiniCapsuleButton): String = b.label
    }

    private fun repaint() {
        stale = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val widthDp = width
        val heightDp = height
        if (nativeHandle == 0L || widthDp <= 0 || heightDp <= 0) return
        // The cached bitmap is reused only if it matches the current view size in pixels;
        // otherwise it is recycled, replaced and marked stale.
        val targetBitmap = bitmap?.takeIf { it.width == widthDp && it.height == heightDp }
            ?: run {
                // 尺寸变了：丢掉旧图重建
                bitmap?.recycle()
                Bitmap.createBitmap(widthDp, heightDp, Bitmap.Config.ARGB_8888).also {
                    bitmap = it
                    stale = true
                }
            }
        if (stale) {
            // A null pixel array skips this frame and leaves stale set, so the next onDraw tries
            // again.
            val pixels = MiniGame.nativeCapsuleRender(nativeHandle, widthDp, heightDp, density) ?: return
            // Stride equals the width, so the array must hold width × height ARGB ints in row
            // order.
            targetBitmap.setPixels(pixels, 0, widthDp, 0, 0, widthDp, heightDp)
            stale = false
        }
        canvas.drawBitmap(targetBitmap, 0f, 0f, null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        repaint()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (nativeHandle == 0L) return false
        // Other actions, such as extra pointers, are consumed without being forwarded.
        val type = when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> 0
            MotionEvent.ACTION_MOVE -> 1
            MotionEvent.ACTION_UP -> 2
            MotionEvent.ACTION_CANCEL -> 3
            else -> return true
        }
        // Converts to logical pixels, e.g. at density 3 a touch at x=90 px with a 261 px wide view
        // becomes x=30 in a width of 87.
        val flags = MiniGame.nativeCapsulePointer(
            nativeHandle,
            type,
            e.x / density,
            e.y / density,
            width / density,
            height / density,
        )
        // A set 2 bit in the returned flags requests a repaint.
        if (flags and 2 != 0) repaint()
        // A tapped id is fetched only when the touch ends; null means no button was tapped.
        if (type == 2) MiniGame.nativeCapsuleTakeTap(nativeHandle)?.let(onTap)
        return true
    }

    /** 按逻辑像素摆放胶囊；宽或高不为正时隐藏 */
    fun place(left: Float, top: Float, width: Float, height: Float) {
        if (width <= 0f || height <= 0f) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        // Logical sizes are scaled by density and truncated, e.g. width 87.5 at density 3 becomes
        // 262 px.
        val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
        params.width = (width * density).toInt()
        params.height = (height * density).toInt()
        params.leftMargin = (left * density).toInt()
        params.topMargin = (top * density).toInt()
        layoutParams = params
    }

    fun release() {
        if (nativeHandle == 0L) {
            return
        }
        MiniGame.nativeCapsuleDestroy(nativeHandle)
        // Zeroing the handle makes a second release a no-op and disables drawing and touch.
        nativeHandle = 0L
        bitmap?.recycle()
        bitmap = null
    }
}
