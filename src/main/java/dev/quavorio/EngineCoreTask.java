/*
 * Runnable holding one t1.l_2 value and a kind that selects where it goes:
 * EngineCore.reportSuspendFalse for 0, EngineCoreExtrasKt.invokeWithNull for 1,
 * MiniCameraView.stopCallback for 2, and otherwise MiniCameraView.finishCallback.
 */
package dev.quavorio;

import t1.l_2;

public final class EngineCoreTask implements Runnable {
    public final int kind;
    public final l_2 action;
    public EngineCoreTask(l_2 action, int kind) { this.kind = kind; this.action = action; }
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
