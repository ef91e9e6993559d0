/*
 * Adapts two-argument callbacks to handlers that also need a captured target. For kinds 0 to 2,
 * the pair is a Boolean outcome and a String message from a permission or recording step. That
 * pair goes to the camera view, an Mp4Sink or the live pusher. For any other kind, the pair is a
 * MiniHostCall and its MiniHostReply, routed to MiniProgramView.handleContextCall.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function2;

public final class BiArgDispatchFunction implements Function2 {
    public final int kind;

    public final Object target;

    public BiArgDispatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final Object invoke(Object first, Object second) {
        switch(this.kind) {
            case 0:
                MiniCameraView view = (MiniCameraView)this.target;
                Boolean granted = (Boolean)first;
                String pendingError = (String)second;
                return MiniCameraView.onAuthResult(view, granted, pendingError);
            case 1:
                Mp4Sink sink = (Mp4Sink)this.target;
                Boolean ok = (Boolean)first;
                String error = (String)second;
                return MiniCameraView.onRecordAudioError(sink, ok, error);
            case 2:
                MiniLivePusherView pusher = (MiniLivePusherView)this.target;
                Boolean permOk = (Boolean)first;
                String permMsg = (String)second;
                return MiniLivePusherView.onStartEncoderError(pusher, permOk, permMsg);
            // Only this branch expects non-Boolean arguments. Passing a Boolean and a String here,
            // or a call and reply to kinds 0 to 2, throws ClassCastException.
            default:
                MiniProgramView programView = (MiniProgramView)this.target;
                MiniHostCall call = (MiniHostCall)first;
                MiniHostReply reply = (MiniHostReply)second;
                return MiniProgramView.handleContextCall(programView, call, reply);
        }
    }
}
