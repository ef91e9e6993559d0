/*
 * Receives a media activity outcome and a second t1.a_2 argument, and passes them with the
 * captured values to one handler chosen by mode: a camera permission request, a launch, or an
 * album save.
 */
package dev.quavorio;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Handles a media activity outcome through the handler selected by {@code mode}. */
public final class OutcomeBiFunction implements Function2 {
    public final int mode;
    public final Object first;
    public final Object second;
    /**
     * Declared as f1.a_2 but cast to p_2 in mode 0 and to l_2 in the others, so the stored object
     * must implement the type its mode casts to.
     */
    public final kotlin.Function callback;

    /**
     * Mode comes last. In mode 0, first and second are a Context and a function name; otherwise
     * they are the media APIs with either a reply or a ContainerTask.
     */
    public OutcomeBiFunction(Object first, Object second, kotlin.Function callback, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0: {
                Context context = (Context) this.first;
                final String fn = (String) second;
                final Function2 reply = (Function2) callback;
                final MiniMediaActivity.Outcome o = (MiniMediaActivity.Outcome) p1;
                final kotlin.jvm.functions.Function0 writeToCache = (kotlin.jvm.functions.Function0) p2;

                return CameraPermissions.finishRequest(context, fn, reply, o, writeToCache);
            }
            case 1: {
                MiniMediaApis apis = (MiniMediaApis) this.first;
                final Function1 reply = (Function1) second;
                final Function1 original = (Function1) callback;
                final MiniMediaActivity.Outcome o = (MiniMediaActivity.Outcome) p1;
                final kotlin.jvm.functions.Function0 writeToCache = (kotlin.jvm.functions.Function0) p2;

                return MiniMediaApis.onLaunchOutcome(apis, reply, original, o, writeToCache);
            }
            // Mode 2 and any other value handle the album save outcome, with second being a
            // ContainerTask.
            default: {
                MiniMediaApis apis = (MiniMediaApis) this.first;
                final Function0 task = (Function0) second;
                final Function1 originalReply = (Function1) callback;
                final MiniMediaActivity.Outcome o = (MiniMediaActivity.Outcome) p1;
                final kotlin.jvm.functions.Function0 writeToCache = (kotlin.jvm.functions.Function0) p2;

                return MiniMediaApis.onSaveToAlbumOutcome(apis, task, originalReply, o, writeToCache);
            }
        }
    }
}
