/*
 * Emits a native view event built from three captured strings plus a Long supplied at call time.
 * Kind 0 routes it through MiniWebViews.Slot; any other kind routes it through SameLayerViews.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class ViewSlotLongCallback implements Function1 {
    public final int kind;

    public final String first;

    public final String second;

    public final String third;

    /**
     * first, second and third reach the emitter unchanged and in that order; only kind sits out of
     * sequence in the parameter list.
     */
    public ViewSlotLongCallback(String first, String second, int kind, String third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final Object invoke(Object value) {
        switch(this.kind) {
            case 0:
                return MiniWebViews.emitNativeViewEvent(this.first, this.second, this.third, (Long)value);
            default:
                return SameLayerViews.emitNativeEvent(this.first, this.second, this.third, (Long)value);
        }
    }
}
