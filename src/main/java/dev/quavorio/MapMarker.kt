/*
 * Reads one marker's JSON into its position, icon, size, rotation, opacity, anchor, popups and
 * z-order. pos and rotate are mutable; every other field is fixed at construction.
 */
package dev.quavorio

import org.json.JSONObject

internal class MapMarker(o: JSONObject) {
    val id = o.optLong("id", 0)
    var pos = LatLng(o.optDouble("latitude"), o.optDouble("longitude"))
    val title = o.optString("title")
    val iconPath = o.optString("iconPath")
    /**
     * Width and height are NaN when they are absent.
     */
    val width = o.optDouble("width", Double.NaN).toFloat()
    val height = o.optDouble("height", Double.NaN).toFloat()
    var rotate = o.optDouble("rotate", 0.0).toFloat()
    val alpha = o.optDouble("alpha", 1.0).toFloat().coerceIn(0f, 1f)
    val anchorX = o.optJSONObject("anchor")?.optDouble("x", 0.5)?.toFloat() ?: 0.5f
    /**
     * The anchor defaults to (0.5, 1), for both a missing anchor object and a missing key.
     */
    val anchorY = o.optJSONObject("anchor")?.optDouble("y", 1.0)?.toFloat() ?: 1f

    val custom = o.optJSONObject("customCallout")?.let { MapCustomCallout(it) }
    /**
     * A customCallout suppresses callout. Otherwise the callout object is used, and failing that,
     * a non-blank title builds one through MapBubble.title.
     */
    val callout = if (custom != null) null
    else o.optJSONObject("callout")?.let { MapBubble(it) }
        ?: title.takeIf { it.isNotBlank() }?.let { MapBubble.title(it) }

    val label = o.optJSONObject("label")?.let { MapBubble(it) }
    val zIndex = o.optInt("zIndex", 0)
}
