/*
 * Hands a ByteBuffer from the callback to a frame consumer together with two captured ints. For
 * kind 0, a VideoHost.Player receives them as the frame width and height. Otherwise, a CameraPipe
 * receives them as preview width and height.
 */
package dev.quavorio;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

public final class BufferDispatchCallback implements Function1 {
    public final Object target;

    public final int kind;

    /**
     * The width: of the player's frame for kind 0, or of the camera pipe's preview.
     */
    public final int first;

    public final int second;

    public BufferDispatchCallback(Object target, int first, int second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    public final Object invoke(Object value) {
        // The buffer is passed on as received, with no copy or rewind in this class.
        switch(this.kind) {
            case 0:
                VideoHost.Player player = (VideoHost.Player)this.target;
                return VideoHost.Player.deliverFrame(player, this.first, this.second, (ByteBuffer)value);
            default:
                CameraPipe pipe = (CameraPipe)this.target;
                int width = this.first;
                int height = this.second;
                ByteBuffer buf = (ByteBuffer)value;
                return CameraPipe.dispatchPreview(pipe, width, height, buf);
        }
    }
}
