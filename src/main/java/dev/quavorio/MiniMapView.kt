/*
 * Implements an interactive map view that keeps the camera state (center, zoom, screen offset) and
 * the overlay lists, and leaves drawing to MapDraw and projection math to MapGeo. Host touch
 * events pass through a small gesture state machine: the first finger can tap, drag or fling, and
 * a second finger (pointer 1) pinches. That input changes the camera through panBy and zoomAround.
 * Programmatic moves and flings run through a single shared ValueAnimator. Camera changes from
 * user or animated actions emit paired regionchange begin/end events, and tapAt resolves a tap
 * against the hit rectangles filled during drawing.
 */
package dev.quavorio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.animation.DecelerateInterpolator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * `map` 地图。
 *
 * - 本类只做手势 / 状态机；覆盖物（标记 / 折线 / 圆 / 多边形 / 控件）由 [MapDraw] 绘制；
 * - 底图瓦片按所选 tile-source（默认高德）由 [MapTiles] 拼装；
 * - [MapGeo] 投影、[MapLocation] 定位、[MapAttrs] 属性、[MapContextCalls] 上下文方法。
 */
class MiniMapView : MiniSameLayerView() {

    // ── 当前状态 ──
    internal var centerLat = 39.908823
    internal var centerLng = 116.397470
    /**
     * Zoom is kept within [minZoom, maxZoom] by moveTo and zoomAround; fit also caps it at 18.
     */
    internal var zoom = 16.0
    internal var minZoom = 3.0
    internal var maxZoom = 20.0

    /** 可视中心在屏幕中的比例位置（0.5 / 0.5 = 正中）。 */
    internal var offsetX = 0.5
    /**
     * fromScreen and toScreen place the map center at (width*offsetX, height*offsetY); for
     * example, offsetY 0.75 on an 800px tall view puts the center at y=600.
     */
    internal var offsetY = 0.5

    /**
     * tapAt searches markers followed by extraMarkers for a hit id, and the first marker with that
     * id wins.
     */
    internal var markers: List<MapMarker> = emptyList()
    /** 额外标记，与 [markers] 一同参与点击判定。 */
    internal val extraMarkers: ArrayList<MapMarker> = ArrayList()
    internal var lines: List<MapLine> = emptyList()
    internal var circles: List<MapCircle> = emptyList()
    internal var polygons: List<MapPolygon> = emptyList()
    internal var controls: List<MapControl> = emptyList()
    /** id → 自定义气泡图片。 */
    internal var customImages: Map<Long, MapCalloutImage> = emptyMap()
    /** 当前打开气泡的标记 id 集合（点击标记时切换）。 */
    internal val openCallouts: HashSet<Long> = HashSet()

    /** 点击命中区（点击时自上而下查）。 */
    internal val hits: ArrayList<MapHit> = ArrayList()

    /**
     * With both flags false, onTouch skips the state machine. With scroll off alone, a moving
     * finger enters HOLD instead of DRAG and pinches anchor on the offset point.
     */
    internal var scrollEnabled = true
    internal var zoomEnabled = true

    internal var satellite = false
    internal var showScale = false
    internal var showLocation = false

    /** 上一次的属性。 */
    internal var prev = JSONObject()
    /** true 时不发 `updated`（见 [onDraw]）。 */
    internal var missing = true
    /** 上一次绘制用的缩放；NaN = 从未绘制。 */
    internal var lastDrawZoom: Double = Double.NaN
    /**
     * This flag is cleared while missing is true, so `updated` fires once on each change of
     * missing from true to false.
     */
    private var updatedSent = false

    // ── 内部机件 ──
    /** 懒建的瓦片拼装器（见 [tiles]）。 */
    private var tilesRef: MapTiles? = null

    /**
     * The tile assembler is created on the first read that has a context, and this returns null
     * until a context exists. It gets a lambda that reads the companion tileSource when called,
     * and each tile load triggers a redraw.
     */
    internal val tiles: MapTiles?
        get() {
            if (tilesRef == null) {
                val ctx = context ?: return null
                tilesRef = MapTiles(ctx) { currentTileSource() }.also { it.onLoaded { invalidate() } }
            }
            return tilesRef
        }

    internal val hostContext: Context?
        get() = context
    /** 定位（懒建，见 [applyShowLocation]）。 */
    internal var location: MapLocation? = null
    /**
     * Runs the delayed settle redraw on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── 手势状态机 ──
    enum class Gesture { IDLE, PENDING, DRAG, PINCH, HOLD }
    /**
     * PENDING means a finger is down but has not passed SLOP. HOLD means the finger moved but the
     * map stays still, either because scroll is off or because a pinch ended with scroll off.
     */
    private var g = Gesture.IDLE
    /**
     * Records that a pinch happened during this touch, so lifting the finger does not count as a
     * tap and closes a scale region instead.
     */
    private var pinched = false
    private var pinchDist = 1f
    /**
     * pinchDist and pinchZoom are the baseline captured when the second finger lands, and
     * applyPinch measures zoom relative to them.
     */
    private var pinchZoom = 16.0
    private var anim: ValueAnimator? = null
    /** 一次有效操作期间发出的 `regionchange` 是否已开启（begin/end 配对）。 */
    private var regionOpen = false

    // ── 点击判定 ──
    private var downX = 0f
    private var downY = 0f
    private var downT = 0L
    /**
     * Starting at -1000 ensures that, for any non-negative timestamp, the first tap can never pair
     * with this one as a double tap.
     */
    private var lastTapT = -1000L
    private var lastTapX = 0f
    private var lastTapY = 0f
    /**
     * A one-shot redraw. onDraw schedules it when MapDraw asks for a follow-up frame.
     */
    private val settle = Runnable {
        invalidate()
    }

    /** 任一交互开启才走手势状态机。 */
    private val gestures: Boolean get() = scrollEnabled || zoomEnabled

    /** 动画起点。 */
    class From(val lat: Double, val lng: Double, val zoom: Double)

    override val contextClass: String
        get() = "MapContext"

    override val contextMethods: List<String>
        get() = METHODS

    override val wantsGestures: Boolean
        get() = true

    @Throws(JSONException::class)
    override fun onAttrs(attrs: JSONObject) {
        MapAttrs.apply(this, attrs)
    }

    override fun onContextCall(method: String, args: JSONObject, reply: MiniHostReply): Boolean =
        MapContextCalls.handle(this, method, args, reply)

    /**
     * Cancelling the animator also fires its onEnd, which closes any open regionchange.
     */
    override fun onDetach() {
        anim?.cancel()
        location?.stop()
    }

    override fun onDraw(canvas: Canvas, w: Int, h: Int, scale: Float) {
        // Any pending settle is removed first, so at most one follow-up redraw is ever queued.
        main.removeCallbacks(settle)
        // draw 返回 true 时 120ms 后再重绘一次
        if (MapDraw.draw(this, canvas, w, h, scale)) main.postDelayed(settle, 120L)
        if (!missing && !updatedSent) {
            updatedSent = true
            emit("updated")
        }
        if (missing) updatedSent = false
    }

    override fun onTouch(phase: String, pointer: Int, x: Float, y: Float, timeMs: Long) {
        // In this mode the start position is recorded only on "start", and "end" taps only if the
        // finger stayed within SLOP of it.
        if (!gestures) {
            // 手势全关：单击仍抛 `tap` 等事件，不改地图视野。
            if (pointer == 0 && phase == "end" && hypot(x - downX, y - downY) < SLOP) tapAt(x, y)
            if (pointer == 0 && phase == "start") { downX = x; downY = y }
            return
        }
        // Pointer 1 is handled as the pinch finger.
        if (pointer == 1) { onSecond(phase, x, y); return }
        when (phase) {
            "start" -> {
                // A new touch stops any running fling or move animation, and then closes any
                // region still open so begin/end stay paired.
                anim?.cancel(); regionEnd("drag")
                g = Gesture.PENDING
                p0x = x; p0y = y
                downX = x; downY = y; downT = timeMs
                pinched = false
                samples.clear(); samples.addLast(Triple(timeMs, x, y))
            }
            "move" -> {
                // Moving beyond SLOP (8px) from the down point commits the gesture; a 6px wobble
                // stays PENDING and still ends as a tap.
                if (g == Gesture.PENDING && hypot(x - downX, y - downY) > SLOP) {
                    if (scrollEnabled) { g = Gesture.DRAG; regionBegin("gesture") } else g = Gesture.HOLD
                }
                when (g) {
                    // Pans by the distance moved since the previous event, tracked in p0.
                    Gesture.DRAG -> { panBy(x - p0x, y - p0y); invalidate() }
                    // Pinch moves update p0 and return before sampling, so pinch motion never
                    // feeds fling velocity.
                    Gesture.PINCH -> { p0x = x; p0y = y; applyPinch(); return }
                    else -> Unit
                }
                p0x = x; p0y = y
                samples.addLast(Triple(timeMs, x, y))
                // Drops samples older than 100ms but always keeps two. With samples at t=0, 50 and
                // 130 and timeMs=130, only t=0 is dropped.
                while (samples.size > 2 && timeMs - samples.first().first > 100L) samples.removeFirst()
            }
            "end" -> {
                when (g) {
                    Gesture.DRAG -> fling(timeMs)
                    Gesture.PINCH -> regionEnd("scale")
                    // A touch that never passed SLOP and never pinched is treated as a tap or
                    // double tap.
                    Gesture.PENDING -> if (!pinched) tapOrDouble(x, y, timeMs)
                    Gesture.HOLD -> if (pinched) regionEnd("scale")
                    Gesture.IDLE -> Unit
                }
                // Every lift returns the machine to IDLE, whatever the outcome.
                g = Gesture.IDLE
            }
            else -> { regionEnd(if (pinched) "scale" else "drag"); g = Gesture.IDLE }
        }
    }

    private fun onSecond(action: String, x: Float, y: Float) {
        when (action) {
            "start" -> if (g == Gesture.IDLE || !zoomEnabled) return else {
                // A pinch starts only while the first finger is down and zoom is enabled, and it
                // cancels any animation.
                anim?.cancel()
                p1x = x; p1y = y
                g = Gesture.PINCH; pinched = true
                // The distance is floored at 1px so the log ratio in applyPinch never divides by
                // zero.
                pinchDist = hypot(p1x - p0x, p1y - p0y).coerceAtLeast(1f)
                pinchZoom = zoom
                regionBegin("gesture")
            }
            "move" -> { if (g != Gesture.PINCH) return; p1x = x; p1y = y; applyPinch() }
            else -> { // 掉回单指：继续拖动（滚动关闭时保持不动），并清空速度采样
                // When the second finger lifts, the primary finger keeps dragging. Velocity
                // samples are cleared so the pinch motion does not cause a fling.
                if (g == Gesture.PINCH) { g = if (scrollEnabled) Gesture.DRAG else Gesture.HOLD; samples.clear() }
            }
        }
    }

    private var p0x = 0f
    private var p0y = 0f
    private var p1x = 0f
    private var p1y = 0f

    /**
     * Recent primary-finger samples as (timeMs, x, y), read by fling.
     */
    private val samples = ArrayDeque<Triple<Long, Float, Float>>() // (t, x, y)

    // ── 坐标换算（投影全在 MapGeo） ──
    /** 视口（px）→ 经纬度；地图中心位于 ([offsetX], [offsetY]) 比例处。 */
    internal fun fromScreen(sx: Float, sy: Float): LatLng {
        // Takes the world-pixel coordinates of the center at the current zoom and adds the screen
        // point's offset from where the center is drawn. With width 400, offsetX 0.5 and sx=300,
        // the result is 100px east of the center.
        val px = MapGeo.x(centerLng, zoom) + (sx.toDouble() - width * offsetX)
        val py = MapGeo.y(centerLat, zoom) + (sy.toDouble() - height * offsetY)
        return LatLng(MapGeo.lat(py, zoom), MapGeo.lng(px, zoom))
    }

    // ── 点击（命中区自上而下优先；其次折线；都不中是 `tap`）──
    override fun onTap(lx: Float, ly: Float) = tapAt(lx, ly)

    private fun tapAt(lx: Float, ly: Float) {
        // The last matching hit is taken, so rectangles added later (drawn on top) win.
        val hit = hits.lastOrNull { it.rect.contains(lx, ly) }
        // 命中类型：0 标记 / 1 气泡 / 2 标签 / 3 控件
        when {
            // The hit kinds are 0 marker, 1 callout, 2 label and 3 control.
            hit != null && hit.kind == MapHit.CONTROL -> emit("controltap", JSONObject().put("controlId", hit.id))
            hit != null && hit.kind == MapHit.CALLOUT -> emit("callouttap", JSONObject().put("markerId", hit.id))
            hit != null && hit.kind == MapHit.LABEL -> emit("labeltap", JSONObject().put("markerId", hit.id))
            hit != null && hit.kind == MapHit.MARKER -> {
                // 有气泡且未固定 → 点击在 打开 / 收起 间切换（固定气泡常开）。
                val m = (markers + extraMarkers).firstOrNull { it.id == hit.id }
                // A custom callout decides on its own `always` flag; otherwise the plain callout's
                // flag does. Markers without either, or ids with no marker, give false.
                val hasCallout = m?.custom?.let { !it.always } ?: (m?.callout?.always == false)
                // If the id was present, remove() closes the callout; otherwise the id is added,
                // which opens it.
                if (m != null && hasCallout) { if (!openCallouts.remove(m.id)) openCallouts.add(m.id) }
                emit("markertap", JSONObject().put("markerId", hit.id))
                invalidate()
            }
            else -> {
                // Polylines are checked in list order, the first one within tolerance gets
                // `polylinetap`, and a tap that hits nothing becomes a plain `tap`.
                val pt = fromScreen(lx, ly)
                for (ln in lines) if (onLine(ln, lx, ly)) {
                    emit("polylinetap", JSONObject().put("longitude", pt.lng).put("latitude", pt.lat)); return
                }
                emit("tap", pt.json())
            }
        }
    }

    /** 屏幕点是否落在折线某段的容差内。 */
    private fun onLine(line: MapLine, sx: Float, sy: Float): Boolean {
        if (line.points.size < 2) return false
        // The tolerance is half the width plus the border, but at least SLOP; for width 4 and
        // border 1 that is 3px, raised to 8.
        val tol = (line.width / 2 + line.borderWidth).coerceAtLeast(SLOP)
        for (i in 0 until line.points.size - 1) {
            val (ax, ay) = toScreen(line.points[i])
            val (bx, by) = toScreen(line.points[i + 1])
            val dx = bx - ax
            val dy = by - ay
            val len2 = dx * dx + dy * dy
            // t projects the tap onto segment a→b. A zero-length segment uses t=0, which is the
            // distance to point a.
            val t = if (len2 > 0f) ((sx - ax) * dx + (sy - ay) * dy) / len2 else 0f
            // Clamping t measures the distance to the segment itself rather than to its infinite
            // line.
            val tt = t.coerceIn(0f, 1f)
            val d = hypot(sx - (ax + tt * dx), sy - (ay + tt * dy))
            if (d <= tol) return true
        }
        return false
    }

    /** 经纬度 → 视口（px）。 */
    internal fun toScreen(p: LatLng): Pair<Float, Float> {
        // The exact inverse of fromScreen, computed in world pixels at the current zoom.
        val px = MapGeo.x(p.lng, zoom) - MapGeo.x(centerLng, zoom) + width * offsetX
        val py = MapGeo.y(p.lat, zoom) - MapGeo.y(centerLat, zoom) + height * offsetY
        return px.toFloat() to py.toFloat()
    }

    @Throws(JSONException::class)
    internal fun region(): JSONObject {
        // The bottom-left corner of the viewport becomes southwest and the top-right corner
        // becomes northeast.
        val sw = fromScreen(0f, height.toFloat())
        val ne = fromScreen(width.toFloat(), 0f)
        return JSONObject().put("southwest", sw.json()).put("northeast", ne.json())
    }

    // ── 视野动画 ──
    internal fun animate(ms: Long, ease: Boolean = true, onEnd: () -> Unit = { emptyAnimateCallback() }, step: (Float, From) -> Unit) {
        // Starting a new animation cancels the previous one, which runs that animation's onEnd.
        // `from` captures the camera at the moment of the call.
        anim?.cancel()
        val from = From(centerLat, centerLng, zoom)
        // ValueAnimator.cancel() fires both onAnimationCancel and onAnimationEnd, so this flag
        // keeps onEnd to a single call.
        var ended = false
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            setDuration(ms)
            // A null interpolator makes ValueAnimator run linearly, which fling needs because it
            // applies its own decay curve.
            interpolator = if (ease) DecelerateInterpolator() else null
            addUpdateListener {
                step(it.animatedValue as Float, from)
                invalidate()
            }
            // 取消与结束都只回调一次 onEnd
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(a: Animator) {
                    if (!ended) { ended = true; onEnd() }
                }

                override fun onAnimationEnd(a: Animator) {
                    if (!ended) { ended = true; onEnd() }
                }
            })
            start()
        }
    }

    /**
     * Non-animated moves apply immediately and emit no regionchange. Animated moves blend lat, lng
     * and zoom over 500ms and clamp zoom on every frame.
     */
    internal fun moveTo(target: LatLng, z: Double, animated: Boolean, done: () -> Unit = { emptyCallback() }) {
        if (!animated) {
            centerLat = target.lat
            centerLng = target.lng
            zoom = z.coerceIn(minZoom, maxZoom)
            invalidate()
            done()
            return
        }
        // The running animation ends first, so its onEnd closes its own region, not this one.
        anim?.cancel()
        regionBegin("update")
        animate(500L, onEnd = { regionEnd("update"); done() }) { k, from ->
            centerLat = from.lat + (target.lat - from.lat) * k
            centerLng = from.lng + (target.lng - from.lng) * k
            zoom = (from.zoom + (z - from.zoom) * k).coerceIn(minZoom, maxZoom)
        }
    }

    /** 把 [pts] 全部纳入视野；[pad] 为 上 / 右 / 下 / 左 内边距（px）。 */
    internal fun fit(pts: List<LatLng>, pad: FloatArray, animated: Boolean, done: () -> Unit = { emptyFitCallback() }) {
        // With no points or an unmeasured view, only done() runs and the camera stays where it is.
        if (pts.isEmpty() || width <= 0f || height <= 0f) {
            done()
            return
        }
        val minLat = pts.minOf { it.lat }
        val maxLat = pts.maxOf { it.lat }
        val minLng = pts.minOf { it.lng }
        val maxLng = pts.maxOf { it.lng }
        val w = (width - pad[1] - pad[3]).coerceAtLeast(20f)
        val h = (height - pad[0] - pad[2]).coerceAtLeast(20f)
        // Spans are measured at zoom 0 and floored at 1e-9, so a single point yields a huge zoom
        // that the clamp then caps.
        val spanX = abs(MapGeo.x(maxLng, 0.0) - MapGeo.x(minLng, 0.0)).coerceAtLeast(1e-9)
        val spanY = abs(MapGeo.y(minLat, 0.0) - MapGeo.y(maxLat, 0.0)).coerceAtLeast(1e-9)
        // Each zoom level doubles the world-pixel span, so the zoom is log2(available px / span at
        // zoom 0); w=400 with spanX=25 gives log2(16)=4. The smaller of the two axes is used.
        val z = min(ln(w / spanX) / ln(2.0), ln(h / spanY) / ln(2.0)).coerceIn(minZoom, min(maxZoom, 18.0))
        // Shifts the center by half the right−left padding; right 40 and left 0 moves the center
        // 20px east, so the points sit inside the padded area.
        val cx = (MapGeo.x(minLng, z) + MapGeo.x(maxLng, z)) / 2 + (pad[1] - pad[3]) / 2.0
        val cy = (MapGeo.y(maxLat, z) + MapGeo.y(minLat, z)) / 2 + (pad[2] - pad[0]) / 2.0
        moveTo(LatLng(MapGeo.lat(cy, z), MapGeo.lng(cx, z)), z, animated, done)
    }

    /**
     * Turning off stops location only if it was on. Turning on creates MapLocation lazily, calls
     * start() every time, and logs only on an off→on change.
     */
    internal fun applyShowLocation(on: Boolean) {
        val was = showLocation
        showLocation = on
        if (!on) {
            if (was) location?.stop()
            return
        }
        val ctx = context ?: return
        var loc = location
        if (loc == null) {
            loc = MapLocation(ctx) { invalidate() }
            location = loc
        }
        loc.start()
        if (!was) {
            Log.i(
                "mini-render",
                "\ud83d\uddfa show-location：" +
                    if (MapLocation.granted(ctx)) "有定位权限，开始定位" else "没有定位权限，不显示蓝点"
            )
        }
    }

    // ── 手势动作（期间发 regionchange） ──
    private fun regionBegin(causedBy: String) {
        // Begin is idempotent, so overlapping causes produce a single begin until the next end.
        if (regionOpen) return
        regionOpen = true
        emit("regionchange", JSONObject().put("type", "begin").put("causedBy", causedBy))
    }

    private fun regionEnd(causedBy: String) {
        // scale is truncated to two decimals; 16.789 becomes 1678 and then 16.78.
        if (!regionOpen) return
        regionOpen = false
        emit(
            "regionchange", JSONObject()
                .put("type", "end")
                .put("causedBy", causedBy)
                .put("rotate", 0).put("skew", 0)
                .put("scale", (zoom * 100).toLong() / 100.0)
                .put("centerLocation", LatLng(centerLat, centerLng).json())
                .put("region", region())
        )
    }

    private fun panBy(dx: Float, dy: Float) { // 内容跟手随指移动
        // The new center is the screen point opposite the finger's motion. Latitude is clamped to
        // ±85, and longitude is wrapped into [-180, 180), so 190 becomes -170 and -190 becomes
        // 170.
        val nc = fromScreen(width * offsetX.toFloat() - dx, height * offsetY.toFloat() - dy)
        centerLat = nc.lat.coerceIn(-85.0, 85.0)
        centerLng = ((nc.lng + 540.0) % 360.0) - 180.0
    }

    /** 抬手惯性：按最近采样的速度指数衰减滑行。 */
    private fun fling(t: Long) {
        // Velocity is in px/ms between the oldest and newest sample. No fling happens if the
        // samples span under 8ms, the last one is over 80ms before lift, or the speed is below
        // 0.25 px/ms.
        val first = samples.firstOrNull()
        val last = samples.lastOrNull()
        val dt = if (first != null && last != null) (last.first - first.first).toFloat() else 0f
        if (first == null || last == null || dt < 8f || t - last.first > 80L) {
            regionEnd("drag")
            return
        }
        val vx = (last.second - first.second) / dt
        val vy = (last.third - first.third) / dt
        if (hypot(vx, vy) < 0.25f) {
            regionEnd("drag")
            return
        }
        // Displacement follows p = 1 − e^(−t/τ) with t = k·1100ms. At 1 px/ms the total glide
        // approaches 325px, and reaches about 314px when the animation ends.
        val tau = 325f
        var done = 0f
        animate(1100L, false, { regionEnd("drag") }) { k, _ ->
            val p = 1f - exp(-k * 1100f / tau)
            // Each frame pans only by the increase in p since the previous frame.
            val d = p - done
            done = p
            panBy(vx * tau * d, vy * tau * d)
        }
    }

    /**
     * A second tap within 300ms and 30px zooms in instead of tapping, and resetting lastTapT stops
     * a third tap from pairing again. The first tap has already emitted its own event.
     */
    private fun tapOrDouble(x: Float, y: Float, t: Long) {
        if (zoomEnabled && t - lastTapT < DOUBLE_TAP_MS && hypot(x - lastTapX, y - lastTapY) < 30f) {
            lastTapT = -1000L
            regionBegin("scale")
            // With easing on, `ease` is the eased fraction, so zoom rises from the start level by
            // exactly one.
            animate(300L, true, { regionEnd("scale") }) { ease, from ->
                zoomAround(from.zoom + ease.toDouble(), x, y) // 双击放大一级
            }
        } else {
            lastTapT = t; lastTapX = x; lastTapY = y
            tapAt(x, y)
        }
    }

    /**
     * Converts the anchor to geo, rezooms, and pans by however far the anchor drifted on screen.
     */
    private fun zoomAround(z: Double, sx: Float, sy: Float) { // 缩放时保持 (sx, sy) 下的地理点不动
        val anchor = fromScreen(sx, sy)
        zoom = z.coerceIn(minZoom, maxZoom)
        val ac = toScreen(anchor)
        panBy(sx - ac.first, sy - ac.second)
    }

    /**
     * Zoom is pinchZoom + log2(d / pinchDist), so spreading the fingers from 100px to 200px adds
     * one level. The anchor is the finger midpoint, or the offset center when scroll is off.
     */
    private fun applyPinch() {
        val d = hypot(p1x - p0x, p1y - p0y).coerceAtLeast(1f)
        val sx = if (scrollEnabled) (p0x + p1x) / 2 else width * offsetX.toFloat()
        val sy = if (scrollEnabled) (p0y + p1y) / 2 else height * offsetY.toFloat()
        zoomAround(pinchZoom + ln(d.toDouble() / pinchDist) / ln(2.0), sx, sy)
        invalidate()
    }

    companion object {
        /**
         * Maximum gap in ms between taps for a double tap, paired with a 30px distance limit.
         */
        private const val DOUBLE_TAP_MS = 300L
        /**
         * Movement threshold in px, also the minimum hit tolerance for polylines.
         */
        private const val SLOP = 8f

        /** The settle redraw (BackgroundRunnable). */
        @JvmStatic fun redrawAfterSettle(view: MiniMapView) = view.invalidate()

        /**
         * Shared by all instances; the tiles lambda reads it on each call.
         */
        @JvmStatic
        var tileSource: MiniMapTileSource = MiniMapTileSource.AUTONAVI

        /** The tile loader's source lambda: reads tileSource when called, so a later change applies (ModuleSupplier). */
        @JvmStatic fun currentTileSource(): MiniMapTileSource = tileSource

        /**
         * Returned as contextMethods.
         */
        internal val METHODS = listOf(
            "getCenterLocation", "getRegion", "getScale", "getRotate", "getSkew", "moveToLocation",
            "includePoints", "translateMarker", "moveAlong", "addMarkers", "removeMarkers",
            "toScreenLocation", "fromScreenLocation", "setCenterOffset", "openMapApp"
        )

        /**
         * Returns element i as a Float, or def when the array is null or optDouble falls back to
         * the default.
         */
        internal fun arr(array: JSONArray?, i: Int, def: Float): Float =
            if (array != null) array.optDouble(i, def.toDouble()).toFloat() else def

        /**
         * Clamps a value into [0, 1]; for example 1.4 becomes 1.
         */
        internal fun clamp01(v: Float): Float = max(0f, min(1f, v))

        /**
         * 2 raised to z, for example pow2(3.0) = 8.0.
         */
        internal fun pow2(z: Double): Double = 2.0.pow(z)

        /** Animation-end and loaded callbacks: close the fling / pinch region, redraw tiles / location. */
        @JvmStatic fun endFling(view: MiniMapView): Any = view.regionEnd("drag")
        @JvmStatic fun endScale(view: MiniMapView): Any = view.regionEnd("scale")
        /** moveTo's animation end: close the "update" region, then done. */
        @JvmStatic fun finishMoveTo(view: MiniMapView, done: () -> Any?): Any? { view.regionEnd("update"); return done() }
        // Default done / onEnd of fit, moveTo and animate: nothing follows the move (ModuleSupplier).
        @JvmStatic fun emptyFitCallback(): Any = Unit
        @JvmStatic fun emptyCallback(): Any = Unit
        @JvmStatic fun emptyAnimateCallback(): Any = Unit
        @JvmStatic fun redrawTiles(view: MiniMapView): Any = view.invalidate()
        @JvmStatic fun redrawLocation(view: MiniMapView): Any = view.invalidate()
    }
}
