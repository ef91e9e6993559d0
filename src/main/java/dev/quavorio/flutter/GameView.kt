/*
 * Embeds a MiniGameHosting instance as a Flutter platform view and bridges it to a MethodChannel
 * whose name is built from viewId. The constructor normalizes the options JSON, picks a
 * MiniGameMode from it and creates the host. It also registers activity lifecycle callbacks that
 * pause and resume the host, and forwards host events and the first-frame signal to Dart. Incoming
 * calls are handled by method name, with defaults for missing arguments. The disposed flag stops
 * outgoing messages once set and makes dispose run only once; dispose also restores the screen
 * orientation saved at construction.
 */
package dev.quavorio.flutter

import util.Strings

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View

import dev.quavorio.MiniCapsuleButton
import dev.quavorio.MiniGameHosting
import dev.quavorio.MiniGameMode

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import org.json.JSONObject

/**
 * **直绘 Android 平台视图**：承载 [MiniGameHosting] 实例，把它的事件出口桥接到 MethodChannel。
 *
 * channel 协议（`dev.quavorio/game_<viewId>`）：
 * - Dart → 原生：`dispatchEvent` `{name, json}`；`setDebugMode` `{on}`；
 *   `setDebugAllowed` `{allowed}`；`hostReply` `{id, ok, json}`；
 *   `eval` `{js}`（回包=执行结果）；`debugMode` / `debugAllowed` 查询当前值。
 * - 原生 → Dart：`event` `{type, json}`；`firstFrame`（首帧已出）。
 */
class GameView(
    context: Context,
    viewId: Int,
    messenger: BinaryMessenger,
    dir: String,
    dataDir: String,
    // 启动选项 JSON（未传 layoutInCutout 时补 false）
    options: String,
    // 胶囊按钮列表；null = 无
    capsuleButtons: List<MiniCapsuleButton>? = null,
) : PlatformView {

    /**
     * Null when the context is not an Activity; then no lifecycle callbacks are registered and no
     * orientation is restored.
     */
    private val activity = context as? Activity
    // 创建时的屏幕方向，dispose 时还原
    private val savedOrientation: Int? = activity?.requestedOrientation
    private val channel = MethodChannel(messenger, Strings.withId(viewId, "dev.quavorio/game_"))
    private val view: MiniGameHosting
    private var disposed = false

    // 宿主 Activity 暂停/恢复时同步暂停/恢复游戏
    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(a: Activity) {
            // The identity check makes pauses of other activities in the same application have no
            // effect on this game.
            if (a === activity) view.onPause()
        }
        override fun onActivityResumed(a: Activity) {
            if (a === activity) view.onResume()
        }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }

    init {
        // layoutInCutout 未传时默认 false；调用方显式传了才尊重
        val opts = try {
            // Malformed or non-object options fall back to an empty object, which then only gets
            // layoutInCutout=false.
            JSONObject(options)
        } catch (e: Exception) {
            JSONObject()
        }
        if (!opts.has("layoutInCutout")) opts.put("layoutInCutout", false)
        // 按选项选运行模式；选项 JSON 原样交给宿主
        val mode = when {
            opts.optBoolean("highPerformancePlus") -> MiniGameMode.HIGH_PERFORMANCE_PLUS
            !opts.has("highPerformance") -> MiniGameMode.AUTO
            opts.optBoolean("highPerformance") -> MiniGameMode.HIGH_PERFORMANCE
            else -> MiniGameMode.STANDARD
        }
        view = MiniGameMode.create(context, dir, dataDir, opts.toString(), mode, capsuleButtons)
        // Registered only after view is assigned, because the callbacks call into it.
        activity?.application?.registerActivityLifecycleCallbacks(lifecycle)
        view.setOnHostEvent { type, json ->
            if (!disposed) channel.invokeMethod("event", mapOf("type" to type, "json" to json.toString()))
        }
        view.setOnFirstFrame {
            if (!disposed) channel.invokeMethod("firstFrame", null)
        }

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "dispatchEvent" -> {   // 输入事件
                    // A missing name becomes "" and missing json becomes "{}".
                    view.dispatchEvent((call.argument<String>("name")) ?: "", (call.argument<String>("json")) ?: "{}")
                    result.success(null)
                }
                "setDebugMode" -> {
                    view.setDebugMode(call.argument<Boolean>("on") ?: false)
                    result.success(null)
                }
                "setDebugAllowed" -> {
                    // A missing flag defaults to true here, whereas setDebugMode defaults to
                    // false.
                    view.setDebugAllowed(call.argument<Boolean>("allowed") ?: true)
                    result.success(null)
                }
                "hostReply" -> {
                    view.hostReply(
                        call.argument<Int>("id") ?: 0,
                        call.argument<Boolean>("ok") ?: false,
                        call.argument<String>("json") ?: "{}",
                    )
                    result.success(null)
                }
                "debugMode" -> result.success(view.getDebugMode())
                "debugAllowed" -> result.success(view.getDebugAllowed())
                "eval" -> view.eval((call.argument<String>("js")) ?: "") { r -> result.success(r) }
                else -> result.notImplemented()
            }
        }
    }

    override fun getView(): View = view.getView()

    companion object {
        /** The "eval" answer: the script's result goes back as it is. */
        @JvmStatic fun replySuccess(result: MethodChannel.Result, r: String?): Any = result.success(r)
    }

    override fun dispose() {
        if (disposed) return
        disposed = true
        // The handler is removed first so that Dart calls no longer reach a host that is being
        // disposed.
        channel.setMethodCallHandler(null)
        activity?.application?.unregisterActivityLifecycleCallbacks(lifecycle)
        view.dispose()
        // This runs after the host is disposed and only when an orientation was captured.
        savedOrientation?.let { activity?.requestedOrientation = it }
    }
}
