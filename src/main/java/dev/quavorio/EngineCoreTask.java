/*
 * Runnable holding one Function1 value and a kind that selects where it goes:
 * EngineCore.reportSuspendFalse for 0, EngineCoreExtrasKt.invokeWithNull for 1,
 * MiniCameraView.stopCallback for 2, and otherwise MiniCameraView.finishCallback.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class EngineCoreTask implements Runnable {
    public final int kind;
    public final Function1 action;
    public EngineCoreTask(Function1 action, int kind) { this.kind = kind; this.action = action; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: EngineCore.reportSuspendFalse(action); return;
            case 1: EngineCoreExtrasKt.invokeWithNull(action); return;
            case 2: MiniCameraView.stopCallback(action); return;
            default: MiniCameraView.finishCallback(action); return;
        }
    }
}
