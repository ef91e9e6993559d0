/*
 * Implements t1.l_2 for a stored Double and MethodCall. invoke reads its argument as a long timeNs
 * and returns EngineHost.applyScale for kind 0, or applyResize otherwise.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function1;

public final class CallWithDouble implements Function1 {
    public final int kind;
    public final Double value;
    public final MethodCall call;
    public CallWithDouble(Double value, MethodCall call, int kind) { this.kind = kind; this.value = value; this.call = call; }
    @Override
    public final Object invoke(Object bitmap) {
        // The unboxing runs before the switch, so a null or non-Long argument throws for every
        // kind.
        int kind = this.kind; long timeNs = (Long) bitmap;
        switch (kind) {
            case 0: return EngineHost.applyScale(value, call, timeNs);
            default: return EngineHost.applyResize(value, call, timeNs);
        }
    }
}
