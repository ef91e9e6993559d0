/*
 * Captures a boolean at construction and applies it to the handle passed at invocation. Modes 0
 * and 1 go to the debug-allowed and debug-mode setters of MiniProgramView; mode 2 and every other
 * value go to the matching pair in EngineHost.
 */
package dev.quavorio;

import dev.quavorio.flutter.EngineHost;

import kotlin.jvm.functions.Function1;

/** Applies {@code flag} to the handle it is invoked with, through the setter selected by {@code mode}. */
public final class LongValueFunction implements Function1 {
    public final int mode;
    public final boolean flag;

    public LongValueFunction(int mode, boolean flag) {
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0: {
                // The handle must be a Long; anything else throws ClassCastException before the
                // setter runs.
                final Long handle = (Long) value;
                return MiniProgramView.setDebugAllowedNative(handle, flag);
            }
            case 1: {
                final Long handle = (Long) value;
                return MiniProgramView.setDebugModeNative(handle, flag);
            }
            case 2: {
                final Long engine = (Long) value;
                return EngineHost.setDebugAllowedNative(engine, flag);
            }
            default: {
                final Long engine = (Long) value;
                return EngineHost.setDebugModeNative(engine, flag);
            }
        }
    }
}
