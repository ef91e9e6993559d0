/*
 * Sends a pointer event to MiniTouch, built from the captured pointer, offsets and time together
 * with the pointer id supplied at invocation.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

/** Dispatches a pointer event through the handler selected by {@code mode}. */
public final class TouchDispatchFunction implements Function1 {
    public final int mode;
    public final int pointer;
    public final float offsetX;
    public final float offsetY;
    public final float timestamp;

    /**
     * Mode comes last in the constructor, and the timestamp is a float here.
     */
    public TouchDispatchFunction(int pointer, float offsetX, float offsetY, float timestamp, int mode) {
        this.mode = mode;
        this.pointer = pointer;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.timestamp = timestamp;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (mode) {
            case 0: {
                final long pointerId = (Long) p1;
                return MiniTouch.dispatchPointer(pointer, offsetX, offsetY, timestamp, pointerId);
            }
            // Mode 1 and any other value use the secondary-pointer path.
            default: {
                final long pointerId = (Long) p1;
                return MiniTouch.dispatchSecondaryPointer(pointer, offsetX, offsetY, timestamp, pointerId);
            }
        }
    }
}
