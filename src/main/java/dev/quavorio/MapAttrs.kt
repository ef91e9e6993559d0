/*
 * Translates a map component's flat JSON attributes into state on a MiniMapView. Each apply call
 * compares the new attributes with the snapshot kept in view.prev and rebuilds only those content
 * lists whose raw string value changed. Zoom limits and display flags are recomputed on every
 * call, and a setting JSON object, when present and parseable, overrides the flat flags. After all
 * updates the attributes are stored as the next snapshot and the view is invalidated.
 */
package dev.quavorio

import org.json.JSONObject

object MapAttrs {

    // setting JSON vs top-level flat attr (setting wins). "enable-x" / "enableX" / "showX".
    private fun readFlag(
        setting: JSONObject,
        props: JSONObject,
        kebab: String,
        camel: String,
        fallback: Boolean,
    ): Boolean =
        if (setting.has(camel)) setting.optBoolean(camel, fallback)
        else MapGeo.flag(props, kebab, fallback)

    /** apply's changed test (ApiInvoker). */
    @JvmStatic fun isChanged(attrs: JSONObject, prev: JSONObject, k: String): Boolean =
        attrs.optString(k) != prev.optString(k) || (attrs.has(k) && !prev.has(k))

    /** Apply miniapp-map attributes (delta-updated against view.prev) and invalidate. */
    fun apply(view: MiniMapView, attrs: JSONObject) {
        val prev = view.prev
        // a key counts as changed when its string value differs or it is new since the previous attrs
        val changed = { k: String -> isChanged(attrs, prev, k) }

        // setting.JSON
        val settingStr = attrs.optString("setting").trim()
        // A setting that does not start with "{" or fails to parse becomes an empty object, so
        // every flag then falls back to its flat attribute.
        val setting =
            if (settingStr.startsWith("{")) runCatching { JSONObject(settingStr) }.getOrNull()
                ?: JSONObject()
            else JSONObject()

        // bounds (order: min/max scale clamp, then center, then scale — later cur clamped to min/max)
        view.minZoom = MapGeo.num(attrs, "min-scale")?.coerceIn(3.0, 20.0) ?: 3.0
        // The lower clamp bound is the new minZoom, so min-scale 18 with max-scale 10 gives
        // maxZoom 18; without a number the limit is 20.
        view.maxZoom = MapGeo.num(attrs, "max-scale")?.coerceIn(view.minZoom, 20.0) ?: 20.0
        if (changed("latitude") || changed("longitude")) {
            val lat = MapGeo.num(attrs, "latitude")
            val lng = MapGeo.num(attrs, "longitude")
            // an invalid position keeps the previous center
            if ((lat != null && lng != null) && LatLng(lat, lng).valid) {
                view.centerLat = lat
                view.centerLng = lng
            }
        }
        if (changed("scale")) {
            // A scale that was removed or is not a number resets zoom to 16 before clamping; scale
            // 25 with the default limits ends at 20.
            view.zoom = (MapGeo.num(attrs, "scale") ?: 16.0).coerceIn(view.minZoom, view.maxZoom)
        }
        // Zoom is clamped again even when scale is unchanged, because the limits may have moved:
        // zoom 16 with a new min-scale of 18 becomes 18.
        view.zoom = view.zoom.coerceIn(view.minZoom, view.maxZoom)

        // display flags — setting > flat attr, read on every apply regardless of changed()
        view.satellite = readFlag(setting, attrs, "enable-satellite", "enableSatellite", false)
        view.showScale = readFlag(setting, attrs, "show-scale", "showScale", false)
        view.scrollEnabled = readFlag(setting, attrs, "enable-scroll", "enableScroll", true)
        view.zoomEnabled = readFlag(setting, attrs, "enable-zoom", "enableZoom", true)
        // Location display is passed through a method call rather than stored in a field like the
        // other flags.
        view.applyShowLocation(readFlag(setting, attrs, "show-location", "showLocation", false))

        // content
        if (changed("markers")) {
            val arr = MapGeo.array(attrs, "markers")
            val out = ArrayList<MapMarker>()
            for (i in 0 until arr.length())
                // Entries that are not objects are skipped, and markers whose position is invalid
                // are dropped; the other lists keep every object entry.
                arr.optJSONObject(i)?.let { MapMarker(it).takeIf { mk -> mk.pos.valid }?.let(out::add) }
            view.markers = out
        }
        if (changed("polyline")) {
            val arr = MapGeo.array(attrs, "polyline")
            val out = ArrayList<MapLine>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(::MapLine)?.let(out::add)
            view.lines = out
        }
        if (changed("circles")) {
            val arr = MapGeo.array(attrs, "circles")
            val out = ArrayList<MapCircle>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(::MapCircle)?.let(out::add)
            view.circles = out
        }
        if (changed("polygons")) {
            val arr = MapGeo.array(attrs, "polygons")
            val out = ArrayList<MapPolygon>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(::MapPolygon)?.let(out::add)
            // drawn in zIndex order
            view.polygons = out.sortedBy { it.zIndex }
        }
        if (changed("controls")) {
            val arr = MapGeo.array(attrs, "controls")
            val out = ArrayList<MapControl>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(::MapControl)?.let(out::add)
            view.controls = out
        }
        // editor-injected __callouts → custom callout images keyed by marker id, rebuilt whole.
        if (changed("__callouts")) {
            val arr = MapGeo.array(attrs, "__callouts")
            val out = LinkedHashMap<Long, MapCalloutImage>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // A repeated markerId overwrites the earlier entry, and an entry without a
                // markerId is stored under 0.
                out[o.optLong("markerId")] = MapCalloutImage(
                    o.optString("path"),
                    o.optDouble("width").toFloat(),
                    o.optDouble("height").toFloat(),
                )
            }
            view.customImages = out
        }
        // include-points: fit the view to the points with a padding of 30 on each side
        if (changed("include-points")) {
            val pts = MapGeo.points(MapGeo.array(attrs, "include-points"))
            // The fit runs only when the include-points string changes, so later user pans are not
            // undone by repeated applies; an empty list leaves the view unchanged.
            if (pts.isNotEmpty()) view.fit(pts, FloatArray(4) { 30f }, false)
        }

        // Serializing and reparsing makes the snapshot independent of the caller's attrs object,
        // so later changes to it do not affect the changed() checks.
        view.prev = JSONObject(attrs.toString())
        view.invalidate()
    }
}
