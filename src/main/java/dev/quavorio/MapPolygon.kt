/*
 * Reads one polygon's JSON into points, stroke, fill, z-order and an optional dash. Absent or
 * unparsable colors become 0.
 */
package dev.quavorio

import android.graphics.DashPathEffect
import org.json.JSONObject

internal class MapPolygon(o: JSONObject) {
    val points = MapGeo.points(o.optJSONArray("points"))
    val stroke = o.optDouble("strokeWidth", 0.0).toFloat()
    val strokeColor = MapGeo.color(o.optString("strokeColor"), 0)
    val fill = MapGeo.color(o.optString("fillColor"), 0)
    val zIndex = o.optInt("zIndex", 0)

    val dash = o.optJSONArray("dashArray")?.let { d ->
        val on = d.optDouble(0, 0.0).toFloat()
        // A single value is reused as the gap, so [4] gives 4 on and 4 off. An on or off value
        // that is not positive turns dashing off.
        val off = d.optDouble(1, on.toDouble()).toFloat()
        if (on > 0 && off > 0) DashPathEffect(floatArrayOf(on, off), 0f) else null
    }
}
