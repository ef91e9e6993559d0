/*
 * Adapts MiniGameView handlers to a one-argument callback: kind 0 unboxes a Boolean to set audio
 * interruption, and any other kind sends the argument as a menu action string.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class MiniGameCallback implements Function1 {
    public final int kind;
    public final MiniGameView view;

    public MiniGameCallback(MiniGameView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                return MiniGameView.setAudioInterruption(this.view, ((Boolean) value).booleanValue());
            default:
                return MiniGameView.sendMenuAction(this.view, (String) value);
        }
    }
}
