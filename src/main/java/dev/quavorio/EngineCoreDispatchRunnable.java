/*
 * Runnable that pairs an EngineCore with a Function1 listener and passes both to runOnHandle
 * for kind 0, suspendWith for kind 1, or EngineCoreExtrasKt.postSnapshot for any other kind.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class EngineCoreDispatchRunnable implements Runnable {
    public final EngineCore core;

    public final int kind;

    /**
     * Captured at construction and passed unchanged to whichever step kind selects.
     */
    public final Function1 listener;

    public EngineCoreDispatchRunnable(EngineCore core, Function1 listener, int kind) {
        this.kind = kind;
        this.core = core;
        this.listener = listener;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                EngineCore.runOnHandle(this.core, this.listener);
                break;
            case 1:
                EngineCore.suspendWith(this.core, this.listener);
                break;
            default:
                EngineCoreExtrasKt.postSnapshot(this.core, this.listener);
        }

    }
}
