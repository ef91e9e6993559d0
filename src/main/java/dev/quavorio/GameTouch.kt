/*
 * Turns one Android MotionEvent into a flat batch of touch points, six floats per point. pack
 * picks the points by action, and its local add appends each one to a shared buffer while
 * advancing the write index k. Coordinates are divided by density and times are stored as
 * milliseconds from the event's own time; the batch count is k divided by six.
 */
package dev.quavorio

import android.os.Build
import android.view.MotionEvent

/** 把 MotionEvent 打包成一批触点。坐标除以 density 换算成 CSS px；
 *  每个点带批内相对毫秒时间，基准为 [Batch.baseNanos]（纳秒）。 */
object GameTouch {

    /** 一批触点 + 事件基准时间（纳秒）。data = [ type, id, x, y, pressure, timeMs,
     *  type, id, x, y, pressure, timeMs, ... ]，共 count 个点，每点 6 个 float。 */
    class Batch(val data: FloatArray, val count: Int, val baseNanos: Long)

    /** MotionEvent 打包成一批触点（历史点并入 move）。type 编码：
     *  0=down, 1=move, 2=up, 3=cancel。不支持的动作返回 null。 */
    fun pack(e: MotionEvent, density: Float): Batch? {
        val n = e.pointerCount
        // 每事件最多 (history+1)*n 个点，每点 6 float（type,id,x,y,pressure,timeMs）
        val maxPts = (e.historySize + 1) * n
        val buf = FloatArray(maxPts * 6)
        var k = 0
        // 事件基准时间（纳秒）
        val base = if (Build.VERSION.SDK_INT >= 34) e.eventTimeNanos else e.eventTime * 1_000_000L

        fun add(
            type: Int, idx: Int, x: Float, y: Float, pressure: Float, nanos: Long
        ) {
            buf[k++] = type.toFloat()
            buf[k++] = e.getPointerId(idx).toFloat()
            buf[k++] = x / density
            buf[k++] = y / density
            buf[k++] = pressure.coerceIn(0f, 1f)
            buf[k++] = ((nanos - base) / 1e6).toFloat()  // 相对基准时间的毫秒数
        }

        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val i = e.actionIndex
                add(0, i, e.getX(i), e.getY(i), e.getPressure(i), base)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                add(0, i, e.getX(i), e.getY(i), e.getPressure(i), base)
            }
            MotionEvent.ACTION_MOVE -> {
                for (h in 0 until e.historySize) {
                    // Historical times come only in milliseconds, so they are scaled to
                    // nanoseconds to compare with base; older samples get negative offsets.
                    val hn = e.getHistoricalEventTime(h) * 1_000_000L
                    for (i in 0 until n) {
                        add(1, i, e.getHistoricalX(i, h), e.getHistoricalY(i, h),
                            e.getHistoricalPressure(i, h), hn)
                    }
                }
                for (i in 0 until n) {
                    add(1, i, e.getX(i), e.getY(i), e.getPressure(i), base)
                }
            }
            MotionEvent.ACTION_UP -> {
                val i = e.actionIndex
                add(2, i, e.getX(i), e.getY(i), 0f, base)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val i = e.actionIndex
                add(2, i, e.getX(i), e.getY(i), 0f, base)
            }
            MotionEvent.ACTION_CANCEL -> {
                for (i in 0 until n) add(3, i, e.getX(i), e.getY(i), 0f, base)
            }
            else -> return null
        }
        return Batch(buf, k / 6, base)
    }

}
