/*
 * Implements Function1 for a stored Double and MethodCall. invoke reads its argument as the long
 * native handle and returns EngineHost.pointerMoveAt for kind 0, or pointerUpAt otherwise.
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
    public final Object invoke(Object argument) {
        // The unboxing runs before the switch, so a null or non-Long argument throws for every
        // kind.
        long handle = (Long) argument;
        switch (kind) {
            case 0: return EngineHost.pointerMoveAt(value, call, handle);
            default: return EngineHost.pointerUpAt(value, call, handle);
        }
    }
}
