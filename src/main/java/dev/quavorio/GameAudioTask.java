/*
 * Posts an audio event to a GameAudioSession as a Runnable. The constructor chosen sets the kind:
 * (int, session) gives kind 0, which handles a focus change, and (session, int) gives kind 1,
 * which dispatches a mode.
 */
package dev.quavorio;

public final class GameAudioTask implements Runnable {
    public final int kind;
    public final GameAudioSession session;
    public final int value;

    public GameAudioTask(int value, GameAudioSession session) {
        this.kind = 0;
        this.value = value;
        this.session = session;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                GameAudioSession.handleFocusChange(this.value, this.session);
                break;
            default:
                GameAudioSession.dispatchMode(this.value, this.session);
                break;
        }
    }

    public GameAudioTask(GameAudioSession session, int value) {
        this.kind = 1;
        this.session = session;
        this.value = value;
    }

}
