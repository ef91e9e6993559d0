/*
 * Holds no state besides kind, so invoke is a plain function of its value. It applies one of
 * eleven static mappings, ranging from packet classification and unit conversion to building media
 * result objects and engine calls on a Long. Because nothing else is captured, a single instance
 * per kind can serve every value.
 */
package dev.quavorio;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class MappingDispatchCallback implements Function1 {
    public final int kind;

    public MappingDispatchCallback(int kind) {
        this.kind = kind;
    }

    public final Object invoke(Object value) {
        switch(this.kind) {
            case 0:
                return RtmpPublisher.isVideoPacket((RtmpPublisher.Packet)value);
            case 1:
                return GameCapsule.labelOf((MiniCapsuleButton)value);
            case 2:
                return GameSensors.toDegrees((Float)value);
            case 3:
                // The value is still cast to Integer here, so a value of another type throws even
                // though the name suggests it is ignored.
                return MiniGameContainer.ignoreInt((Integer)value);
            case 4:
                return MiniMediaApis.buildTempFilePathsResult((List)value);
            case 5:
                return MiniMediaApis.buildMediaResult((List)value);
            case 6:
                return MiniMediaApis.buildSingleVideoResult((List)value);
            case 7:
                return MiniProgramView.engineBack((Long)value);
            case 8:
                return MiniProgramView.isDebugEnabled((Long)value);
            case 9:
                return SameLayerViews.onDrawDone((Long)value);
            // Every kind from 10 up maps to onFrameDone.
            default:
                return SameLayerViews.onFrameDone((Long)value);
        }
    }
}
