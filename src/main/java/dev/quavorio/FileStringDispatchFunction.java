/*
 * Receives a File and a String named here as a suggested extension. It completes the captured
 * MiniHostReply as a camera photo result for kind 0 or as a live pusher snapshot for any other
 * kind.
 */
package dev.quavorio;

import java.io.File;

import kotlin.jvm.functions.Function2;

public final class FileStringDispatchFunction implements Function2 {
    public final int kind;

    public final MiniHostReply reply;

    public FileStringDispatchFunction(MiniHostReply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    public final Object invoke(Object fileArg, Object extArg) {
        // Both casts happen before the switch, so wrong argument types fail whatever the kind.
        File file = (File)fileArg;
        String suggestedExt = (String)extArg;
        switch(this.kind) {
            case 0:
                return MiniCameraView.replyTakePhoto(this.reply, file, suggestedExt);
            default:
                return MiniLivePusherView.snapshotResult(this.reply, file, suggestedExt);
        }
    }
}
