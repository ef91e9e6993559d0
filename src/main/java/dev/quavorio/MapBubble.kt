/*
 * Decodes a marker bubble's look from JSON into read-only fields, using a default for each absent
 * key. It also holds mutable fields that cache a rendered bitmap. The companion factory builds the
 * same type from plain text.
 */
package dev.quavorio

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONObject

// Bubble style decoded from bubble JSON.
class MapBubble(json: JSONObject) {
    val content = json.optString("content")
    val color = MapGeo.color(json.optString("color", "#000000"), Color.BLACK)
    val bg = MapGeo.color(json.optString("bgColor", "#ffffff"), Color.WHITE)
    val fontSize = json.optDouble("fontSize", 14.0).toFloat()
    val padding = json.optDouble("padding", 0.0).toFloat()
    val radius = json.optDouble("borderRadius", 0.0).toFloat()
    val borderWidth = json.optDouble("borderWidth", 0.0).toFloat()
    /**
     * With no borderColor key the fallback is 0, the fully transparent color int.
     */
    val borderColor = MapGeo.color(json.optString("borderColor"), 0)
    /**
     * Any display value other than ALWAYS, in any letter case, including a missing key, gives
     * false.
     */
    val always = json.optString("display", "BYCLICK").equals("ALWAYS", ignoreCase = true)
    val anchorX = json.optDouble("anchorX", 0.0).toFloat()
    val anchorY = json.optDouble("anchorY", 0.0).toFloat()
    /**
     * The value is lowercased so that "Center" and "center" compare equal.
     */
    val textAlign = json.optString("textAlign", "left").lowercase()
    // Cached rendering of the bubble, with the density and box size it was built for.
    var bitmap: Bitmap? = null
    var bitmapDensity = 0f
    var boxW = 0f
    var boxH = 0f

    companion object {
        // Title bubble built from plain text with fixed padding, radius and font size.
        fun title(content: String) = MapBubble(
            JSONObject()
                .put("content", content)
                .put("padding", 6)
                .put("borderRadius", 4)
                .put("fontSize", 14)
        )
    }
}
