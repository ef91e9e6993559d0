/*
 * Keyboard height reaches update from two sources: window insets on API 30 and above, or a
 * global-layout listener below 30. update stores the raw height and reports the overlap with the
 * view in dp only when it changes, then recomputes the field shift. onFocus and onBlur set or
 * clear the JSON description of the focused field and recompute the shift through apply and
 * target. The pre-30 path works only between attach and detach.
 */
package dev.quavorio

import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import org.json.JSONObject

/**
 * Tracks the soft keyboard over [view] and shifts the focused input above it.
 * The keyboard's overlap with the view (minus [reserved]) is reported through
 * onKeyboardHeight, the shift needed to keep the focused field visible through
 * onShift, both in dp. onUserHide fires when the keyboard is dismissed while an
 * input is still focused.
 */
internal class MiniKeyboard(
    private val view: ViewGroup,
    private val onKeyboardHeight: (heightDp: Float) -> Unit,
    private val onShift: (offsetDp: Float) -> Unit,
    private val onUserHide: () -> Unit,
    private val reserved: () -> Int,
) {
    private var focus: JSONObject? = null
    private var focusAt = 0L
    private var imePx = 0
    /**
     * Starts at -1, so the first computed overlap is always reported, even when it is 0.
     */
    private var reportedPx = -1
    /**
     * Exposes the current shift in pixels, while onShift receives dp.
     */
    val shiftPx get() = shift

    fun attach() = view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    fun detach() = view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)

    fun onFocus(ev: JSONObject) {
        focus = ev
        // update compares against this timestamp to ignore a keyboard drop within 500 ms of
        // focusing.
        focusAt = SystemClock.uptimeMillis()
        apply()
    }

    fun onBlur() {
        focus = null
        apply()
    }

    fun onInsets(insets: WindowInsets) {
        // Below API 30 insets are ignored, and the layout listener supplies the height instead.
        if (Build.VERSION.SDK_INT >= 30)
            update(insets.getInsets(WindowInsets.Type.ime()).bottom)
    }

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (Build.VERSION.SDK_INT < 30) {  // below 30 the ime frame comes from
            val rect = Rect()             // the visible-frame heuristic
            view.getWindowVisibleDisplayFrame(rect)
            val pageHeight = view.rootView.height
            // Example: root height 2000 and visible bottom 1200 give 800, above the 300 threshold,
            // so it counts; a gap under 15% of the root height is treated as no keyboard.
            val ime = (pageHeight - rect.bottom).coerceAtLeast(0)
            update(if (ime > pageHeight * 0.15f) ime else 0)
        }
    }

    private fun update(px: Int) {
        // An unchanged height returns early, so repeated layouts neither re-report nor re-shift.
        if (px == imePx) return
        val wasVisible = imePx > 0
        imePx = px
        // overlap and apply read imePx, so both must run after the assignment.
        val over = overlap()
        if (over != reportedPx) {
            reportedPx = over
            onKeyboardHeight(over / view.resources.displayMetrics.density)
        }
        apply()
        // userHide: the ime reached zero while something is still focused — the
        // user dismissed the keyboard (ignored within 500 ms of the focus)
        if (wasVisible && px == 0 && focus != null &&
            SystemClock.uptimeMillis() - focusAt > 500) onUserHide()
    }

    private fun overlap(): Int {
        if (imePx <= 0) return 0
        val xy = IntArray(2); view.getLocationInWindow(xy)
        // Pixels between the view's bottom edge and the root's bottom; this part of the keyboard
        // covers nothing of the view.
        val below = view.rootView.height - (xy[1] + view.height)
        // Example: ime 800, below 100, reserved 50 gives an overlap of 650.
        return (imePx - below - reserved()).coerceAtLeast(0)
    }

    private fun apply() {
        val position = target()
        if (position == shift) return
        shift = position
        onShift(position / view.resources.displayMetrics.density)
    }

    private fun target(): Float {
        val params = focus ?: return 0f
        // A missing adjustPosition counts as true.
        if (imePx <= 0 || !params.optBoolean("adjustPosition", true)) return 0f
        val density = view.resources.displayMetrics.density
        val over = overlap()
        if (over <= 0) return 0f
        val rect = params.optJSONObject("rect") ?: return 0f
        // The rect values and cursorSpacing are multiplied by density, so they are read as dp.
        val bottom = (rect.optDouble("y") + rect.optDouble("height") +
                params.optDouble("cursorSpacing", 0.0)).toFloat() * density +
                10f * density  // breathing room above the keyboard
        // Example: height 2000, reserved 0, overlap 650 gives visible 1350; a field bottom at 1500
        // shifts by 150, and one at 2500 is clamped to 650.
        val visible = view.height - reserved() - over
        // how far the field's bottom sits below the visible area, clamped to 0..overlap
        return (bottom - visible).coerceIn(0f, over.toFloat())
    }

    private var shift = 0f
}
