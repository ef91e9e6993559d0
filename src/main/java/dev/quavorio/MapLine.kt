/*
 * Reads one polyline's JSON into its point list and stroke style. Each field is read once at
 * construction, with a default for absent keys.
 */
package dev.quavorio

import android.graphics.Color
import android.graphics.DashPathEffect
import org.json.JSONObject

/** 路线（折线）：点列与样式。 */
internal class MapLine(o: JSONObject) {
    val points = MapGeo.points(o.optJSONArray("points"))
    val color = MapGeo.color(o.optString("color", "#000000"), Color.BLACK)
    val colorList = MapGeo.colors(o.optJSONArray("colorList"))
    val width = o.optDouble("width", 2.0).toFloat()
    val dotted = o.optBoolean("dottedLine", false)
    /**
     * A dotted line uses an equal dash and gap of 1.5 × width. For example, width 2 gives 3 on and
     * 3 off.
     */
    val dash = if (dotted) DashPathEffect(floatArrayOf(width * 1.5f, width * 1.5f), 0f) else null
    val arrow = o.optBoolean("arrowLine", false)
    val arrowIconPath = o.optString("arrowIconPath")
    /**
     * borderColor becomes 0 when it is absent or cannot be parsed.
     */
    val borderColor = MapGeo.color(o.optString("borderColor"), 0)
    val borderWidth = o.optDouble("borderWidth", 0.0).toFloat()

    // 绘制层级，默认 abovelabels
    val level = o.optString("level", "abovelabels")
}
