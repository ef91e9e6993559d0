package dev.quavorio

import java.io.File

/** 一个小程序包：目录 + 身份 + 是否为游戏 + 附加标记。 */
class MiniAppPackage @JvmOverloads constructor(
    val dir: File,
    val identity: MiniAppIdentity,
    val isGame: Boolean = false,
    val tag: Any? = null,
)
