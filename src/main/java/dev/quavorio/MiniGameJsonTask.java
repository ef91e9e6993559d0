/*
 * Posts a JSON message to a MiniGameView as a Runnable: kind 0 shows the keyboard, kind 1 updates
 * a keyboard event, and any other kind handles a video event.
 */
package dev.quavorio;

import org.json.JSONObject;

public final class MiniGameJsonTask implements Runnable {
    public final int kind;
    public final MiniGameView view;
    public final JSONObject json;

    public MiniGameJsonTask(MiniGameView view, JSONObject json, int kind) {
        this.kind = kind;
        this.view = view;
        this.json = json;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MiniGameView.showKeyboardLater(this.view, this.json);
                break;
            case 1:
                MiniGameView.updateKeyboardEvent(this.view, this.json);
                break;
            default:
                MiniGameView.handleVideoEvent(this.view, this.json);
                break;
        }
    }
}
