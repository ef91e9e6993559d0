/*
 * Works out how many pixels at the bottom of view are covered by the system navigation bar or
 * gesture area. update turns the bottom inset into a clamped overlap and stores it in px.
 * engineHeight and swallows then read px. When video fullscreen starts while px is non-zero, the
 * bar's height keeps being reserved even while the bar is hidden.
 */
package dev.quavorio

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsets
import org.json.JSONObject

/**
 * 小程序底 tab 与系统导航栏/手势条的避让：算出渲染视图底部被导航栏盖住的像素。
 */
class NavBarReserve(private val view: View) {

    /** 系统导航栏/手势条从底边吃掉的物理像素。渲染 Y 超过 h − px 的触摸落到系统区 */
    var px = 0; private set

    // 视频全屏时仍按导航栏（忽略可见性）的高度预留；进入全屏时已有 px 才保留。
    private var keepNavigation = false

    /** 视频全屏开关。 */
    var videoFullscreen = false
        set(v) {
            // 刚进入全屏时记下是否已在预留导航栏
            if (v && !field) keepNavigation = px > 0
            field = v
        }

    /** view 底边与底部导航栏区的重叠量，钳到 [0, view 高的一半]。 */
    private fun overlap(navH: Int): Int {
        if (navH <= 0 || view.height <= 0) return 0
        val loc = IntArray(2); view.getLocationInWindow(loc)
        val surfaceBottom = view.rootView.height
        // The overlap is the view's bottom in the window minus the top of the bar area. For
        // example, a view at top 0 with height 2000, a root of 2000 and navH 120 gives 120.
        val overlap = loc[1] + view.height - (surfaceBottom - navH)
        // Clamped so that it never covers more than half the view.
        return overlap.coerceIn(0, view.height / 2)
    }

    /** 扣掉 px 后的渲染高度，至少为 1。 */
    fun engineHeight(engJpx: Int): Int = (engJpx - px).coerceAtLeast(1)

    /** 渲染 Y 是否落在系统手势/导航区。 */
    fun swallows(viewY: Float, surfaceH: Int): Boolean = px > 0 && viewY >= surfaceH - px

    /** 按 insets 重算 px，返回 px 是否变化。 */
    fun update(insets: WindowInsets): Boolean {
        // API 30 and later read the navigation bar inset by type. Older versions use the stable
        // bottom inset and ignore fullscreen.
        val navH = if (Build.VERSION.SDK_INT >= 30) {
            val ty = WindowInsets.Type.navigationBars()
            val info = insets.getInsets(ty)
            // 非全屏下导航栏可见，就不再需要保留
            if (!videoFullscreen && info.bottom > 0) keepNavigation = false
            // 保留时改取忽略可见性的导航栏高度
            if (keepNavigation) insets.getInsetsIgnoringVisibility(ty).bottom else info.bottom
        } else insets.stableInsetBottom
        val o = overlap(navH)
        // If the overlap has not changed, px is left as is and false is returned.
        if (o == px) return false
        px = o
        return true
    }

    companion object {
        /** tab 条背景色：先取 tabBarBackgroundColor，没有则退 window.backgroundColor，解析失败回白。 */
        fun color(ev: JSONObject): Int {
            // optString gives an empty string for a missing key, which falls through to the window
            // object's color.
            val bg = ev.optString("tabBarBackgroundColor").ifEmpty {
                ev.optJSONObject("window")?.optString("backgroundColor").orEmpty()
            }
            // Any parse failure, including an empty value, yields white.
            return runCatching { Color.parseColor(bg.trim()) }.getOrDefault(Color.WHITE)
        }
    }
}
