/*
 * Implements Function1 by pairing an int id with an object whose type depends on kind: a MethodCall
 * for kinds 0 and 1, and a HostSheets otherwise. invoke passes the id, together with a long or a
 * String argument, to EngineHost.pointer, EngineHost.pointer2 or
 * HostSheets.notifyCapsuleMenuPick.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function1;

public final class IdCallback implements Function1 {
    public final int kind;
    public final int id;
    public final Object call;
    public IdCallback(int id, MethodCall call, int kind) { this.kind = kind; this.id = id; this.call = call; }
    /**
     * The HostSheets constructor fixes kind to 2 and keeps the sheets object in the call field,
     * which the default branch casts back to HostSheets.
     */
    public IdCallback(HostSheets sheets, int id) { this.kind = 2; this.call = sheets; this.id = id; }
    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0: return EngineHost.pointer(id, (MethodCall) call, (Long) value);
            case 1: return EngineHost.pointer2(id, (MethodCall) call, (Long) value);
            default: return HostSheets.notifyCapsuleMenuPick((HostSheets) call, id, (String) value);
        }
    }
}
