/*
 * Runnable that works like RendererDrawTask but for a MiniGameView. It stores an origin, a scale
 * and a label at construction, and when run passes them to createEngine for kind 0 or to
 * resizeEngine for any other kind.
 */
package dev.quavorio;

public final class ViewDrawTask implements Runnable {
    public final int kind;
    public final MiniGameView view;
    public final int originX;
    public final int originY;
    public final float scale;
    public final String label;
    /**
     * Arguments arrive in the order view, originX, originY, scale, label, kind, so kind always
     * comes last at the call site.
     */
    public ViewDrawTask(MiniGameView view, int originX, int originY, float scale, String label, int kind) { this.kind = kind; this.view = view; this.originX = originX; this.originY = originY; this.scale = scale; this.label = label; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: { float scale = this.scale; String label = this.label; MiniGameView.createEngine(view, originX, originY, scale, label); return; }
            default: { float scale = this.scale; String label = this.label; MiniGameView.resizeEngine(view, originX, originY, scale, label); return; }
        }
    }
}
