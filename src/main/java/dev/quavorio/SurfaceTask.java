/*
 * Carries a view and a Surface as a Runnable: kind 0 calls MiniGameView.attachLater, and any other
 * kind calls the attachSurfaceLater handler.
 */
package dev.quavorio;

import android.view.Surface;

public final class SurfaceTask implements Runnable {
    public final int kind;
    public final Surface surface;
    public final MiniGameView view;

    public SurfaceTask(MiniGameView view, Surface surface, int kind) {
        this.kind = kind;
        this.view = view;
        this.surface = surface;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MiniGameView.attachLater(this.view, this.surface);
                break;
            default:
                MiniGameView.attachSurfaceLater(this.view, this.surface);
                break;
        }
    }
}
