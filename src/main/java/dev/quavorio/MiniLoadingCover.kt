/*
 * Builds a white, touch-swallowing overlay that stacks a centred column (icon slot, title, dot
 * row, status, retry) with a close label at the top end. One infinite ValueAnimator recolours the
 * dots. It starts in init, or in error when in resume mode, pauses on error, resumes on retry, and
 * is cancelled by hide, hideNow and detachment. Resume mode hides the column and close label
 * behind the screenshot until error removes it. On API 35+ the frame-rate cap is applied to the
 * whole tree at creation and again on hide.
 */
package dev.quavorio

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import framerate.FrameRateHelper

/**
 * Full-window cover shown while a mini app loads: icon, name, a three-dot spinner
 * and a status line, plus a close button. Failures swap in an error text and a
 * retry button; retry restores the spinner. In resume mode a screenshot is shown
 * instead of the icon and dots until [error] or [hide].
 */
@SuppressLint("ViewConstructor")
internal class MiniLoadingCover @JvmOverloads constructor(
    ctx: Context,
    identity: MiniAppIdentity,
    // resume: show the screenshot [shot] (no dots) instead of the icon/dots cover
    private val resume: Boolean = false,
    shot: Bitmap? = null,
    onClose: () -> Unit,
) : FrameLayout(ctx) {

    /**
     * Created only when resume is set and a bitmap is given. MATRIX with the default identity
     * matrix draws the bitmap unscaled from the top-left corner.
     */
    private val shotView: ImageView? = if (resume && shot != null) ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.MATRIX
        setImageBitmap(shot); importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    } else null

    /**
     * Each dot gets its own GradientDrawable, so the animator can cast the background and recolour
     * one dot without affecting the others.
     */
    private val dots = List(3) {
        View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(dp(8f), dp(8f)).apply {
                marginStart = dp(4f); marginEnd = dp(4f)
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(GREY)
            }
        }
    }
    private val dotRow = LinearLayout(ctx).apply {
        gravity = Gravity.CENTER
        contentDescription = "加载中"
        dots.forEach(::addView)
    }
    private val iconSlot = FrameLayout(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(-2, -2)
        addView(identity.iconView(ctx, 64f))
    }
    private val title = TextView(ctx).apply {
        text = identity.name; gravity = Gravity.CENTER_HORIZONTAL; textSize = 17f
        setTextColor(0xFF000000.toInt()); setPadding(0, dp(14f), 0, dp(28f))
    }
    private val status = TextView(ctx).apply {
        gravity = Gravity.CENTER; textSize = 12f; setTextColor(0x61000000)
        setPadding(dp(32f), dp(12f), dp(32f), 0)
    }
    private val retry = Button(ctx).apply {
        text = "重试"; visibility = GONE
    }
    // Steps the highlight across the three dots.
    private val anim = ValueAnimator.ofInt(0, 3).apply {
        duration = 900; repeatCount = ValueAnimator.INFINITE
        addUpdateListener { active ->
            val index = minOf(active.animatedValue as Int, 2)
            dots.forEachIndexed { i, dot ->
                (dot.background as GradientDrawable)
                    .setColor(if (i == index) GREEN else GREY)
            }
        }
    }
    private val col = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        addView(iconSlot); addView(title); addView(dotRow)
        addView(status); addView(retry)
    }
    private val close = TextView(ctx).apply {
        text = "✕"; textSize = 20f; setTextColor(0x8A000000.toInt())
        contentDescription = "关闭"
        setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
        setOnClickListener(ClickListener(2, onClose))
    }

    init {
        setBackgroundColor(0xFFFFFFFF.toInt())
        // A clickable cover consumes taps, so views beneath it get none while it shows.
        isClickable = true
        // -1 and -2 mean match_parent and wrap_content; the 120dp bottom margin lifts the column
        // above the centre.
        addView(col, LayoutParams(-1, -2, Gravity.CENTER).apply { bottomMargin = dp(120f) })
        addView(close, LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply { topMargin = dp(36f) })
        if (resume) {
            // show the screenshot and hide the chrome until error() reveals it
            col.visibility = GONE
            close.visibility = GONE
            // Added last, so it draws over the column and the close label.
            shotView?.let { addView(it, LayoutParams(-1, -1)) }
        } else anim.start()
        capRate(this)
    }

    /** No-op below API 35; from 35 on, applies the frame-rate cap to [v] and every descendant. */
    private fun capRate(v: View) {
        if (Build.VERSION.SDK_INT >= 35) FrameRateHelper.capFrameRate(v)
        (v as? ViewGroup)?.let { p -> repeat(p.childCount) { capRate(p.getChildAt(it)) } }
    }

    /**
     * Truncates toward zero, so 8dp at density 2.75 becomes 22px.
     */
    private fun dp(v: Float) = (v * resources.displayMetrics.density).toInt()

    /** Fades the cover out, then removes it from its parent. */
    fun hide() {
        // Clearing clickability lets touches pass through during the 200 ms fade; capRate runs
        // again to reach views added since init.
        isClickable = false; capRate(this)
        // The animator stops only once the fade ends; a cover with no parent is left as is.
        animate().alpha(0f).setDuration(200).withEndAction { hideCover(this) }.start()
    }

    /** Removes the cover from its parent at once. */
    fun hideNow() {
        isClickable = false
        anim.cancel()
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator even when the cover is removed by some other path than hide
        // or hideNow.
        anim.cancel()
        super.onDetachedFromWindow()
    }

    /** Repaints the name and icon for an identity that arrived after creation. */
    fun identity(identity: MiniAppIdentity) {
        title.text = identity.name
        // Old icon views are removed first, so the slot holds exactly one icon.
        iconSlot.removeAllViews()
        iconSlot.addView(identity.iconView(context, 64f))
    }

    fun progress(text: String) {
        status.text = text
    }

    /** Status swaps to the failure tint and the retry action shows; close stays. */
    fun error(text: String, onRetry: () -> Unit) {
        // resume mode: drop the screenshot and reveal the chrome first
        if (resume) {
            shotView?.let { removeView(it) }
            // The animator never started in resume mode; it is started here so the pause below and
            // the resume on retry act on a running animator.
            col.visibility = VISIBLE; close.visibility = VISIBLE; anim.start()
        }
        anim.pause(); dotRow.visibility = GONE
        status.setTextColor(0xFFE64340.toInt())
        status.text = text
        retry.visibility = VISIBLE
        // Each error call replaces the listener, so only the latest onRetry runs.
        retry.setOnClickListener { v -> onRetryClick(this, onRetry, v) }
    }

    private companion object {
        /** 封面上的关闭键（ClickListener 默认分支）。 */
        @JvmStatic fun onCloseClick(onClose: () -> Unit, v: View) = onClose()
        const val GREEN = 0xFF07C160.toInt()
        const val GREY = 0xFFD8D8D8.toInt()

        /** hide's end action (BackgroundRunnable). */
        @JvmStatic fun hideCover(c: MiniLoadingCover) { c.anim.cancel(); (c.parent as? ViewGroup)?.removeView(c) }

        /** error's retry click (DialogClickListener): the spinner comes back, then onRetry runs. */
        @JvmStatic fun onRetryClick(c: MiniLoadingCover, onRetry: () -> Unit, v: View) {
            c.retry.visibility = View.GONE; c.dotRow.visibility = View.VISIBLE
            // Restores the status tint the cover was built with.
            c.status.setTextColor(0x61000000)
            c.status.text = ""
            c.anim.resume()
            onRetry()
        }
    }
}
