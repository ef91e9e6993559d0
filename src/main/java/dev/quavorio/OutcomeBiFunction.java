/*
 * Receives a media activity outcome and a second Function0 argument, and passes them with the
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
     * Declared as kotlin.Function but cast to Function2 in mode 0 and to Function1 in the others,
     * so the stored object must implement the type its mode casts to.
     */
    public final kotlin.Function callback;

    /**
     * Mode comes last. In mode 0, first and second are a Context and a function name; otherwise
     * they are the media APIs with either a reply or a Function0 task.
     */
    public OutcomeBiFunction(Object first, Object second, kotlin.Function callback, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object result, Object cacheWriter) {
        switch (mode) {
            case 0: {
                Context context = (Context) this.first;
                final String fn = (String) second;
                final Function2 reply = (Function2) callback;
                final MiniMediaActivity.Outcome outcome = (MiniMediaActivity.Outcome) result;
                final Function0 writeToCache = (Function0) cacheWriter;

                return CameraPermissions.finishRequest(context, fn, reply, outcome, writeToCache);
            }
            case 1: {
                MiniMediaApis apis = (MiniMediaApis) this.first;
                final Function1 reply = (Function1) second;
                final Function1 original = (Function1) callback;
                final MiniMediaActivity.Outcome outcome = (MiniMediaActivity.Outcome) result;
                final Function0 writeToCache = (Function0) cacheWriter;

                return MiniMediaApis.onLaunchOutcome(apis, reply, original, outcome, writeToCache);
            }
            // Mode 2 and any other value handle the album save outcome, with second being a
            // Function0 task.
            default: {
                MiniMediaApis apis = (MiniMediaApis) this.first;
                final Function0 task = (Function0) second;
                final Function1 originalReply = (Function1) callback;
                final MiniMediaActivity.Outcome outcome = (MiniMediaActivity.Outcome) result;
                final Function0 writeToCache = (Function0) cacheWriter;

                return MiniMediaApis.onSaveToAlbumOutcome(apis, task, originalReply, outcome, writeToCache);
            }
        }
    }
}
