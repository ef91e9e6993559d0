/*
 * Turns tile coordinates into a URL by plain string replacement in one of two templates; a
 * template lacking a placeholder passes through unchanged for it.
 */
package dev.quavorio

/**
 * Slippy-map tile source: `road` / `satellite` are URL templates with `{s}`,
 * `{x}`, `{y}` and `{z}` placeholders; the subdomain `{s}` is a digit 1..4
 * chosen deterministically from `(x + y) % 4`.
 */
class MiniMapTileSource(
    val road: String,
    val satellite: String,
    val maxZoom: Int = 18,
    val attribution: String = "",
) {
    /** Tile url for [zoom]/[x]/[y]. */
    fun url(x: Int, y: Int, zoom: Int, satellite: Boolean): String {
        // The double modulo keeps negative sums in range: x + y = -5 gives -1, then 3, so the
        // subdomain is 4.
        val s = ((((x + y) % 4) + 4) % 4) + 1  // deterministic subdomain 1..4
        // The satellite parameter shadows the property of the same name, so this.satellite is
        // needed to pick the template.
        return (if (satellite) this.satellite else road)
            .replace("{s}", s.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())
            .replace("{z}", zoom.toString())
    }

    /**
     * The default instance keeps maxZoom at 18.
     */
    companion object {
        /** The built-in default: AutoNavi (Amap) road and satellite tiles. */
        val AUTONAVI = MiniMapTileSource(
            road = "https://webrd0{s}.is.autonavi.com/appmaptile?" +
                "lang=zh_cn&size=1&scale=1&style=8&x={x}&y={y}&z={z}",
            satellite = "https://webst0{s}.is.autonavi.com/appmaptile?" +
                "style=6&x={x}&y={y}&z={z}",
            attribution = "© 高德地图",
        )
    }
}
