/*
 * Routes EngineCore callbacks to the host: surface renewal, events filtered by native components,
 * frame scheduling after present, and texture info after GPU attach.
 */
package dev.quavorio.flutter

import dev.quavorio.EngineCore

internal class EngineHostCoreHooks(private val host: EngineHost) : EngineCore.Hooks {
  override fun newSurface() = host.replaceProducer()
  override fun onEvents(list: List<String>) {
    host.onEvents(host.natives.filter(list))
  }
  override fun onPresented() = host.scheduleFlutterFrame()
  override fun onGpuAttached() {
    host.main.post { onGpuAttachedTask(host) }
  }
  override fun reveal() {
    host.view?.reveal()
  }
  companion object {
    /** On main after a GPU attach: the texture info goes to Flutter. */
    @JvmStatic fun onGpuAttachedTask(host: EngineHost) {
      // Sent only once a view mode or producer exists.
      if (!host.disposed && (host.viewMode || host.producer != null))
        host.onTexture(host.textureInfo(host.producer))
    }
  }
}
