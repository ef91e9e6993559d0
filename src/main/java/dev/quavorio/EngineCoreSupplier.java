/*
 * Function0 over an EngineCore whose result is that of teardownCallbacks for kind 0,
 * detachSurfaceResult for kind 1, or postVideoFrame for any other kind.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function0;

public final class EngineCoreSupplier implements Function0 {
    public final EngineCore core;

    /**
     * Any value above 2 behaves like 2.
     */
    public final int kind;

    public EngineCoreSupplier(EngineCore core, int kind) {
        this.kind = kind;
        this.core = core;
    }

    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return EngineCore.teardownCallbacks(this.core);
            case 1:
                return EngineCore.detachSurfaceResult(this.core);
            default:
                return EngineCore.postVideoFrame(this.core);
        }
    }
}
