/*
 * A mutable menu action that pairs a fixed id with a glyph, a label, enabled and active flags, and
 * a click action; Java callers may omit the two flags.
 */
package dev.quavorio

/**
 * 菜单里的一个动作项。
 */
class MiniMenuItem @JvmOverloads constructor(
    val id: String,
    var glyph: String,
    var label: String,
    /** 置灰：现在点不了（与 [active] 不同）。 */
    var enabled: Boolean = true,
    /** 激活态。 */
    var active: Boolean = false,
    /** 点中后的动作。 */
    var onClick: () -> Unit
) {
    companion object {
        /** 固定的动作项 id。 */
        const val ABOUT = "about"
        const val DEBUG = "debug"
    }
}
