/*
 * Adapts four different static handlers to a single one-argument callback, choosing by kind and
 * keeping two captured objects. The argument passed to invoke always goes last: a string for kinds
 * 0 and 1, a Kotlin Result for the media handlers.
 */
package dev.quavorio;

import java.io.File;

import kotlin.Result;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ApiInvoker implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public ApiInvoker(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        // The casts are checked only here, so building an invoker whose objects do not fit its
        // kind fails with ClassCastException when it is invoked.
        switch (this.kind) {
            case 0:
                return EngineSession.reportOpenResult((EngineSession) this.first, (String) this.second, (String) value);
            case 1:
                return MapAttrs.isChanged((JSONObject) this.first, (JSONObject) this.second, (String) value);
            case 2:
                return MiniMediaApis.onLaunchResult((Function0) this.first, (Function1) this.second, (Result) value);
            default:
                return MiniMediaApis.onPickMediaResult((File) this.first, (Function1) this.second, (Result) value);
        }
    }
}
