/*
 * Runnable that forwards to one of three WebGamePlusRenderer statics chosen by kind: 0 calls
 * acknowledgeReplay, 1 calls notifyFirstFrame, and any other value calls disposeTask, each given
 * the stored renderer.
 */
package dev.quavorio;

public final class RendererAction implements Runnable {
    public final int kind;
    public final WebGamePlusRenderer renderer;
    public RendererAction(WebGamePlusRenderer renderer, int kind) { this.kind = kind; this.renderer = renderer; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: WebGamePlusRenderer.acknowledgeReplay(renderer); return;
            case 1: WebGamePlusRenderer.notifyFirstFrame(renderer); return;
            default: WebGamePlusRenderer.disposeTask(renderer); return;
        }
    }
}
