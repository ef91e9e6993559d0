/*
 * Watches the device orientation sensor and reports a rotation of 0, 90 or -90 degrees, but only
 * when it changes and while system auto-rotate is on.
 */
package dev.quavorio

import android.content.Context
import android.provider.Settings
import android.view.OrientationEventListener

class FullscreenOrientation(private val context: Context, private val report:(Int)->Unit) {
    companion object {
        /**
         * Angles 31..329 outside the two bands keep the current value, so 200 changes nothing;
         * angles near 0 give 0.
         */
        fun map(orientation:Int, current:Int) = when(orientation) {
            in 240..300 -> 90
            in 60..120 -> -90
            in 31..329 -> current
            else -> 0
        }
    }
    private var listener: OrientationEventListener? = null
    private var current = 0
    /**
     * If the setting cannot be read, auto-rotate is treated as on.
     */
    private fun autoRotate(): Boolean = runCatching {
        Settings.System.getInt(context.contentResolver, "accelerometer_rotation") == 1
    }.getOrDefault(true)
    fun enable(on:Boolean) {
        if(on == (listener != null)) return
        // Disabling resets to 0 and reports 0 if another value was active.
        if(!on) { listener?.disable(); listener = null; if(current != 0) report(0); current = 0; return }
        val v = object : OrientationEventListener(context) {
            override fun onOrientationChanged(o:Int){
                if(o == -1) return
                val auto = autoRotate(); if(!auto) return
                val d = map(o,current)
                if(d != current) { current = d; report(d) }
            }
        }
        // Without a usable sensor, listener stays null, so a later enable(true) tries again.
        if(!v.canDetectOrientation()) return
        v.enable(); listener = v
    }
}
