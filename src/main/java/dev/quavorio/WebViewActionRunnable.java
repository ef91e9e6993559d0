/*
 * Defers one MiniWebGameView lifecycle step to a Runnable, selected by kind: 0 attach, 1 detach, 2
 * resume and 3 pause, with anything else going to the destroy task.
 */
package dev.quavorio;

public final class WebViewActionRunnable implements Runnable {
    public final MiniWebGameView webView;

    public final int kind;

    public WebViewActionRunnable(MiniWebGameView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                MiniWebGameView.onAttachTask(this.webView);
                break;
            case 1:
                MiniWebGameView.onDetachTask(this.webView);
                break;
            case 2:
                MiniWebGameView.onResumeTask(this.webView);
                break;
            case 3:
                MiniWebGameView.onPauseTask(this.webView);
                break;
            // Every kind above 3, not only 4, runs onDestroyTask, so an out-of-range kind still
            // has an effect.
            default:
                MiniWebGameView.onDestroyTask(this.webView);
        }

    }
}
