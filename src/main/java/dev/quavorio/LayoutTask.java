/*
 * Posts the reply to a host call as a Runnable, carrying the call id, a success flag and a
 * payload. kind 0 treats the layout as a MiniGameView and any other kind as a MiniWebGameView, so
 * the layout must be of the matching class.
 */
package dev.quavorio;

import android.widget.FrameLayout;

public final class LayoutTask implements Runnable {
    public final int kind;
    public final int callId;
    public final boolean success;
    public final String payload;
    public final FrameLayout layout;

    public LayoutTask(FrameLayout layout, int callId, boolean success, String payload, int kind) {
        this.kind = kind;
        this.layout = layout;
        this.callId = callId;
        this.success = success;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MiniGameView.replyHostCall((MiniGameView) this.layout, this.callId, this.success, this.payload);
                break;
            default:
                MiniWebGameView.replyHostCall((MiniWebGameView) this.layout, this.callId, this.success, this.payload);
                break;
        }
    }
}
