/*
 * Reads a custom callout's display mode, shown always only for ALWAYS in any case, and its anchor
 * offsets.
 */
package dev.quavorio

import org.json.JSONObject

/** 自定义气泡（customCallout）：是否常显（display 为 ALWAYS）及锚点偏移。 */
internal class MapCustomCallout(o: JSONObject) {
    val always = o.optString("display", "BYCLICK").equals("ALWAYS", ignoreCase = true)
    val anchorX = o.optDouble("anchorX", 0.0).toFloat()
    val anchorY = o.optDouble("anchorY", 0.0).toFloat()
}
