/*
 * Draws one frame of the map onto a Canvas. The layers go in this order: background, base tiles,
 * vector overlays, markers with their labels and bubbles, then controls, scale bar and
 * attribution. Tiles are drawn in device pixels before the canvas is scaled by density, and every
 * later layer uses logical pixels. All helpers share the same Paint objects, so each helper sets
 * color, width and pathEffect before drawing and resets pathEffect or alpha after changing them.
 * Each frame clears the view's hit list, and marker() then adds one hit area for every marker it
 * draws.
 */
package dev.quavorio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * 底图瓦片 + markers/polyline/polygon/circle 覆盖物绘制。
 * 瓦片来自 MapTiles：缺失的瓦片用已缓存父图的对应子区域放大补上。
 */
internal object MapDraw {

    /**
     * Packed ARGB value; toInt() turns the unsigned literal into the signed Int that Android
     * colors use.
     */
    const val BACKGROUND = 0xFFE8EEF5.toInt() // 底色

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * marker() changes this paint's alpha for each icon and sets it back to 255, so later bitmap
     * draws stay opaque.
     */
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fastPaint = Paint() // 无抗锯齿/过滤：缩放过程中画底图用

    /** Icon-loaded callbacks: redraw once a polyline arrow or a marker icon arrives. */
    @JvmStatic fun invalidateForLine(view: MiniMapView): Any = view.invalidate()
    @JvmStatic fun invalidateForMarker(view: MiniMapView): Any = view.invalidate()

    /**
     * 画一帧：底色 → 瓦片 → 覆盖物 → marker 与气泡 → 控件/比例尺/版权。
     * 返回本帧 zoom 是否相对上一帧变化(变化时瓦片走快速绘制)。
     */
    fun draw(m: MiniMapView, canvas: Canvas, width: Int, height: Int, density: Float): Boolean {
        canvas.drawColor(BACKGROUND)
        // 上一帧画过且 zoom 变了：正在缩放
        val interp = m.zoom != m.lastDrawZoom && !m.lastDrawZoom.isNaN()
        m.lastDrawZoom = m.zoom
        // This runs before canvas.scale, so tile math works in device pixels while all overlays
        // below work in logical pixels.
        tiles(m, canvas, density, interp)
        canvas.save()
        canvas.scale(density, density)
        m.hits.clear() // 每帧重新收集命中区
        for (pg in m.polygons) polygon(m, canvas, pg)
        for (c in m.circles) circle(m, canvas, c)
        for (ln in m.lines) line(m, canvas, ln)
        if (m.showLocation) MapBubbles.location(m, canvas) // 定位点画在 marker 之下
        // sortedBy keeps list order for equal zIndex, so markers come before extraMarkers at the
        // same level, and a higher zIndex is painted on top.
        val drawMarkers = (m.markers + m.extraMarkers).sortedBy { it.zIndex } // 合并一次，pin 和气泡共用
        for (mk in drawMarkers) marker(m, canvas, mk)
        // 所有 pin 画完，再画标签，再画气泡
        for (mk in drawMarkers) mk.label?.let { MapBubbles.label(m, canvas, mk, it, density) }
        for (mk in drawMarkers) {
            // When custom is set, its let returns Unit and not null, so the callout is skipped
            // even if the custom bubble stays closed.
            mk.custom?.let { if (it.always || mk.id in m.openCallouts) MapBubbles.custom(m, canvas, mk, it) }
                ?: mk.callout?.let { if (it.always || mk.id in m.openCallouts) MapBubbles.callout(m, canvas, mk, it, density) }
        }
        MapBubbles.controls(m, canvas) // 控件在气泡之上
        if (m.showScale) scaleBar(m, canvas)
        attribution(m, canvas)
        canvas.restore()
        return interp
    }

    /** 版权文字画在右下角；图源没有版权文字时不画。 */
    private fun attribution(v: MiniMapView, canvas: Canvas) {
        val a = MiniMapView.tileSource.attribution.takeIf { it.isNotEmpty() } ?: return
        text.textSize = 9f
        text.color = 0x99333333.toInt()
        // The text is right-aligned 6 px from the right edge, with its baseline 5 px above the
        // bottom, in logical units.
        canvas.drawText(a, v.width - text.measureText(a) - 6f, v.height - 5f, text)
    }

    private fun tiles(v: MiniMapView, canvas: Canvas, density: Float, fast: Boolean) {
        val cache = v.tiles ?: return
        val src = MiniMapView.tileSource
        val s = density.toDouble()
        // 瓦片层级 = floor(zoom + log2(density))，限制在图源范围内
        val tz = floor(ln(s) / ln(2.0) + v.zoom).toInt().coerceIn(0, src.maxZoom)
        // Device pixels per tile at level tz. With the example above, 2^(10.5-11) * 256 * 2 ≈ 362.
        val scale = 2.0.pow(v.zoom - tz) * MapGeo.TILE * s
        // This is the left edge of the viewport in world units, offset by offsetX as a fraction of
        // the width and converted to device pixels. Dividing it by scale gives a tile column at
        // level tz.
        val sxWorld = (MapGeo.x(v.centerLng, v.zoom) - v.offsetX * v.width) * s
        val syWorld = (MapGeo.y(v.centerLat, v.zoom) - v.offsetY * v.height) * s
        val x0 = floor(sxWorld / scale).toInt()
        val y0 = floor(syWorld / scale).toInt()
        // x0..x1 and y0..y1 are inclusive tile ranges that together cover the whole viewport.
        val x1 = floor((v.width * density + sxWorld) / scale).toInt()
        val y1 = floor((v.height * density + syWorld) / scale).toInt()
        // One extra pixel makes neighbouring tiles overlap, which hides seams caused by rounding
        // the origins. For example, a scale of 362.04 gives a size of 364.
        val size = ceil(scale).toInt() + 1 // 瓦片贴屏尺寸
        val dst = RectF()
        val srcRect = Rect()
        var missing = false
        for (y in y0..y1) for (x in x0..x1) {
            // Each tile origin is rounded to a whole pixel, so adjacent tiles line up exactly.
            val dx = Math.round(x * scale - sxWorld).toFloat()
            val dy = Math.round(y * scale - syWorld).toFloat()
            if (!fast) {
                // The scaled bitmap is drawn at its own size with no paint. Only the fast path
                // below stretches bitmaps to dst.
                val scaled = cache.getScaled(x, y, tz, v.satellite, size)
                if (scaled != null) {
                    canvas.drawBitmap(scaled, dx, dy, null)
                    continue
                }
            } else {
                // While zooming, the raw tile is stretched to dst with fastPaint, which has no
                // filtering.
                val bmp = cache.get(x, y, tz, v.satellite)
                if (bmp != null) {
                    dst.set(dx, dy, dx + size, dy + size)
                    canvas.drawBitmap(bmp, null, dst, fastPaint)
                    continue
                }
            }
            // 缺瓦：用已缓存父图的对应子矩形放大贴屏
            val parent = cache.parent(x, y, tz, v.satellite)
            if (parent != null) {
                val (p, d) = parent
                val n = 1 shl d
                val w = p.width / n
                val ox = Math.floorMod(x, n) * w
                val oy = Math.floorMod(y, n) * w
                srcRect.set(ox, oy, ox + w, oy + w)
                dst.set(dx, dy, dx + size, dy + size)
                canvas.drawBitmap(p, srcRect, dst, if (fast) fastPaint else bmpPaint)
            }
            // missing is set even when a parent covers the gap, and also when nothing at all was
            // drawn.
            missing = true
        }
        v.missing = missing
    }

    private fun line(v: MiniMapView, canvas: Canvas, line: MapLine) {
        // A single point makes no segment, so nothing is drawn.
        if (line.points.size < 2) return
        val path = path(v, line.points, false)
        // The border is a wider stroke drawn under the main line. Width 4 with border 1 gives a 6
        // px stroke, which shows 1 px on each side.
        if (line.borderWidth > 0f) {
            stroke.color = line.borderColor
            stroke.strokeWidth = line.width + 2 * line.borderWidth
            stroke.pathEffect = null
            canvas.drawPath(path, stroke)
        }
        stroke.strokeWidth = line.width
        // The dash pattern applies only to the main stroke and never to the border.
        stroke.pathEffect = line.dash
        if (line.colorList.isEmpty()) {
            stroke.color = line.color
            canvas.drawPath(path, stroke)
        } else {
            // 分段着色：颜色不够时沿用最后一个
            for (i in 0 until line.points.size - 1) {
                val p0 = v.toScreen(line.points[i])
                val p1 = v.toScreen(line.points[i + 1])
                stroke.color = line.colorList[min(i, line.colorList.size - 1)]
                canvas.drawLine(p0.first, p0.second, p1.first, p1.second, stroke)
            }
        }
        // Cleared so that circle, polygon and scaleBar don't inherit this line's dash.
        stroke.pathEffect = null

        if (line.arrow) {
            // 有箭头图标时每隔固定间隔画一个，按线段方向旋转；没有图标时回退为空心 chevron 线
            val arrowPath: String? = line.arrowIconPath.takeIf { it.isNotBlank() }
            // If no icon is returned, the line falls back to drawing chevrons below.
            val icon = arrowPath?.let { MapTiles.icon(it, v.resolvePath(it)) { v.invalidate() } }
            if (icon != null) arrowIcons(v, canvas, line, icon) else {
                // 回退:空心 chevron(两条线)
                stroke.color = 0xFFFFFFFF.toInt()
                stroke.strokeWidth = max(1.2f, line.width / 3f)
                // Chevrons are spaced 60 px apart, with the first one 30 px into each segment. Leg
                // length grows with the line width.
                val step = 60f; val leg = line.width * 0.6f; val back = 30f
                for ((a, b) in line.points.zipWithNext()) {
                    val (ax, ay) = v.toScreen(a)
                    val (bx, by) = v.toScreen(b)
                    val dx = bx - ax; val dy = by - ay; val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    var t = back
                    // Spacing starts again at every vertex, so a segment shorter than 30 px gets
                    // no chevron.
                    while (t < len) {
                        val cx = ax + dx * t / len; val cy = ay + dy * t / len
                        val ang = atan2(dy, dx).toDouble()
                        canvas.save()
                        // The chevron is built pointing along +x, and rotating by the segment
                        // angle aligns it with the direction of travel.
                        canvas.rotate(Math.toDegrees(ang).toFloat(), cx, cy)
                        // These two strokes form a '>' whose tip is at (cx + leg/2, cy).
                        canvas.drawLine(cx - leg / 2, cy - leg, cx + leg / 2, cy, stroke)
                        canvas.drawLine(cx + leg / 2, cy, cx - leg / 2, cy + leg, stroke)
                        canvas.restore()
                        t += step
                    }
                }
            }
        }
    }

    /** 沿每段按固定间隔画箭头图标，按各自段方向旋转 */
    private fun arrowIcons(v: MiniMapView, canvas: Canvas, line: MapLine, icon: Bitmap) {
        val step = 60f  // 逻辑像素间隔
        // Example: a 40×20 icon on a 6 px line gives size 8, because the minimum wins, and then
        // iconW = 16.
        val size = max(8f, line.width)  // 图标显示高度(逻辑像素，至少 8，随线宽)
        val iconW = icon.width * size / icon.height.coerceAtLeast(1) // 按图标宽高比算显示宽度
        val half = iconW / 2  // 半宽
        val hh = size / 2             // 半高
        // The first icon on each segment sits 30 px from its start, and spacing starts again at
        // every vertex.
        val back = step / 2           // 首枚从半间隔处开始
        for (i in 0 until line.points.size - 1) {
            val a = v.toScreen(line.points[i]); val b = v.toScreen(line.points[i + 1])
            val dx = b.first - a.first; val dy = b.second - a.second
            val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            val ang = atan2(dy, dx).toDouble()
            val deg = Math.toDegrees(ang).toFloat()
            var t = back
            while (t < len) {
                val cx = a.first + dx * t / len; val cy = a.second + dy * t / len
                canvas.save(); canvas.rotate(deg, cx, cy)
                arrowDst.set(cx - half, cy - hh, cx + half, cy + hh)
                canvas.drawBitmap(icon, null, arrowDst, bmpPaint)
                canvas.restore()
                t += step
            }
        }
    }
    /**
     * One RectF is reused for every icon, so no rectangle is allocated inside the loop.
     */
    private val arrowDst = RectF()

    /**
     * Builds a screen-space path through the points in order. close = true joins the last point
     * back to the first, as polygons need.
     */
    private fun path(v: MiniMapView, pts: List<LatLng>, close: Boolean): Path {
        val p = Path()
        pts.forEachIndexed { i, ll ->
            val (x, y) = v.toScreen(ll)
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        if (close) p.close()
        return p
    }

    /**
     * Distances in metres, in ascending order. Every value of 1000 or more is a whole number of
     * kilometres.
     */
    private val NICE = longArrayOf(5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000)

    /** 比例尺：按当前中心纬度和 zoom 的 metersPerPx，取不超过 90 像素的最大整齐距离 */
    private fun scaleBar(v: MiniMapView, canvas: Canvas) {
        val mPerPx = MapGeo.metersPerPx(v.centerLat, v.zoom)
        // Takes the largest distance whose bar fits within 90 px. Example: at 10 m/px, 500 m gives
        // 50 px and 1000 m gives 100 px, so 500 m is chosen. If even 5 m is longer than 90 px, the
        // bar uses 5 m anyway.
        val dist = NICE.lastOrNull { it / mPerPx <= 90 } ?: NICE[0]
        val w = (dist / mPerPx).toFloat()
        val pad = 12f; val y = v.height - pad - 2
        stroke.color = 0xFF333333.toInt(); stroke.strokeWidth = 2f; stroke.pathEffect = null
        canvas.drawLine(pad, y, pad + w, y, stroke)
        canvas.drawLine(pad, y - 4, pad, y, stroke); canvas.drawLine(pad + w, y - 4, pad + w, y, stroke)
        text.color = 0xFF333333.toInt(); text.textSize = 11f
        // Integer division is exact here because every NICE value of 1000 or more is a multiple of
        // 1000.
        val label = if (dist >= 1000) "${dist / 1000} 公里" else "$dist 米"
        canvas.drawText(label, pad, y - 6, text)
    }

    private fun circle(v: MiniMapView, canvas: Canvas, c: MapCircle) {
        // An invalid center, or a radius of zero or less, draws nothing.
        if (!c.center.valid || c.radius <= 0) return
        val center = v.toScreen(c.center)
        // The radius in metres becomes pixels using the scale at the circle's own latitude.
        // Example: 100 m at 2 m/px gives 50 px.
        val px = (c.radius / MapGeo.metersPerPx(c.center.lat, v.zoom)).toFloat()
        fill.color = c.fill
        canvas.drawCircle(center.first, center.second, px, fill)
        if (c.stroke > 0) {
            stroke.color = c.color
            stroke.strokeWidth = c.stroke
            stroke.pathEffect = null
            canvas.drawCircle(center.first, center.second, px, stroke)
        }
    }

    private fun polygon(v: MiniMapView, canvas: Canvas, pg: MapPolygon) {
        if (pg.points.size < 3) return
        val path = path(v, pg.points, true)
        fill.color = pg.fill
        canvas.drawPath(path, fill)
        // The fill is always drawn, even when transparent. The outline is drawn only when its
        // width is positive.
        if (pg.stroke > 0) {
            stroke.color = pg.strokeColor
            stroke.strokeWidth = pg.stroke
            stroke.pathEffect = pg.dash
            canvas.drawPath(path, stroke)
            stroke.pathEffect = null
        }
    }

    /** 水滴 pin，rect 为 pin 在屏幕上的矩形 */
    private fun pin(canvas: Canvas, rect: RectF, alpha: Float) {
        val cx = rect.centerX()
        val r = rect.width() / 2
        // 水滴：圆形头在上，尖朝下指向 rect.bottom
        val path = Path().apply {
            moveTo(cx, rect.bottom)
            // This curve runs from the tip up the left side and ends level with the head centre.
            cubicTo(cx - r * 0.3f, rect.bottom - rect.height() * 0.3f, rect.left, rect.top + r * 1.4f, rect.left, rect.top + r)
            // The arc starts at 180° and sweeps 180° clockwise across the top, closing the round
            // head.
            arcTo(RectF(rect.left, rect.top, rect.right, rect.top + r * 2), 180f, 180f)
            cubicTo(rect.right, rect.top + r * 1.4f, cx + r * 0.3f, rect.bottom - rect.height() * 0.3f, cx, rect.bottom)
        }
        // The red body and the white centre dot both follow the marker's alpha.
        fill.color = Color.argb((255 * alpha).toInt(), 0xF5, 0x3B, 0x3B)
        canvas.drawPath(path, fill)
        fill.color = Color.argb((255 * alpha).toInt(), 0xFF, 0xFF, 0xFF)
        canvas.drawCircle(cx, rect.top + r, r * 0.38f, fill)
    }

    private fun marker(v: MiniMapView, canvas: Canvas, m: MapMarker) {
        val c = v.toScreen(m.pos)
        // A blank iconPath means no bitmap, so the default pin is drawn instead.
        val bmp: Bitmap? = m.iconPath.takeIf { it.isNotBlank() }?.let { MapTiles.icon(it, v.resolvePath(it)) { v.invalidate() } }
        // An explicit size always wins. Otherwise the size is half the bitmap's pixels, or 28×36
        // for the default pin.
        val iw = when {
            !m.width.isNaN() -> m.width
            bmp != null -> bmp.width / 2f
            else -> 28f
        }
        val ih = when {
            !m.height.isNaN() -> m.height
            bmp != null -> bmp.height / 2f
            else -> 36f
        }
        // anchorX/anchorY 是图内归一化锚点坐标
        val rect = RectF(
            c.first - m.anchorX * iw,
            c.second - m.anchorY * ih,
            c.first - m.anchorX * iw + iw,
            c.second - m.anchorY * ih + ih,
        )
        // 视口剔除：超出屏幕 50 像素以外的 marker 不画
        if (rect.right < -50f || rect.left > v.width + 50f || rect.bottom < -50f || rect.top > v.height + 50f) return
        canvas.save()
        // The rotation turns around the anchor point, so the anchored spot stays fixed on the map.
        if (m.rotate != 0f) canvas.rotate(m.rotate, c.first, c.second)
        if (bmp != null) {
            bmpPaint.alpha = (m.alpha * 255).toInt()
            canvas.drawBitmap(bmp, null, rect, bmpPaint)
            bmpPaint.alpha = 255
        } else pin(canvas, rect, m.alpha)
        // The hit area uses the unrotated rect even when the marker is rotated. Culled markers
        // return before this point, so they get no hit area.
        canvas.restore()
        // marker 点击命中区：rect 外扩 6px
        v.hits.add(MapHit(MapHit.MARKER, m.id, RectF(rect).apply { inset(-6f, -6f) }))
    }
}
