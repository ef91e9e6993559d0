/*
 * Routes each Choreographer frame to one of four per-frame handlers, passing the frame time in
 * nanoseconds. Kinds 0 to 2 go to EngineCore, MiniGameView and MiniWebGameView; any kind above 2
 * goes to WebGamePlusRenderer.
 */
package dev.quavorio;

import android.view.Choreographer;

public final class FrameCallbackDispatcher implements Choreographer.FrameCallback {
    public final int kind;

    public final Object target;

    public FrameCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Choreographer invokes a posted frame callback once, so receiving later frames requires
     * posting this instance again.
     */
    public final void doFrame(long frameTimeNanos) {
        switch(this.kind) {
            case 0:
                EngineCore.onFrame((EngineCore)this.target, frameTimeNanos);
                break;
            case 1:
                MiniGameView.frameTick((MiniGameView)this.target, frameTimeNanos);
                break;
            case 2:
                MiniWebGameView.frameTick((MiniWebGameView)this.target, frameTimeNanos);
                break;
            default:
                WebGamePlusRenderer.onFrame((WebGamePlusRenderer)this.target, frameTimeNanos);
        }

    }
}
