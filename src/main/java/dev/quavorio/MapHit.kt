/*
 * Records one tappable screen rectangle and the object id it belongs to, tagged with one of the
 * kind constants below.
 */
package dev.quavorio

import android.graphics.RectF

/**
 * 命中区域记录：类型、对象 id 与屏幕矩形。
 * kind：0 主标记图标、1 气泡框、2 标签文字、3 页面控件。
 */
internal class MapHit(val kind: Int, val id: Long, val rect: RectF) {
    companion object {
        const val MARKER = 0
        const val CALLOUT = 1
        const val LABEL = 2
        const val CONTROL = 3
    }
}
