/*
 * Adapts MiniGameView handlers to a two-argument callback whose arguments are both cast to String:
 * kind 0 posts a video event, kind 1 dispatches a native event, and any other kind posts a
 * keyboard event.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function2;

public final class MiniGameBinaryCall implements Function2 {
    public final int kind;
    public final MiniGameView view;

    public MiniGameBinaryCall(MiniGameView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object name, Object payload) {
        switch (kind) {
            case 0:
                return MiniGameView.postVideoEvent(view, (String) name, (String) payload);
            case 1:
                return MiniGameView.dispatchNativeEvent(view, (String) name, (String) payload);
            default:
                return MiniGameView.postKeyboardEvent(view, (String) name, (String) payload);
        }
    }
}
