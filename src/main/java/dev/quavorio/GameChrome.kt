/*
 * Sets up the native chrome around the game's FrameLayout and reports it to the engine as JSON.
 * The constructor optionally adds a hidden capsule view, which stays hidden until placeCapsule
 * gives it a rectangle. It can also switch the window to short-edge cutout mode, saving the
 * previous mode. onInsets combines system bars and cutout into a safe area in logical pixels and
 * stores it. withSafeArea can only write it after onInsets has run at least once. withCapsule
 * reports non-default button ids. release frees the capsule and restores the saved cutout mode.
 */
package dev.quavorio

import android.app.Activity
import android.content.res.Configuration
import android.os.Build.VERSION.SDK_INT
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays
import kotlin.math.max

/**
 * 游戏页的原生外壳：胶囊按钮、切口区全屏与安全区域。
 *
 * [withCapsule] 把非默认的胶囊按钮写入 JSON，[placeCapsule] 按给出的矩形摆放胶囊。
 */
internal class GameChrome(
    private val host: FrameLayout,
    hasCapsule: Boolean,
    cutout: Boolean,
    private val buttons: List<MiniCapsuleButton>,
    onCapsule: (String) -> Unit,
) {
    private val density = host.resources.displayMetrics.density
    /**
     * Null when the host's context is not an Activity; then no cutout mode is changed and nothing
     * is restored.
     */
    private val activity = host.context as? Activity

    /** 胶囊视图；不要求胶囊时为空 */
    val capsule: GameCapsule? = if (hasCapsule) {
        GameCapsule(host.context, buttons, onTap = onCapsule).also {
            it.visibility = View.GONE // 位置由 placeCapsule 给出
            host.addView(it, FrameLayout.LayoutParams(0, 0))
        }
    } else {
        null
    }

    /** 全面屏：让窗口铺进切口区（刘海 / 挖孔）；保存原来的模式，释放时还原。 */
    private val savedCutout = if (cutout && SDK_INT >= 28) {
        val window = activity?.window
        window?.let {
            val layoutParams = it.attributes
            val mode = layoutParams.layoutInDisplayCutoutMode
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            it.attributes = layoutParams
            mode
        }
    } else {
        null
    }

    /** 当前安全区域（逻辑像素）：系统条与切口区逐边取大。 */
    var insets: FloatArray? = null
        private set

    /**
     * 算当前安全区域（逻辑像素）。
     *
     * @return 新的安全区域；与上次相同则返回 null
     */
    @Suppress("DEPRECATION")
    fun onInsets(i: WindowInsets): FloatArray? {
        val landscape = host.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // 横屏时顶边只避让切口，不避让系统条
        val (top, right, bottom, left) = if (SDK_INT >= 30) {
            // Ignoring visibility keeps the safe area the same when system bars are hidden or
            // shown.
            val systemBars = i.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            val displayCutout = i.getInsets(WindowInsets.Type.displayCutout())
            listOf(
                if (landscape) displayCutout.top else max(systemBars.top, displayCutout.top),
                max(systemBars.right, displayCutout.right),
                max(systemBars.bottom, displayCutout.bottom),
                max(systemBars.left, displayCutout.left),
            )
        } else {
            // Before API 30, stable insets stand in for system bars, and cutout insets exist only
            // from API 28.
            val displayCutout = if (SDK_INT >= 28) i.displayCutout else null
            listOf(
                if (landscape) displayCutout?.safeInsetTop ?: 0
                else max(i.stableInsetTop, displayCutout?.safeInsetTop ?: 0),
                max(i.stableInsetRight, displayCutout?.safeInsetRight ?: 0),
                max(i.stableInsetBottom, displayCutout?.safeInsetBottom ?: 0),
                max(i.stableInsetLeft, displayCutout?.safeInsetLeft ?: 0),
            )
        }
        // Converts to logical pixels, e.g. a 96 px top inset at density 2.75 gives about 34.9.
        val next = floatArrayOf(top / density, right / density, bottom / density, left / density)
        // Arrays.equals with a null insets field is false, so the first call always returns a
        // result.
        if (Arrays.equals(insets, next)) return null
        insets = next
        return next
    }

    /** 按 `[left, top, width, height]`（逻辑像素）摆放胶囊并置顶；不足四个数则不动。 */
    fun placeCapsule(next: FloatArray?) {
        val capsule = capsule ?: return
        if (next == null || next.size < 4) return
        capsule.place(next[0], next[1], next[2], next[3])
        // Raises the capsule above any sibling added to the host after it.
        capsule.bringToFront()
    }

    /** 释放胶囊，并还原切口模式。*/
    fun release() {
        capsule?.release()
        val mode = savedCutout ?: return
        if (SDK_INT >= 28) {
            activity?.window?.apply {
                val layoutParams = attributes
                layoutParams.layoutInDisplayCutoutMode = mode
                attributes = layoutParams
            }
        }
    }

    /**
     * 除非是默认的 `[menu, close]` 两按钮，否则把按钮 id 写入 `capsuleButtons`。
     */
    @Throws(JSONException::class)
    fun withCapsule(o: JSONObject) {
        // Order matters: [menu, close] writes nothing, while [close, menu] is written out.
        val buttonsNormalized = MiniCapsuleButton.normalize(buttons)
        // 默认的两按钮不发
        val isDefaultButtons =
            buttonsNormalized.size == 2 && buttonsNormalized[0].id == "menu" && buttonsNormalized[1].id == "close"
        if (isDefaultButtons) return
        o.put("capsuleButtons", MiniCapsuleButton.ids(buttonsNormalized))
    }

    /** 把当前安全区域（逻辑像素）写入 `safeArea`；尚未算出或已有该键时不写。 */
    @Throws(JSONException::class)
    fun withSafeArea(o: JSONObject) {
        val safeArea = insets ?: return
        // A safeArea already in the object is kept as is.
        if (o.has("safeArea")) return
        o.put(
            "safeArea",
            JSONObject()
                .put("top", safeArea[0])
                .put("right", safeArea[1])
                .put("bottom", safeArea[2])
                .put("left", safeArea[3]),
        )
    }
}
