/*
 * Creates a new EngineView for each platform-view request and passes every view the same hostOf
 * lookup; viewId and args are ignored.
 */
package dev.quavorio.flutter

import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * PlatformView 工厂：每次 create 建一个 [EngineView]，共用同一个 hostOf。
 */
class EngineViewFactory(private val hostOf: () -> EngineHost?) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        EngineView(context, hostOf)
}
