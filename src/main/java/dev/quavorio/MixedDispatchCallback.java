/*
 * Pairs a captured target with the callback's value and passes both to one of six static handlers
 * chosen by kind. The target's runtime type depends on kind: a Bitmap for 0, an EngineCore for 1,
 * a MapMarker for 2 and a Set for 3. A kind paired with the wrong target therefore fails with
 * ClassCastException only when invoked.
 */
package dev.quavorio;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Set;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class MixedDispatchCallback implements Function1 {
    public final Object target;

    public final int kind;

    public MixedDispatchCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final Object invoke(Object value) {
        switch(this.kind) {
            case 0:
                return CameraPipe.fillBitmapFromBuffer((Bitmap)this.target, (ByteBuffer)value);
            case 1:
                return EngineCore.applyOrientation((EngineCore)this.target, (Integer)value);
            case 2:
                return MapContextCalls.isSameMarker((MapMarker)this.target, (MapMarker)value);
            case 3:
                return MapContextCalls.containsMarkerId((Set)this.target, (MapMarker)value);
            case 4:
                return MiniCameraView.dispatchRecordTimeout((MiniCameraView)this.target, (JSONObject)value);
            // Every kind from 5 up reaches applySafeArea, where target must be a JSONObject and
            // value a Long.
            default:
                return MiniProgramView.applySafeArea((JSONObject)this.target, (Long)value);
        }
    }
}
