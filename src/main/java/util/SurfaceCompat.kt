/* Surface calls that are newer than the oldest supported SDK. */
package util

import android.view.Surface

object SurfaceCompat {
    /** Asks for [rate] frames a second on [surface] (API 30+). */
    @JvmStatic fun setFrameRate(surface: Surface, rate: Float) =
        surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
}
