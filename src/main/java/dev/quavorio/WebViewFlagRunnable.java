/*
 * Runnable that applies a captured boolean to a MiniWebGameView, as its visibility for kind 0 or
 * as its paused state for any other kind.
 */
package dev.quavorio;

public final class WebViewFlagRunnable implements Runnable {
    public final MiniWebGameView webView;

    public final int kind;

    /**
     * Fixed when the runnable is built, so each run applies the same value.
     */
    public final boolean flag;

    public WebViewFlagRunnable(MiniWebGameView webView, boolean flag, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MiniWebGameView.applyVisibility(webView, flag);
                break;
            default:
                MiniWebGameView.applyPaused(webView, flag);
                break;
        }
    }
}
