/*
 * Turns map context commands, given as a JSON argument object, into changes and queries on a
 * MiniMapView, answering each one through a MiniHostReply with success, a result object or a fail
 * message. handle routes by method name: view commands call fit, moveTo or set the centre offsets;
 * marker commands edit extraMarkers and markers, then invalidate; conversions go through toScreen
 * and fromScreen. translateMarker and moveAlong both pass a path to slide, which starts a
 * ValueAnimator whose frames call onSlideFrame to move the marker and redraw. Replies for these moves
 * are sent once the animation starts, not when it ends. openMapApp builds a geo: URI and hands it
 * to another app.
 */
package dev.quavorio

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

/**
 * `<map>` 的 context 接口：取景 / 移动 / 跳 App / 坐标换算 / 增删标点。
 * 二维地图不旋转、不倾斜，`getRotate` / `getSkew` 恒返回 0。
 */
internal object MapContextCalls {

    /** map 属性里显式给出的 latitude/longitude。 */
    private fun attrCenter(view: MiniMapView): LatLng? {
        // Both keys are required; if either is missing the whole fallback is null.
        val lat = MapGeo.num(view.attrs, "latitude") ?: return null
        val lng = MapGeo.num(view.attrs, "longitude") ?: return null
        return LatLng(lat, lng)
    }

    /** 在 [MiniMapView.extraMarkers] + props `markers` 里按 id 找标点。 */
    private fun find(view: MiniMapView, id: Long): MapMarker? =
        (view.extraMarkers + view.markers).firstOrNull { it.id == id }

    /**
     * Looked up by the preferApplication argument; an unknown or absent key gives null, so only
     * the system chooser is tried.
     */
    private val PACKAGES = mapOf(
        "amap" to "com.autonavi.minimap",      // 高德
        "baidu" to "com.baidu.BaiduMap",        // 百度
        "tencent" to "com.tencent.map",         // 腾讯
        "google" to "com.google.android.apps.maps",
        "petal" to "com.huawei.maps.app",       // Petal（华为）
    )

    /** 掉起地图 App：geo: URI；指定包名没装就退回系统选择，再没有就 fail。 */
    private fun openMapApp(view: MiniMapView, a: JSONObject, reply: MiniHostReply) {
        val lat = a.optDouble("latitude")
        val lng = a.optDouble("longitude")
        // optDouble yields NaN for a missing key, so an absent coordinate reaches the valid check
        // as NaN.
        if (!LatLng(lat, lng).valid) { reply.fail("openMapApp:fail latitude / longitude 不对"); return }
        val ctx = view.hostContext ?: run { reply.fail("openMapApp:fail 地图还没挂上"); return }
        val label = a.optString("destination")
        // For example, lat 30.5, lng 114.3 and destination X give geo:30.5,114.3?q=30.5,114.3(X);
        // the label is URI-encoded before it goes inside the parentheses.
        val geo = "geo:$lat,$lng?q=$lat,$lng".let { if (label.isNotEmpty()) it + "(${Uri.encode(label)})" else it }
        val pkg = PACKAGES[a.optString("preferApplication")]
        // distinct collapses [null, null] to a single attempt when no package matched;
        // ActivityNotFoundException moves on to the chooser, while SecurityException stops trying
        // and falls through to fail.
        for (p in listOf(pkg, null).distinct()) {  // 先试指定包名，再退回系统选择
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(geo))
                if (p != null) i.setPackage(p)
                // Starting an activity from a non-Activity context needs a new task.
                if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(i)
                Log.i("mini-render", "🗺 openMapApp ${p ?: "系统选择"} $geo")
                reply.success()
                return
            } catch (e: ActivityNotFoundException) {
            } catch (e: SecurityException) {
                break
            }
        }
        reply.fail("openMapApp:fail 没有可用的地图 App")
    }

    /** 沿 [points] 滑动 [marker]，[durationMs] 内走完（至少 16ms）；每帧由 [onSlideFrame] 插值。 */
    private fun slide(view: MiniMapView, marker: MapMarker, points: List<LatLng>, durationMs: Long) {
        // Lengths are planar in degrees: points (0,0), (0,3), (4,3) give segLen [3, 4] and
        // totalLen 7.
        val segLen = points.zipWithNext { a, b -> hypot(b.lat - a.lat, b.lng - a.lng) }
        val totalLen = segLen.sum()
        // Written as a negation so that both 0 (one point, or all points equal) and NaN end
        // without animating.
        if (!(totalLen > 0.0)) return
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs.coerceAtLeast(16L)
            addUpdateListener(MapMarkerAnimationListener(totalLen, segLen, points, marker, view))
            start()
        }
    }

    /** addMarkers' filter: an earlier added marker with the new one's id (MixedDispatchCallback). */
    @JvmStatic fun isSameMarker(added: MapMarker, m: MapMarker): Boolean = m.id == added.id

    /** removeMarkers' filter: a marker whose id is listed (MixedDispatchCallback). */
    @JvmStatic fun containsMarkerId(ids: Set<Long>, m: MapMarker): Boolean = m.id in ids

    /** 沿 [path] 按动画进度线性插值一帧；距离按平面经纬度计算。 */
    @JvmStatic @JvmName("onSlideFrame")
    internal fun onSlideFrame(
        totalLen: Double, segLen: List<Double>, path: List<LatLng>,
        marker: MapMarker, view: MiniMapView, anim: ValueAnimator,
    ) {
        // Tracing the example path at progress 0.5: dis = 3.5, which is past segment 0 (3),
        // leaving dis 0.5 on segment 1.
        var dis = totalLen * (anim.animatedValue as Float)
        var i = 0
        // i stops at the last segment, so path[i + 1] always exists and any overshoot is absorbed
        // by the clamp below.
        while (i < segLen.size - 1 && dis > segLen[i]) { dis -= segLen[i]; i++ }
        // Segment 1 above gives frac 0.5 / 4 = 0.125, so the marker is at lat 0.5, lng 3; a
        // zero-length segment jumps to its end.
        val frac = if (segLen[i] > 0.0) (dis / segLen[i]).coerceIn(0.0, 1.0) else 1.0
        val from = path[i]
        val to = path[i + 1]
        marker.pos = LatLng(from.lat + (to.lat - from.lat) * frac, from.lng + (to.lng - from.lng) * frac)
        view.invalidate()
    }

    /** context 命令分发；不认识的 method 返 false。 */
    fun handle(m: MiniMapView, method: String, a: JSONObject, reply: MiniHostReply): Boolean {
        // Every matched method returns true, even when it replies fail; only an unknown method
        // returns false.
        when (method) {
            // 让给定经纬度集合全部落在视野内。padding 只给一个值时四边都用它，缺项为 0。
            "includePoints" -> {
                val pts = MapGeo.points(a.optJSONArray("points"))
                if (pts.isEmpty()) { reply.fail("includePoints:fail points 为空"); return true }
                val pad = a.optJSONArray("padding")
                // With a single value it becomes the default for all four sides, so [20] gives 20
                // on every side, while [10, 20] leaves the missing entries at the 0 default.
                val p = FloatArray(4) { i ->
                    MiniMapView.arr(pad, i, if (pad != null && pad.length() == 1) MiniMapView.arr(pad, 0, 0f) else 0f)
                }
                m.fit(pts, p, true)
                reply.success()
                return true
            }

            // 中心偏移系数，限制在 0.25–0.75。
            "setCenterOffset" -> {
                val o = a.optJSONArray("offset")
                val ox = MiniMapView.clamp01(MiniMapView.arr(o, 0, 0.5f))
                val oy = MiniMapView.clamp01(MiniMapView.arr(o, 1, 0.5f))
                // Values are first clamped to 0–1, then to 0.25–0.75, so an offset of [0.1, 0.9]
                // becomes 0.25 and 0.75; missing entries stay at 0.5.
                m.offsetX = ox.toDouble().coerceIn(0.25, 0.75)
                m.offsetY = oy.toDouble().coerceIn(0.25, 0.75)
                m.invalidate()
                reply.success()
                return true
            }

            // 标点平移到 destination，可选同时设置 rotate。
            "translateMarker" -> {
                val marker = find(m, a.optLong("markerId", -1))
                    ?: run { reply.fail("translateMarker:fail 没有这个 markerId"); return true }
                val d = a.optJSONObject("destination")
                // A missing destination or field becomes NaN and is then rejected by valid.
                val to = LatLng(d?.optDouble("latitude") ?: Double.NaN, d?.optDouble("longitude") ?: Double.NaN)
                if (!to.valid) { reply.fail("translateMarker:fail destination 不对"); return true }
                // Rotation is applied at once, before the slide begins.
                if (a.has("rotate")) marker.rotate = a.optDouble("rotate").toFloat()
                // The path runs from the current position to the target; duration defaults to 1000
                // ms.
                slide(m, marker, listOf(marker.pos, to), a.optLong("duration", 1000))
                reply.success()
                return true
            }

            // 批量加标点：同 id 的先移除再追加；clear 时先清空全部标点。
            "addMarkers" -> {
                // clear empties both the props markers and the added ones before the new list is
                // applied.
                if (a.optBoolean("clear")) { m.markers = emptyList(); m.extraMarkers.clear() }
                val list = a.optJSONArray("markers") ?: JSONArray()
                for (i in 0 until list.length()) {
                    val data = list.optJSONObject(i)
                    // Entries that are not objects are skipped.
                    val marker = data?.let { MapMarker(it) } ?: continue
                    if (!marker.pos.valid) continue
                    // Only earlier added markers with the same id are replaced; a props marker
                    // with that id stays, but find checks extraMarkers first, so the added one is
                    // what it returns.
                    m.extraMarkers.removeAll { isSameMarker(marker, it) }
                    m.extraMarkers.add(marker)
                }
                m.invalidate()
                reply.success()
                return true
            }

            // 移到指定位置：显式经纬度 → 已开定位 → 系统最近位置 → 属性里的 latitude/longitude。
            "moveToLocation" -> {
                val expLat = a.optDouble("latitude")
                val expLng = a.optDouble("longitude")
                // An explicit coordinate is used only when both values are present; otherwise the
                // chain tries the active location fix, then the last known position, then the
                // attributes.
                val dest = if (!expLat.isNaN() && !expLng.isNaN()) LatLng(expLat, expLng)
                else m.location?.fix ?: m.hostContext?.let { MapLocation.lastKnown(it) }
                    ?: attrCenter(m)
                if (dest == null || !dest.valid) { reply.fail("moveToLocation:fail 没有可挪去的位置"); return true }
                // The current zoom is kept.
                m.moveTo(dest, m.zoom, true)
                reply.success()
                return true
            }

            "getSkew" -> {
                reply.success(JSONObject().put("skew", 0))  // 二维平面，永远 0
                return true
            }

            // 地图中心坐标。
            "getCenterLocation" -> {
                reply.success(LatLng(m.centerLat, m.centerLng).json())
                return true
            }

            "openMapApp" -> {
                openMapApp(m, a, reply)
                return true
            }

            // 视野经纬度四边。
            "getRegion" -> {
                reply.success(m.region())
                return true
            }

            "getRotate" -> {
                reply.success(JSONObject().put("rotate", 0))  // 平面地图不转
                return true
            }

            // 沿路径移动标点：独立于 translateMarker 的入口，但滑行机制一样。
            "moveAlong" -> {
                val marker = find(m, a.optLong("markerId", -1))
                    ?: run { reply.fail("moveAlong:fail 没有这个 markerId"); return true }
                val pts = MapGeo.points(a.optJSONArray("path"))
                if (pts.size < 2) { reply.fail("moveAlong:fail path 至少两个点"); return true }
                slide(m, marker, pts, a.optLong("duration", 1000))
                reply.success()
                return true
            }

            "toScreenLocation" -> {
                val (px, py) = m.toScreen(LatLng(a.optDouble("latitude"), a.optDouble("longitude")))
                reply.success(JSONObject().put("x", px.toDouble()).put("y", py.toDouble()))
                return true
            }

            // 缩放等级，截断到两位小数。
            "getScale" -> {
                // Truncates rather than rounds: zoom 15.678 gives 1567 and then 15.67.
                reply.success(JSONObject().put("scale", (m.zoom * 100).toLong() / 100.0))
                return true
            }

            "removeMarkers" -> {
                val ids = a.optJSONArray("markerIds") ?: JSONArray()
                val idSet = (0 until ids.length()).map { ids.optLong(it) }.toSet()
                m.extraMarkers.removeAll { containsMarkerId(idSet, it) }
                // Ids are removed from both the added and the props markers.
                m.markers = m.markers.filterNot { it.id in idSet }
                m.invalidate()
                reply.success()
                return true
            }

            "fromScreenLocation" -> {
                val p = m.fromScreen(a.optDouble("x").toFloat(), a.optDouble("y").toFloat())
                reply.success(p.json())
                return true
            }
        }
        // false tells the caller that the method was not handled here.
        return false
    }
}
