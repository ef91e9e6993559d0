/*
 * Runnable that delivers an android.view.Surface to an EngineHost. Kind 0 calls attachSurface, 1
 * calls replaceSurface, and any other kind calls EngineHostProducerCallback.onSurfaceAvailableTask,
 * all receiving the host and surface captured at construction.
 */
package dev.quavorio.flutter;

import android.view.Surface;

public final class SurfaceTask implements Runnable {
    public final int kind;
    public final EngineHost host;
    public final Surface surface;
    public SurfaceTask(EngineHost host, Surface surface, int kind) { this.kind = kind; this.host = host; this.surface = surface; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: EngineHost.attachSurface(host, surface); return;
            case 1: EngineHost.replaceSurface(host, surface); return;
            default: EngineHostProducerCallback.onSurfaceAvailableTask(host, surface); return;
        }
    }
}
