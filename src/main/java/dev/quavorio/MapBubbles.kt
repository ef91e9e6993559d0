/*
 * Draws overlays on a MiniMapView canvas: text bubbles tied to markers (callouts with a tail,
 * labels without), image callouts, controls and the location marker. ensure renders a bubble's
 * text into a bitmap once and stores it on the MapBubble with its density and box size, and later
 * draws only copy that bitmap. All functions change the same shared Paint, RectF and Path objects
 * without locking, so calls running at the same time would interfere. Each callout, label and
 * clickable control that is drawn adds a MapHit to view.hits.
 */
package dev.quavorio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.io.File
import kotlin.math.ceil

/// Draws marker callouts, plain labels, controls and the location dot.
/// A bubble's text and background are cached in a bitmap, rebuilt when the density changes.
object MapBubbles {
    private const val BLUE = 0xFF1A73E8.toInt()
    /**
     * Margin between the bitmap edge and the box, matching the 4f inset in ensure; blit subtracts
     * it so the box itself lands at the requested x, y.
     */
    private const val SHADOW = 4f
    /**
     * Half-width and height of the tail triangle.
     */
    private const val TAIL = 6f

    /**
     * Shared fill paint: each shadow layer is set for a single draw and cleared right after, so it
     * does not carry into later fills.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for every draw, so custom and controls copy it with RectF(dst) before storing it in a
     * hit.
     */
    private val dst = RectF()
    private val arrow = Path()

    private fun ensure(b: MapBubble, density: Float, tail: Boolean): Bitmap? {
        val cached = b.bitmap
        // Only the density is compared, so a matching cached bitmap is returned as it is.
        if (cached != null && b.bitmapDensity == density) return cached
        text.textSize = b.fontSize
        val lines = b.content.split('\n')
        val widths = lines.map { text.measureText(it) }
        val padding = b.padding.coerceAtLeast(4f)
        val boxW = (widths.maxOrNull() ?: 0f) + padding * 2
        val boxH = 1.3f * b.fontSize * lines.size + padding * 2
        // The tail only adds height below the box
        val w = ceil(((boxW + 8f) * density).toDouble()).toInt()
        // At density 2 that example gives w = ceil(74*2) = 148 and h = ceil((8+34.2+6)*2) = 97
        // pixels.
        val h = ceil(((8f + boxH + (if (tail) TAIL else 0f)) * density).toDouble()).toInt()
        // Bitmaps over 4,000,000 pixels are refused; callers then draw nothing.
        if (w <= 0 || h <= 0 || w.toLong() * h > 4_000_000L) return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.density = Bitmap.DENSITY_NONE
        // Scaling lets all later drawing use unscaled units, while the bitmap holds pixels at the
        // given density.
        c.scale(density, density)
        val inset = 4f
        val rect = RectF(inset, inset, inset + boxW, inset + boxH)
        fill.color = b.bg
        fill.setShadowLayer(3f, 0f, 1f, 0x33000000)
        c.drawRoundRect(rect, b.radius, b.radius, fill)
        fill.clearShadowLayer()
        if (tail) {
            val t = Path()
            // The tail starts 0.5 above the box bottom so the triangle overlaps the box edge.
            t.moveTo(rect.centerX() - TAIL, rect.bottom - 0.5f)
            t.lineTo(rect.centerX(), rect.bottom + TAIL)
            t.lineTo(rect.centerX() + TAIL, rect.bottom - 0.5f)
            t.close()
            c.drawPath(t, fill)
        }
        if (b.borderWidth > 0f) {
            stroke.color = b.borderColor
            stroke.strokeWidth = b.borderWidth
            c.drawRoundRect(rect, b.radius, b.radius, stroke)
        }
        text.color = b.color
        lines.forEachIndexed { i, line ->
            val x = when (b.textAlign) {
                "center" -> rect.left + (boxW - widths[i]) / 2f
                "right" -> rect.right - padding - widths[i]
                else -> rect.left + padding
            }
            // The first baseline sits one fontSize below the padded top, and each later line is
            // 1.3*fontSize lower.
            c.drawText(line, x, rect.top + padding + b.fontSize * (1f + 1.3f * i), text)
        }
        // boxW and boxH are read by callout and label, so they depend on ensure running first.
        b.bitmap = bmp
        b.bitmapDensity = density
        b.boxW = boxW
        b.boxH = boxH
        return bmp
    }

    /**
     * A NaN height falls back to 36.
     */
    private fun markerH(m: MapMarker): Float = if (m.height.isNaN()) 36f else m.height

    private fun offscreen(view: MiniMapView, x: Float, y: Float, w: Float, h: Float) =
        x + w < -20 || y + h < -20 || x > view.width + 20 || y > view.height + 20

    private fun blit(c: Canvas, bmp: Bitmap, x: Float, y: Float, density: Float) {
        // Dividing pixel size by density turns the bitmap back into unscaled units.
        dst.set(x - SHADOW, y - SHADOW, x - SHADOW + bmp.width / density, y - SHADOW + bmp.height / density)
        c.drawBitmap(bmp, null, dst, bmpPaint)
    }

    internal fun callout(view: MiniMapView, c: Canvas, m: MapMarker, b: MapBubble, density: Float) {
        if (b.content.isEmpty()) return
        val bmp = ensure(b, density, true) ?: return
        val pt = view.toScreen(m.pos)
        val x = pt.first - b.boxW / 2 + b.anchorX
        // Raises the box above the marker by its anchored height, an 8 gap and boxH.
        val y = pt.second - markerH(m) * m.anchorY - 8f - b.boxH + b.anchorY
        if (offscreen(view, x, y, b.boxW, b.boxH)) return
        blit(c, bmp, x, y, density)
        view.hits.add(MapHit(MapHit.CALLOUT, m.id, RectF(x, y, x + b.boxW, y + b.boxH)))
    }

    internal fun label(view: MiniMapView, c: Canvas, m: MapMarker, b: MapBubble, density: Float) {
        if (b.content.isEmpty()) return
        val bmp = ensure(b, density, false) ?: return
        val pt = view.toScreen(m.pos)
        // A label's top-left corner is the marker point plus the anchor offsets.
        val x = pt.first + b.anchorX
        val y = pt.second + b.anchorY
        if (offscreen(view, x, y, b.boxW, b.boxH)) return
        blit(c, bmp, x, y, density)
        view.hits.add(MapHit(MapHit.LABEL, m.id, RectF(x, y, x + b.boxW, y + b.boxH)))
    }

    internal fun custom(view: MiniMapView, c: Canvas, m: MapMarker, b: MapCustomCallout) {
        val img = view.customImages[m.id] ?: return
        // When icon returns null the callout is skipped; the lambda passed to it invalidates the
        // view.
        val bmp = MapTiles.icon(img.path, File(img.path)) { view.invalidate() } ?: return
        val pt = view.toScreen(m.pos)
        val x = pt.first - img.w / 2 + b.anchorX
        val y = pt.second - markerH(m) * m.anchorY - 4f - img.h + b.anchorY
        if (offscreen(view, x, y, img.w, img.h)) return
        dst.set(x, y, x + img.w, y + img.h)
        c.drawBitmap(bmp, null, dst, bmpPaint)
        view.hits.add(MapHit(MapHit.CALLOUT, m.id, RectF(dst)))
    }

    /** Icon-loaded callbacks: redraw once a custom callout image or a control icon arrives. */
    @JvmStatic fun invalidateCustom(view: MiniMapView): Any = view.invalidate()
    @JvmStatic fun invalidateControls(view: MiniMapView): Any = view.invalidate()

    fun controls(view: MiniMapView, c: Canvas) {
        for (ctrl in view.controls) {
            // A blank path leaves bmp null, so the control needs explicit width and height.
            val path = ctrl.iconPath.takeIf { it.isNotBlank() }
            val bmp = path?.let {
                MapTiles.icon(it, view.resolvePath(it)) { view.invalidate() }
            }
            val w = when {
                !ctrl.width.isNaN() -> ctrl.width
                // Without an explicit size a control is drawn at half the bitmap's pixel size, so
                // a 96x96 icon becomes 48x48. With neither a size nor an icon, the control is
                // skipped.
                bmp != null -> bmp.width / 2f
                else -> continue
            }
            val h = when {
                !ctrl.height.isNaN() -> ctrl.height
                bmp != null -> bmp.height / 2f
                else -> continue
            }
            dst.set(ctrl.left, ctrl.top, ctrl.left + w, ctrl.top + h)
            if (bmp != null) c.drawBitmap(bmp, null, dst, bmpPaint)
            if (ctrl.clickable) view.hits.add(MapHit(MapHit.CONTROL, ctrl.id, RectF(dst)))
        }
    }

    fun location(view: MiniMapView, c: Canvas) {
        val loc = view.location ?: return
        val fix = loc.fix ?: return
        val pt = view.toScreen(fix)
        val pad = 60f
        if (pt.first < -pad || pt.second < -pad || pt.first > view.width + pad ||
            pt.second > view.height + pad
        ) return
        // Converts the accuracy in meters to pixels at this latitude and zoom; the circle is drawn
        // only above 10 pixels.
        val accuracyPx = (loc.accuracy / MapGeo.metersPerPx(fix.lat, view.zoom)).toFloat()
        if (accuracyPx > 10f) {
            fill.color = 0x22_1A73E8
            c.drawCircle(pt.first, pt.second, accuracyPx, fill)
            stroke.color = 0x66_1A73E8
            stroke.strokeWidth = 1f
            c.drawCircle(pt.first, pt.second, accuracyPx, stroke)
        }
        if (!loc.bearing.isNaN()) {
            c.save()
            // The arrow is drawn pointing up, then rotated by the bearing around the fix;
            // save/restore keeps the rotation off the dot.
            c.rotate(loc.bearing, pt.first, pt.second)
            arrow.reset()
            arrow.moveTo(pt.first, pt.second - 15f)
            arrow.lineTo(pt.first - 6f, pt.second - 7f)
            arrow.lineTo(pt.first + 6f, pt.second - 7f)
            arrow.close()
            fill.color = BLUE
            c.drawPath(arrow, fill)
            c.restore()
        }
        // The white ring and blue dot come last so they sit on top of the circle and the arrow.
        fill.color = Color.WHITE
        fill.setShadowLayer(2f, 0f, 0.5f, 0x44000000)
        c.drawCircle(pt.first, pt.second, 8f, fill)
        fill.clearShadowLayer()
        fill.color = BLUE
        c.drawCircle(pt.first, pt.second, 6f, fill)
    }
}
