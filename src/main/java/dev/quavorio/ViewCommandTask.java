/*
 * Runnable that turns a MiniGameView and a command number into one deferred call. Kinds 0 through
 * 9 map in order to releaseVideo, disposeEngine, resumeEngine, applyInsetsLater, revealScreen,
 * startLater, startAfterOrientation, initKeyboard, wakeFrame and pauseEngine.
 */
package dev.quavorio;

public final class ViewCommandTask implements Runnable {
    public final int kind;
    public final MiniGameView view;
    public ViewCommandTask(MiniGameView view, int kind) { this.kind = kind; this.view = view; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: MiniGameView.releaseVideo(view); return;
            case 1: MiniGameView.disposeEngine(view); return;
            case 2: MiniGameView.resumeEngine(view); return;
            case 3: MiniGameView.applyInsetsLater(view); return;
            case 4: MiniGameView.revealScreen(view); return;
            case 5: MiniGameView.startLater(view); return;
            case 6: MiniGameView.startAfterOrientation(view); return;
            case 7: MiniGameView.initKeyboard(view); return;
            case 8: MiniGameView.wakeFrame(view); return;
            case 9: MiniGameView.pauseEngine(view); return;
            // Default branch, so kind 10 and any out-of-range value both call hideKeyboardLater.
            default: MiniGameView.hideKeyboardLater(view); return;
        }
    }
}
