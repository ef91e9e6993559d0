/*
 * Runnable that pairs a Function0 value with a CountDownLatch and hands both to one static chosen by
 * kind. Kind 0 goes to EngineCore.runAndCount, 1 to MiniGameView.runEngineSync, and anything else
 * to WebGamePlusRenderer.syncTask.
 */
package dev.quavorio;

import java.util.concurrent.CountDownLatch;

public final class LatchTask implements Runnable {
    public final int kind;
    public final kotlin.jvm.functions.Function0 callback;
    public final CountDownLatch latch;
    public LatchTask(kotlin.jvm.functions.Function0 callback, CountDownLatch latch, int kind) { this.kind = kind; this.callback = callback; this.latch = latch; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: EngineCore.runAndCount(callback, latch); return;
            case 1: MiniGameView.runEngineSync(callback, latch); return;
            default: WebGamePlusRenderer.syncTask(callback, latch); return;
        }
    }
}
