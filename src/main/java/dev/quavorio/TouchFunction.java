/*
 * Holds a position and a time. On invocation it releases, at that position, the pointer whose id
 * is passed in, through MiniTouch.releasePointerAt.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class TouchFunction implements Function1 {
    public final float offsetX;
    public final float offsetY;
    public final double timestamp;

    /**
     * The timestamp comes first here but last in the release call.
     */
    public TouchFunction(double timestamp, float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.timestamp = timestamp;
    }

    @Override
    public final Object invoke(Object p1) {
        final long pointerId = (Long) p1;
        return MiniTouch.releasePointerAt(offsetX, offsetY, timestamp, pointerId);
    }
}
