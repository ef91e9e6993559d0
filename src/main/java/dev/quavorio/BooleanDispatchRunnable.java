/*
 * Runnable that applies a captured boolean to one of four targets chosen by kind: the CameraPipe
 * torch, a Function1 callback via EngineCore.invokeBoolean, EngineCore orientation handling, or the
 * WebGamePlusRenderer background-task state.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class BooleanDispatchRunnable implements Runnable {
    public final Object target;

    public final int kind;

    /**
     * Fixed at construction, so posting the same instance again reapplies the same value.
     */
    public final boolean flag;

    public BooleanDispatchRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                CameraPipe.setTorch((CameraPipe)this.target, this.flag);
                break;
            case 1:
                EngineCore.invokeBoolean((Function1)this.target, this.flag);
                break;
            case 2:
                EngineCore.enableOrientation((EngineCore)this.target, this.flag);
                break;
            default:
                WebGamePlusRenderer.setBackgroundTask((WebGamePlusRenderer)this.target, this.flag);
        }

    }
}
