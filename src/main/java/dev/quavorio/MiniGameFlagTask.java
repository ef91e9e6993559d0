/*
 * Posts a boolean setting to a MiniGameView as a Runnable: kind 0 sets whether debugging is
 * allowed, kind 1 sets debug mode, and any other kind sets the capsule's dark style.
 */
package dev.quavorio;

public final class MiniGameFlagTask implements Runnable {
    public final int kind;
    public final MiniGameView view;
    public final boolean flag;

    public MiniGameFlagTask(MiniGameView view, boolean flag, int kind) {
        this.kind = kind;
        this.view = view;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MiniGameView.setDebugAllowedLater(this.view, this.flag);
                break;
            case 1:
                MiniGameView.setDebugModeLater(this.view, this.flag);
                break;
            default:
                MiniGameView.setCapsuleDark(this.view, this.flag);
                break;
        }
    }
}
