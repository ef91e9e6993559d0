/*
 * Adapts MiniGameView work to a no-argument callback: kind 0 creates the keyboard, kind 1 creates
 * the video, and any other kind detaches the surface.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function0;

public final class MiniGameSupplier implements Function0 {
    public final int kind;
    public final MiniGameView view;

    public MiniGameSupplier(MiniGameView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MiniGameView.createKeyboard(this.view);
            case 1:
                return MiniGameView.createVideo(this.view);
            default:
                return MiniGameView.detachSurface(this.view);
        }
    }
}
