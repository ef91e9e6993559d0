/*
 * Runnable that runs one EngineCore step chosen by kind: 0 notifies of a new surface, 1 requests a
 * frame, and any other value runs revealHook.
 */
package dev.quavorio;

public final class EngineCoreActionRunnable implements Runnable {
    public final EngineCore core;

    public final int kind;

    public EngineCoreActionRunnable(EngineCore core, int kind) {
        this.kind = kind;
        this.core = core;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                EngineCore.notifyNewSurface(this.core);
                break;
            case 1:
                EngineCore.requestFrameOnEngine(this.core);
                break;
            default:
                EngineCore.revealHook(this.core);
        }

    }
}
