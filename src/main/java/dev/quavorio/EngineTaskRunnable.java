/*
 * Carries a guard flag, a follow-up Runnable and a remaining delay into one of two EngineCore
 * redraw steps. The first constructor fixes kind 0 and stores a String tag in target for
 * finishRedraw. The second fixes kind 1 and stores the EngineCore itself for redrawNeededTick. The
 * AtomicBoolean is held by reference, so every runnable built with the same instance sees the same
 * flag.
 */
package dev.quavorio;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EngineTaskRunnable implements Runnable {
    public final int kind;

    public final Object target;

    public final AtomicBoolean guard;

    public final Runnable task;

    /**
     * Passed through unchanged to the redraw step; this class does no scheduling with it.
     */
    public final long delay;

    public EngineTaskRunnable(AtomicBoolean guard, Runnable post, long redrawGuardRemaining, String tag) {
        this.kind = 0;
        this.guard = guard;
        this.task = post;
        this.delay = redrawGuardRemaining;
        // target is typed Object so one field can hold either the tag or the EngineCore, depending
        // on which constructor ran.
        this.target = tag;
    }

    public EngineTaskRunnable(EngineCore core, AtomicBoolean guard, Runnable task, long delay) {
        this.kind = 1;
        this.target = core;
        this.guard = guard;
        this.task = task;
        this.delay = delay;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                EngineCore.finishRedraw(guard, task, delay, (String)target);
                break;
            default:
                EngineCore.redrawNeededTick((EngineCore)target, guard, task, delay);
        }

    }
}
