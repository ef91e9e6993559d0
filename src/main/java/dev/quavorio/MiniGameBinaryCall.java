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

    public MiniGameBinaryCall(MiniGameView miniGameView, int i) {
        this.kind = i;
        this.view = miniGameView;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        MiniGameView miniGameView = this.view;
        String str = (String) obj;
        String str2 = (String) obj2;
        switch (i) {
            case 0:
                return MiniGameView.postVideoEvent(miniGameView, str, str2);
            case 1:
                return MiniGameView.dispatchNativeEvent(miniGameView, str, str2);
            default:
                return MiniGameView.postKeyboardEvent(miniGameView, str, str2);
        }
    }
}
