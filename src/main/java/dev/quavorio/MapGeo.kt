/*
 * Stateless helpers shared by the map classes: a WGS-84 to GCJ-02 offset limited to a rectangle
 * around China, color-string parsing into Android ARGB ints, Web Mercator conversions between
 * degrees and world pixels, and lenient JSON field readers. wgsToGcj shifts its input to an origin
 * of 105°E, 35°N, feeds that to the two polynomial helpers, and scales their outputs into degree
 * offsets that depend on latitude. At a given zoom, x/lng and y/lat are inverse pairs, so
 * coordinates round-trip within the clamped latitude range. The parsers return a default or an
 * empty result instead of throwing.
 */
package dev.quavorio

import android.graphics.Color
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

/** 地图渲染用的纯函数：WGS/GCJ 坐标变换、样式解析、JSON 字段读取。 */
internal object MapGeo {

    // —— WGS-84 → GCJ-02 偏移；中国境外坐标原样返回 ——

    fun wgsToGcj(wgsLat: Double, wgsLng: Double): LatLng {
        // Outside this rectangle the point is returned unchanged, so coordinates abroad get no
        // offset.
        if (wgsLng < 72.004 || wgsLng > 137.8347 || wgsLat < 0.8293 || wgsLat > 55.8271) {
            return LatLng(wgsLat, wgsLng)
        }
        // Both helpers take longitude relative to 105 and latitude relative to 35. For example,
        // (39.9, 116.4) is passed as x=11.4, y=4.9.
        val dLat = transformLat(wgsLng - 105.0, wgsLat - 35.0)
        val dLng = transformLng(wgsLng - 105.0, wgsLat - 35.0)
        val radLat = wgsLat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - 0.006693421622965943 * magic * magic
        val sqrtMagic = sqrt(magic)
        val dLatDeg = (dLat * 180.0) / ((6378245.0 * (1 - 0.006693421622965943)) / (magic * sqrtMagic) * PI)
        val dLngDeg = (dLng * 180.0) / (6378245.0 / sqrtMagic * cos(radLat) * PI)
        // The offset is added in one forward step with no iteration.
        return LatLng(wgsLat + dLatDeg, wgsLng + dLngDeg)
    }

    private fun transformLat(x: Double, y: Double): Double {
        // This is a polynomial in x and y plus three sine series. Each series is scaled by 2/3
        // before it is added.
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    // —— 颜色解析 ——

    /** 解析颜色字符串（#rgb/#rgba/#rrggbb/#rrggbbaa、rgb()、rgba()），失败返回 def。 */
    fun color(value: String?, def: Int): Int {
        // A null input returns def at once, before trimming.
        if (value == null) return def
        val s = value.trim()

        // rgb()/rgba()：Android Color.parseColor 不支持，需要手动处理
        if (s.startsWith("rgb", ignoreCase = true)) {
            rgbFunc(s)?.let { return it }
            return def
        }

        // #rgb/#rgba/#rrggbb/#rrggbbaa
        return try {
            // The leading # is optional. Parsing the whole remainder as one hex number first means
            // any non-hex text throws NumberFormatException, which the catch turns into def.
            val h = s.removePrefix("#")
            val v = h.toLong(16)
            when (h.length) {
                3 -> {
                    // Each short digit is widened by ×17. For example, #f80 gives the channels
                    // 0xff, 0x88 and 0x00.
                    Color.rgb(hex(h[0]) * 17, hex(h[1]) * 17, hex(h[2]) * 17)
                }
                4 -> {
                    // #rgba keeps alpha in the last digit, so h[3] becomes the first argument of
                    // Color.argb.
                    Color.argb(hex(h[3]) * 17, hex(h[0]) * 17, hex(h[1]) * 17, hex(h[2]) * 17)
                }
                6 -> {
                    // Six digits get full opacity OR'd into the top byte. For example, #336699
                    // becomes 0xFF336699.
                    0xFF shl 24 or v.toInt()
                }
                // For example, 11223380 gives v shr 8 = 0x112233, and its low byte 0x80 moves to
                // the top, giving 0x80112233.
                8 -> {
                    // RRGGBBAA → AARRGGBB
                    (v shr 8 or ((0xFFL and v) shl 24)).toInt()
                }
                else -> def
            }
        } catch (_: NumberFormatException) {
            def
        }
    }

    /**
     * Character.digit returns -1 for a non-hex char, and that is clamped to 0.
     */
    private fun hex(c: Char): Int = Character.digit(c, 16).coerceAtLeast(0)

    private fun rgbFunc(s: String): Int? {
        // Takes the text between the first '(' and the next ')'. Commas, spaces and slashes all
        // split, so "rgb(1,2,3)" and "rgb(1 2 3 / 50%)" yield three and four parts.
        val body = s.substringAfter('(', "").substringBefore(')')
        val parts = body.split(',', ' ', '/').filter { it.isNotBlank() }
        if (parts.size < 3) return null
        fun ch(p: String): Int {
            val isPct = p.endsWith("%")
            // A percentage channel is multiplied by 2.55, so 100% becomes 255. The result is
            // rounded and clamped to 0..255, and a non-numeric part throws NumberFormatException,
            // which the outer catch handles.
            val v = if (isPct) p.dropLast(1).toFloat() * 2.55f else p.toFloat()
            return v.roundToInt().coerceIn(0, 255)
        }
        return try {
            // The optional fourth part is alpha, given as 0..1 or as a percentage; if it is
            // missing the color is opaque. For example, "50%" becomes 0.5, which becomes 128.
            val a = parts.getOrNull(3)?.let { if (it.endsWith("%")) it.dropLast(1).toFloat() / 100f else it.toFloat() } ?: 1f
            Color.argb((a.coerceIn(0f, 1f) * 255f).roundToInt(), ch(parts[0]), ch(parts[1]), ch(parts[2]))
        } catch (_: NumberFormatException) {
            null
        }
    }

    /** 一组颜色字符串转颜色列表（渐变折线用）。空串/解析失败退回黑色。 */
    fun colors(colors: JSONArray?): List<Int> =
        (0 until (colors?.length() ?: 0)).map { color(colors!!.optString(it), Color.BLACK) }

    // —— 坐标 ——

    /** 解析 `{latitude,longitude}` 数组为点列，跳过坏点。 */
    fun points(arr: JSONArray?): List<LatLng> =
        (0 until (arr?.length() ?: 0)).mapNotNull {
            // Entries that are not objects are dropped. Missing latitude or longitude come back as
            // NaN from optDouble and then go through the valid check.
            arr?.optJSONObject(it)
                ?.let { p -> LatLng(p.optDouble("latitude"), p.optDouble("longitude")) }
                ?.takeIf { p -> p.valid }
        }

    // —— 像素坐标 ↔ 经纬度（Web 墨卡托）——

    /** 瓦片边长（像素）。 */
    const val TILE = 256.0

    /**
     * World pixel y grows toward the south. Latitude 0 maps to half the world height, for example
     * 128 at zoom 0.
     */
    fun y(lat: Double, zoom: Double): Double {
        // The clamp keeps tan and ln finite and the result within 0..world height.
        val clamp = lat.coerceIn(-85.05112878, 85.05112878)
        val tanLat = tan(Math.toRadians(clamp))
        val merc = (1 - ln(1 / cos(Math.toRadians(clamp)) + tanLat) / PI) / 2
        return 2.0.pow(zoom) * (merc * TILE)
    }

    /**
     * For example, longitude 0 at zoom 1 gives 2 × 128 = 256.
     */
    fun x(lng: Double, zoom: Double): Double =
        2.0.pow(zoom) * ((lng + 180) / 360 * TILE)

    /**
     * This is the inverse of x: it divides by the world width, then maps 0..1 back to -180..180.
     */
    fun lng(pixelX: Double, zoom: Double): Double = pixelX / (2.0.pow(zoom) * TILE) * 360 - 180

    fun lat(pixelY: Double, zoom: Double): Double {
        // This is the inverse of y: n is rescaled to a range of ±π, the exponentials form sinh(n),
        // and the latitude is atan of that. For example, pixelY 128 at zoom 0 gives n=0, which is
        // 0°.
        val n = PI - pixelY * 2 * PI / (2.0.pow(zoom) * TILE)
        return Math.toDegrees(atan((exp(n) - exp(-n)) * 0.5))
    }

    /** 该纬度下每像素代表的米（标准墨卡托分辨率）。 */
    fun metersPerPx(lat: Double, zoom: Double): Double =
        cos(Math.toRadians(lat)) * 156543.03392 / 2.0.pow(zoom)

    // —— JSON 字段读取 ——

    /** 安全读取数字字符串为 Double。 */
    fun num(o: JSONObject, k: String): Double? = o.optString(k).trim().toDoubleOrNull()

    /** "false"/"0"/"{{false}}" 视为 false。 */
    fun flag(o: JSONObject, k: String, def: Boolean): Boolean {
        // Only an absent key uses def. A present key is true unless its trimmed string is one of
        // the three literals, so "1" or "yes" count as true.
        return if (!o.has(k)) def
        else o.optString(k).trim() !in listOf("false", "0", "{{false}}")
    }

    /** 取对象数组字段；不存在或不是 JSON 数组字面量返回空。 */
    fun array(o: JSONObject, k: String): JSONArray {
        // Reading the field as a string handles both a real JSON array (optString returns its JSON
        // text) and a string that holds array text. Text that does not start with '[', or fails to
        // parse, gives a new empty array.
        val raw = o.optString(k).trim()
        return if (raw.startsWith("[")) {
            try {
                JSONArray(raw)
            } catch (_: Exception) {
                JSONArray()
            }
        } else JSONArray()
    }
}
