/* Frame-rate hints for views (API 35+). */
package framerate

import android.view.View

object FrameRateHelper {
    /** Asks for the low frame-rate category on [v]: it only needs to animate slowly. */
    @JvmStatic fun capFrameRate(v: View) {
        v.requestedFrameRate = View.REQUESTED_FRAME_RATE_CATEGORY_LOW
    }
}
