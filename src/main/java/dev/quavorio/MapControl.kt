/*
 * Holds one control read from JSON; a missing position object leaves left and top at 0 and width
 * and height at NaN.
 */
package dev.quavorio

import org.json.JSONObject

/** map 控件（controls 中的一项）：位置、尺寸、图标与是否可点。 */
internal class MapControl(o: JSONObject) {
    val id: Long = o.optLong("id", 0L)
    private val p = o.optJSONObject("position")
    val left: Float = if (p != null) p.optDouble("left", 0.0).toFloat() else 0f
    val top: Float = if (p != null) p.optDouble("top", 0.0).toFloat() else 0f
    /**
     * NaN marks a size that was not given; 0 would be a real size.
     */
    val width: Float = if (p != null) p.optDouble("width", Double.NaN).toFloat() else Float.NaN
    val height: Float = if (p != null) p.optDouble("height", Double.NaN).toFloat() else Float.NaN
    val iconPath: String = o.optString("iconPath")
    val clickable: Boolean = o.optBoolean("clickable", false)
}
