/*
 * Holds a coordinate pair, emits it as latitude/longitude JSON, and range-checks both values.
 */
package dev.quavorio

import org.json.JSONObject

/** 经纬度坐标点。 */
data class LatLng(val lat: Double, val lng: Double) {
    fun json() = JSONObject().put("latitude", lat).put("longitude", lng)

    val valid get() = !lat.isNaN() && !lng.isNaN() && lat in -90.0..90.0 && lng in -180.0..180.0
}
