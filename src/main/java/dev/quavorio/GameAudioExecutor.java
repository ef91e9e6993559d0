/*
 * Makes a GameAudioSession usable as an Executor by passing each task to its postToHandler.
 */
package dev.quavorio;

import java.util.concurrent.Executor;

public final class GameAudioExecutor implements Executor {
    public final GameAudioSession session;

    public GameAudioExecutor(GameAudioSession gameAudioSession) {
        this.session = gameAudioSession;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        GameAudioSession.postToHandler(this.session, runnable);
    }
}
