/*
 * Places one SurfaceView inside the parent FrameLayout and relays its surface lifecycle from a
 * SurfaceHolder.Callback2 to the EngineSession. Each size or format change first sends a
 * refresh-rate hint and then hands the surface to the session. Destruction notifies the session,
 * and async redraw requests pass the completion runnable along. On Q and later a new view starts
 * fully transparent until revealSurface runs, and every newSurfaceView resets the revealed flag.
 * Once setPixelSize stores a fixed size, later newSurfaceView calls reuse it for both the buffer
 * size and the layout size.
 */
package dev.quavorio

import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Manages the SurfaceView that the engine session renders into.
 */
class MiniSurfaceHost(
    private val parent: FrameLayout,
    private val session: EngineSession,
) {

    /**
     * This is the only view that carries the callback; newSurfaceView detaches the callback from
     * the old view before replacing it.
     */
    private var surfaceView: SurfaceView? = null
    private var surfaceRevealed: Boolean = false
    /**
     * Null means the view fills the parent; once set, the size persists across view recreations.
     */
    private var fixedSurfaceSize: Pair<Int, Int>? = null

    private val callback = object : SurfaceHolder.Callback2 {
        override fun surfaceCreated(holder: SurfaceHolder) {}

        // This runs after surfaceCreated and again on each later size or format change, so the
        // session may receive the same surface more than once.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
            val surface = holder.surface
            requestHighRefresh(surface)
            session.onSurface(surface)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            session.onSurfaceGone()
        }

        override fun surfaceRedrawNeeded(holder: SurfaceHolder) {}

        // The session receives drawingFinished, and the system does not treat the redraw as done
        // until that runnable is run.
        override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, drawingFinished: Runnable) {
            session.onRedrawNeeded(drawingFinished)
        }
    }

    /**
     * Ask the compositor for the highest refresh rate the display supports.
     * The hint is advisory; if it throws, it is ignored.
     */
    private fun requestHighRefresh(surface: Surface) {
        // Surface.setFrameRate exists only from API R, so older devices get no hint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        @Suppress("DEPRECATION")
        val modes = parent.display?.supportedModes ?: return
        // For example, modes at 60, 90 and 120 Hz yield 120; an empty mode array gives null and
        // returns without a hint.
        val maxRate = modes.maxOfOrNull { it.refreshRate } ?: return
        try {
            @Suppress("DEPRECATION")
            surface.setFrameRate(maxRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
        } catch (e: Exception) {
            // Advisory only.
        }
    }

    /** Tear down any existing SurfaceView and create a fresh hidden one. */
    fun newSurfaceView() {
        // Removing the callback first means the discarded view's destroy event no longer reaches
        // the session.
        surfaceView?.holder?.removeCallback(callback)
        // This clears every child of parent, not only the previous SurfaceView.
        parent.removeAllViews()
        val view = SurfaceView(parent.context)
        surfaceRevealed = false
        // Below Q the view is never made transparent, so it shows at once and revealSurface only
        // sets the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.alpha = 0f
        }
        view.holder.addCallback(callback)

        // With a fixed size of 1280 to 720, the view is laid out at 1280x720 and its buffer is
        // fixed to match; with null, both dimensions are MATCH_PARENT and no buffer size is fixed.
        val (w, h) = fixedSurfaceSize ?: (ViewGroup.LayoutParams.MATCH_PARENT to ViewGroup.LayoutParams.MATCH_PARENT)
        fixedSurfaceSize?.let { view.holder.setFixedSize(it.first, it.second) }
        parent.addView(view, FrameLayout.LayoutParams(w, h))
        surfaceView = view
    }

    /** Make the hidden surface visible, once. */
    fun revealSurface() {
        if (surfaceRevealed) return
        surfaceRevealed = true
        surfaceView?.alpha = 1f
    }

    /**
     * Adopt a fixed pixel size for the surface.
     *
     * A no-op when the requested size matches the current one. The first
     * fixed size, or a missing view, recreates the SurfaceView; otherwise
     * the existing view is resized in place.
     */
    fun setPixelSize(width: Int, height: Int) {
        // Non-positive sizes are ignored and leave the view as it is.
        if (width <= 0 || height <= 0) return
        val wasDefault = fixedSurfaceSize == null
        if (fixedSurfaceSize == width to height) return
        fixedSurfaceSize = width to height
        val existing = surfaceView
        // Leaving the MATCH_PARENT default builds a new view, which is hidden again until revealed
        // on Q and later. Later changes, such as 1280x720 to 1920x1080, resize the existing holder
        // and replace its layout params.
        if (wasDefault || existing == null) {
            newSurfaceView()
            return
        }
        existing.holder.setFixedSize(width, height)
        existing.layoutParams = FrameLayout.LayoutParams(width, height)
    }

}
