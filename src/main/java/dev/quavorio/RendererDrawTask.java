/*
 * Runnable that captures a renderer, an integer origin, a scale and a label at construction and
 * passes them unchanged to WebGamePlusRenderer when run. Kind 0 calls resizeTask and every other
 * kind calls startTask.
 */
package dev.quavorio;

public final class RendererDrawTask implements Runnable {
    public final int kind;
    public final WebGamePlusRenderer renderer;
    public final int originX;
    public final int originY;
    public final float scale;
    public final String label;
    /**
     * Callers pass kind as the last argument, after label, even though it is assigned first.
     */
    public RendererDrawTask(WebGamePlusRenderer renderer, int originX, int originY, float scale, String label, int kind) { this.kind = kind; this.renderer = renderer; this.originX = originX; this.originY = originY; this.scale = scale; this.label = label; }
    @Override
    public final void run() {
        switch (kind) {
            // The values handed over are the ones captured at construction, because the fields are
            // final.
            case 0: { float scale = this.scale; String label = this.label; WebGamePlusRenderer.resizeTask(renderer, originX, originY, scale, label); return; }
            default: { float scale = this.scale; String label = this.label; WebGamePlusRenderer.startTask(renderer, originX, originY, scale, label); return; }
        }
    }
}
