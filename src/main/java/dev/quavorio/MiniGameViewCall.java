/*
 * Posts one of three MiniGameView handlers as a Runnable, carrying a view and two strings to run
 * later. kind 0 dispatches a keyboard event, kind 1 calls dispatchEventLater, and any other value
 * dispatches a video event.
 */
package dev.quavorio;

public final class MiniGameViewCall implements Runnable {
    public final int kind;
    public final String first;
    public final String second;
    public final MiniGameView view;

    public MiniGameViewCall(MiniGameView view, String name, String payload, int kind) {
        this.kind = kind;
        this.view = view;
        this.first = name;
        this.second = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MiniGameView.dispatchKeyboardEvent(this.view, this.first, this.second);
                break;
            case 1:
                MiniGameView.dispatchEventLater(this.view, this.first, this.second);
                break;
            default:
                MiniGameView.dispatchVideoEvent(this.view, this.first, this.second);
                break;
        }
    }
}
