/*
 * Completes a MiniHostReply from a single result value. Kind 0 expects a JSONObject for the
 * camera's stop-record reply; kind 1 and any other kind expect a Double zoom level for the camera
 * or the live pusher respectively.
 */
package dev.quavorio;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class MiniHostReplyAdapter implements Function1 {
    public final MiniHostReply reply;

    public final int kind;

    public MiniHostReplyAdapter(MiniHostReply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    public final Object invoke(Object value) {
        switch(this.kind) {
            case 0:
                // The value type must match kind; for example, a Double passed to kind 0 throws
                // ClassCastException.
                return MiniCameraView.replyStopRecord(this.reply, (JSONObject)value);
            case 1:
                return MiniCameraView.replyZoom(this.reply, (Double)value);
            default:
                return MiniLivePusherView.replyZoom(this.reply, (Double)value);
        }
    }
}
