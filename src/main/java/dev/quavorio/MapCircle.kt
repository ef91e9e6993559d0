/*
 * Reads one circle's centre, radius, colours and stroke width from JSON; a missing radius or
 * stroke width becomes 0.
 */
package dev.quavorio

import android.graphics.Color
import org.json.JSONObject

class MapCircle(json: JSONObject) {
    val center = LatLng(json.optDouble("latitude"), json.optDouble("longitude"))
    val radius = json.optDouble("radius", 0.0)
    val color = MapGeo.color(json.optString("color"), Color.TRANSPARENT)
    val fill = MapGeo.color(json.optString("fillColor"), Color.TRANSPARENT)
    val stroke = json.optDouble("strokeWidth", 0.0).toFloat()
}
