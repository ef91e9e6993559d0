/*
 * Combines a captured int with the callback's value. For kind 0 the value is a Size, compared
 * through CameraPipe's companion; otherwise it is a Long passed with the id to
 * EngineCore.deviceOrientation.
 */
package dev.quavorio;

import android.util.Size;

import kotlin.jvm.functions.Function1;

public final class SizeLongFunction implements Function1 {
    public final int kind;

    public final int id;

    public SizeLongFunction(int id, int kind) {
        this.kind = kind;
        this.id = id;
    }

    public final Object invoke(Object value) {
        switch(this.kind) {
            case 0:
                return CameraPipe.Companion.sideDistanceComparable(this.id, (Size)value);
            default:
                return EngineCore.deviceOrientation(this.id, (Long)value);
        }
    }
}
