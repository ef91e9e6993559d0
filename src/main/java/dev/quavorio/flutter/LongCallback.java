/*
 * Implements Function1 by forwarding a MethodCall and the long native handle to one of six
 * EngineHost steps. Kinds 0 to 4 select wheel, dispatchKey, dispatchText, keyboardShift and
 * navigate, and any other kind selects safeArea.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function1;

public final class LongCallback implements Function1 {
    public final int kind;
    public final MethodCall call;
    public LongCallback(MethodCall call, int kind) { this.kind = kind; this.call = call; }
    @Override
    public final Object invoke(Object value) {
        // The argument is unboxed before dispatch, so it must be a non-null Long for every kind.
        long handle = (Long) value;
        switch (kind) {
            case 0: return EngineHost.wheel(call, handle);
            case 1: return EngineHost.dispatchKey(call, handle);
            case 2: return EngineHost.dispatchText(call, handle);
            case 3: return EngineHost.keyboardShift(call, handle);
            case 4: return EngineHost.navigate(call, handle);
            default: return EngineHost.safeArea(call, handle);
        }
    }
}
