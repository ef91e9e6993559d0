/*
 * Creates a GameView for each Flutter platform-view request, taking dir, dataDir, options and
 * capsuleButtons from the creation arguments and filling a default for any that is missing.
 */
package dev.quavorio.flutter

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import java.io.File

/**
 * 给 Flutter 侧创建 [GameView] platform view。
 */
class GameViewFactory(
    private val messenger: BinaryMessenger,
    private val activityOf: () -> Activity?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map become an empty map, so every lookup below falls through to
        // its default.
        val map = args as? Map<*, *> ?: emptyMap<String, Any>()
        // 优先使用 Activity，取不到则退化为传入的 context。
        val activity = activityOf() ?: context
        // 未传入 dataDir 时使用 filesDir/game-data。
        val dataDir = (map["dataDir"] as? String)?.takeIf { it.isNotEmpty() } ?: run {
            // mkdirs creates the folder when absent, and its result is not checked.
            File(activity.filesDir, "game-data").apply { mkdirs() }.absolutePath
        }
        return GameView(
            context = activity,
            viewId = viewId,
            messenger = messenger,
            dir = (map["dir"] as? String).orEmpty(),
            dataDir = dataDir,
            options = (map["options"] as? String) ?: "{}",
            capsuleButtons = GameViewKt.capsuleButtons(map["capsuleButtons"]),
        )
    }
}
