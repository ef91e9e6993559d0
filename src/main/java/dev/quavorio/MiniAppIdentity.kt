/*
 * Holds a mini program's id, name and optional icon factory; iconView falls back to a name-based
 * icon.
 */
package dev.quavorio

/**
 * 单个小程序的显示身份：id + 名称 + 可选图标回调。
 *
 * [icon] 收 (context, size) 返一个 View；未提供或返回 null 时由名称首字自绘兜底。
 */
class MiniAppIdentity @JvmOverloads constructor(
    val appId: String,
    val name: String,
    val icon: ((android.content.Context, Float) -> android.view.View?)? = null,
) {
    fun iconView(ctx: android.content.Context, size: Float): android.view.View =
        icon?.invoke(ctx, size) ?: MiniCapsuleMenu.initialIcon(ctx, name, size)
}
