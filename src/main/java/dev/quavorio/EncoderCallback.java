/*
 * Adapts keyframe requests on an AvEncoder to a one-argument callback: kind 0 is for a call, kind
 * 1 for a switch, and any other kind for a resume. Each unboxes its argument as a Boolean, so a
 * null argument throws.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class EncoderCallback implements Function1 {
    public final int kind;
    public final AvEncoder encoder;

    public EncoderCallback(AvEncoder encoder, int kind) {
        this.kind = kind;
        this.encoder = encoder;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                return MiniLivePusherView.requestKeyFrameOnCall(this.encoder, ((Boolean) value).booleanValue());
            case 1:
                return MiniLivePusherView.requestKeyFrameOnSwitch(this.encoder, ((Boolean) value).booleanValue());
            default:
                return MiniLivePusherView.requestKeyFrameOnResume(this.encoder, ((Boolean) value).booleanValue());
        }
    }
}
