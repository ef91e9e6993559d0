/*
 * Defers a three-argument call behind a no-argument Function0 and returns the callee's result. The
 * call stops a camera recording on a thread, stops a live pusher encoder on a thread, or saves a
 * file to the album as JSON. The fields are cast in the order first, second, third to match each
 * callee's parameter list for the chosen kind. A mismatch throws ClassCastException at invoke.
 */
package dev.quavorio;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class TripleArgSupplier implements Function0 {
    public final Object first;

    public final Object second;

    public final int kind;

    public final Object third;

    public TripleArgSupplier(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return MiniCameraView.startStopThread((MiniCameraView.Recording)this.first, (MiniCameraView)this.second, (Function1)this.third);
            case 1:
                return MiniLivePusherView.stopEncoderOnThread((AvEncoder)this.first, (MiniLivePusherView)this.second, (MiniHostReply)this.third);
            // Any kind other than 0 or 1 takes this branch. Here the MiniMediaApis is first, the
            // parent File second and the source path third.
            default:
                MiniMediaApis apis = (MiniMediaApis)this.first;
                File parent = (File)this.second;
                String src = (String)this.third;
                return MiniMediaApis.saveToAlbumJson(apis, parent, src);
        }
    }
}
