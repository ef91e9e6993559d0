/*
 * Implements t1.l_2 by forwarding a MethodCall and a long timeNs to one of six EngineHost
 * dispatchers. Kinds 0 to 4 select dispatchTouch, dispatchKey, dispatchText, dispatchInput and
 * dispatchEvent, and any other kind selects dispatchConfig.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function1;

public final class LongCallback implements Function1 {
    public final int kind;
    public final MethodCall call;
    public LongCallback(MethodCall call, int kind) { this.kind = kind; this.call = call; }
    @Override
    public final Object invoke(Object bitmap) {
        // The argument is unboxed before dispatch, so it must be a non-null Long for every kind.
        int kind = this.kind; long timeNs = (Long) bitmap;
        switch (kind) {
            case 0: return EngineHost.dispatchTouch(call, timeNs);
            case 1: return EngineHost.dispatchKey(call, timeNs);
            case 2: return EngineHost.dispatchText(call, timeNs);
            case 3: return EngineHost.dispatchInput(call, timeNs);
            case 4: return EngineHost.dispatchEvent(call, timeNs);
            default: return EngineHost.dispatchConfig(call, timeNs);
        }
    }
}
