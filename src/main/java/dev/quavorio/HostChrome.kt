/*
 * Gathers stateless helpers the host uses around the renderer: device memory and SDK facts for the
 * engine session, an edge-to-edge window setup, safe-area insets as density-independent JSON, and
 * haptic feedback chosen from event fields. Each call reads or changes only the objects passed to
 * it.
 */
package dev.quavorio

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import org.json.JSONObject

/** 宿主 chrome：系统资源观测、沉浸式窗口、安全区、触觉。 */
object HostChrome {
    fun deviceInfo(context: Context): EngineSession.DeviceInfo {
        // If the service is unavailable, memoryInfo keeps its unfilled defaults and the low-RAM
        // flag reports false.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memoryInfo)
        return EngineSession.DeviceInfo(memoryInfo.totalMem, activityManager?.isLowRamDevice ?: false, Build.VERSION.SDK_INT)
    }

    fun edgeToEdge(activity: Activity) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Existing visibility bits are kept by or-ing; the layout flags let content extend under
        // both bars, and the light status bar flag requests dark status icons over the transparent
        // bar.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (Build.VERSION.SDK_INT >= 28) {
            val attrs = window.attributes
            // 允许内容绘制到刘海区域
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
    }

    fun insetsJson(i: WindowInsets, density: Float): JSONObject {
        // On API 30 and above, cutout insets are merged with the system bars; older versions read
        // only the system window insets.
        val (top, right, bottom, left) = if (Build.VERSION.SDK_INT >= 30) {
            val bars = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            listOf(bars.top, bars.right, bars.bottom, bars.left)
        } else {
            @Suppress("DEPRECATION")
            listOf(i.systemWindowInsetTop, i.systemWindowInsetRight,
                   i.systemWindowInsetBottom, i.systemWindowInsetLeft)
        }
        // Dividing by density turns pixels into dp; for example, a 72 px top inset at density 3.0
        // gives 24.0.
        return JSONObject()
            .put("top", top / density)
            .put("right", right / density)
            .put("bottom", bottom / density)
            .put("left", left / density)
    }

    fun vibrate(view: View, ev: JSONObject) {
        // A long duration takes precedence over the light style; any other input, including
        // missing fields, gets VIRTUAL_KEY.
        val type = when {
            ev.optString("duration") == "long" -> HapticFeedbackConstants.LONG_PRESS
            ev.optString("style") == "light" -> HapticFeedbackConstants.CLOCK_TICK
            else -> HapticFeedbackConstants.VIRTUAL_KEY
        }
        view.performHapticFeedback(type)
    }
}
