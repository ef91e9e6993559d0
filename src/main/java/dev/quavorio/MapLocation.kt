/*
 * Tracks the device position from the GPS and network providers and keeps the latest fix converted
 * to GCJ-02, together with accuracy and bearing, calling changed after each update. start
 * registers the listener on the main looper and stores the manager in lm only when registration
 * succeeds. stop unregisters the listener and clears lm, so start can run again. The companion
 * provides a permission check and a one-shot lookup of the newest last-known location that
 * registers nothing.
 */
package dev.quavorio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log

/** 用户定位（WGS→GCJ），位置变化时回调 changed。 */
internal class MapLocation(
    private val context: Context,
    private val changed: () -> Unit
) {
    /**
     * fix stays null until the first location arrives.
     */
    var fix: LatLng? = null
        private set
    var accuracy = 0f
        private set

    /** 航向；NaN 表示无航向。 */
    var bearing = Float.NaN
        private set

    private var lm: LocationManager? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = take(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * This runs on the main looper for live updates. It also runs synchronously inside start when
     * a cached location is used.
     */
    private fun take(location: Location) {
        fix = MapGeo.wgsToGcj(location.latitude, location.longitude)
        accuracy = if (location.hasAccuracy()) location.accuracy else 0f
        bearing = if (location.hasBearing()) location.bearing else Float.NaN
        changed()
    }

    /** 调用方需已拿到 ACCESS_FINE_LOCATION 或 ACCESS_COARSE_LOCATION；无权限则静默跳过。 */
    @SuppressLint("MissingPermission")
    fun start() {
        // A non-null lm means updates are already registered, so a repeated call does nothing.
        if (lm != null) return
        if (!granted(context)) return
        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            // GPS is handled first, so its cached location wins. The network one is taken only if
            // fix is still null.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                if (mgr.isProviderEnabled(provider)) {
                    // 先用上次已知位置，实时更新随后接管
                    mgr.getLastKnownLocation(provider)?.takeIf { fix == null }?.let { take(it) }
                    // Each enabled provider is registered with a minimum interval of 1000 ms and a
                    // minimum distance of 1 m.
                    mgr.requestLocationUpdates(provider, 1000L, 1f, listener, Looper.getMainLooper())
                }
            }
            // lm is set only after every enabled provider has been registered. If an exception
            // occurs, lm stays null.
            lm = mgr
        } catch (e: SecurityException) {
            Log.w("mini-render", "🗺 定位权限不可用：$e")
            // Removes any provider that was registered before the failure.
            runCatching { mgr.removeUpdates(listener) }
        } catch (e: IllegalArgumentException) {
            Log.w("mini-render", "🗺 定位源不可用：$e")
        }
    }

    fun stop() {
        lm?.let { runCatching { it.removeUpdates(listener) } }
        lm = null
    }

    companion object {
        /** 两档定位权限任一已授权即真。 */
        fun granted(context: Context): Boolean =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        /**
         * 同步取系统最近已知坐标（GCJ），取各 provider 中最新的一个。
         * 无权限/无 provider 返回 null。
         */
        @SuppressLint("MissingPermission")
        fun lastKnown(context: Context): LatLng? {
            if (!granted(context)) return null
            val mgr = context.getSystemService(Context.LOCATION_SERVICE)
                as? LocationManager ?: return null
            return try {
                // A provider that fails gives null and is skipped. The location with the newest
                // Location.time wins, and if there is none the result is null.
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .mapNotNull { provider -> runCatching { mgr.getLastKnownLocation(provider) }.getOrNull() }
                    .maxByOrNull { loc -> loc.time }
                    ?.let { loc -> MapGeo.wgsToGcj(loc.latitude, loc.longitude) }
            } catch (_: SecurityException) {
                null
            }
        }
    }
}
