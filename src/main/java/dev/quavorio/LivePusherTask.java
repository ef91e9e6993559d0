/*
 * Posts background-music notices for a live pusher view as a Runnable: kind 0 sends the start
 * notice, and any other kind sends the completion notice.
 */
package dev.quavorio;

public final class LivePusherTask implements Runnable {
    public final int kind;
    public final MiniLivePusherView view;

    public LivePusherTask(MiniLivePusherView miniLivePusherView, int i) {
        this.kind = i;
        this.view = miniLivePusherView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MiniLivePusherView.BgmListener1.emitStart(this.view);
                break;
            default:
                MiniLivePusherView.BgmListener1.emitComplete(this.view);
                break;
        }
    }
}
