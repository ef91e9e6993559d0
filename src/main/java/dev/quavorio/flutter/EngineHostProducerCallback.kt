/*
 * Forwards surface events from one producer to the engine, ignoring producers that were replaced
 * or a disposed host.
 */
package dev.quavorio.flutter

import android.view.Surface
import io.flutter.view.TextureRegistry

internal class EngineHostProducerCallback(
  private val host: EngineHost,
  private val p: TextureRegistry.SurfaceProducer,
) : TextureRegistry.SurfaceProducer.Callback {
  override fun onSurfaceAvailable() {
    if (host.producer !== p || host.disposed) return
    // The surface is read on this thread; the attach runs on the engine thread.
    val surface = p.surface
    host.engine.post { onSurfaceAvailableTask(host, surface!!) }
  }
  override fun onSurfaceCleanup() {
    if (host.producer !== p) return
    host.core.surfaceGone()
  }
  companion object {
    /** Engine thread: the producer's new surface goes to the engine. */
    @JvmStatic fun onSurfaceAvailableTask(host: EngineHost, surface: Surface) = host.attach(surface)
  }
}
