/*
 * Runnable that defers one WebGamePlusRenderer static call carrying a string. Kind 0 runs
 * replayAsyncTask, and any other kind runs drainEvalTask, both with the stored renderer and text.
 */
package dev.quavorio;

public final class RendererTask implements Runnable {
    public final int kind;
    public final WebGamePlusRenderer renderer;
    public final String text;
    public RendererTask(WebGamePlusRenderer renderer, String text, int kind) { this.kind = kind; this.renderer = renderer; this.text = text; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: WebGamePlusRenderer.replayAsyncTask(renderer, text); return;
            // Any kind other than 0 lands here, so a new kind needs its own case above this line.
            default: WebGamePlusRenderer.drainEvalTask(renderer, text); return;
        }
    }
}
