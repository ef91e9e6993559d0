/*
 * Completes a two-argument callback by adding a captured owner and one extra object, then
 * forwarding all four to a static handler chosen by kind. Kind 0 passes a File and a String to the
 * camera view with a LatchRunnable. Kind 1 forwards a String and a JSONObject through the game
 * container. Kinds 2 and up deliver a Boolean result with a message to the live pusher.
 */
package dev.quavorio;

import java.io.File;

import org.json.JSONObject;

import kotlin.jvm.functions.Function2;

public final class PairDispatchFunction implements Function2 {
    public final Object target;

    public final int kind;

    public final Object extra;

    public PairDispatchFunction(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    public final Object invoke(Object first, Object second) {
        switch(this.kind) {
            case 0:
                return MiniCameraView.postToMain((MiniCameraView)this.target, (LatchRunnable)this.extra, (File)first, (String)second);
            case 1:
                return MiniGameContainer.forwardEvent((MiniGameContainer)this.target, (MiniGameHosting)this.extra, (String)first, (JSONObject)second);
            case 2:
                return MiniLivePusherView.startMicPermissionResult((MiniLivePusherView)this.target, (ReplyAdapter)this.extra, (Boolean)first, (String)second);
            // Any kind above 2 uses startPreviewResult, whose extra must be a MiniHostReply rather
            // than the ReplyAdapter that kind 2 expects.
            default:
                return MiniLivePusherView.startPreviewResult((MiniLivePusherView)this.target, (MiniHostReply)this.extra, (Boolean)first, (String)second);
        }
    }
}
