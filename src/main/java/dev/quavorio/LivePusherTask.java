/*
 * Posts background-music notices for a live pusher view as a Runnable: kind 0 sends the start
 * notice, and any other kind sends the completion notice.
 */
package dev.quavorio;

public final class LivePusherTask implements Runnable {
    public final int kind;
    public final MiniLivePusherView view;

    public LivePusherTask(MiniLivePusherView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MiniLivePusherView.BgmEvents.emitStart(this.view);
                break;
            default:
                MiniLivePusherView.BgmEvents.emitComplete(this.view);
                break;
        }
    }
}
