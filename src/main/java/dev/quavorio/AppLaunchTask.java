/*
 * Wraps one of two container operations so it can run later as a no-argument call. The constructor
 * used fixes mode, and invoke casts the Object fields back to that mode's types.
 */
package dev.quavorio;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

/** Either checks a navigation (mode 0) or closes a game (mode 1) on the container. */
public final class AppLaunchTask implements Function0 {
    public final int mode;
    public final Object target;
    public final Object argument;
    public final Object callback;
    public final Object host;
    public final MiniAppContainer container;

    /**
     * For mode 0, target is the loader, argument is the app id, callback is the reply and host is
     * the call.
     */
    public AppLaunchTask(MiniAppLoader target, MiniAppContainer container, String argument, MiniHostReply callback, MiniHostCall host) {
        this.mode = 0;
        this.target = target;
        this.container = container;
        this.argument = argument;
        this.callback = callback;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                MiniAppLoader target = (MiniAppLoader) this.target;
                final String appId = (String) argument;
                final MiniHostReply reply = (MiniHostReply) callback;
                final MiniHostCall call = (MiniHostCall) host;
                return MiniAppContainer.checkNavigate(target, container, appId, reply, call);
            }
            // Only the second constructor reaches this branch. Here target is a game container,
            // argument is the back-step count, callback is a Function0 and host is the current
            // activity.
            default: {
                MiniGameContainer target = (MiniGameContainer) this.target;
                final Integer backStep = (Integer) argument;
                final Function0 reply = (Function0) callback;
                final Activity current = (Activity) host;
                // The container goes first here but second in checkNavigate.
                return MiniAppContainer.closeGame(container, target, backStep, reply, current);
            }
        }
    }

    public AppLaunchTask(MiniAppContainer container, MiniGameContainer target, Integer argument, Function0 callback, Activity host) {
        this.mode = 1;
        this.container = container;
        this.target = target;
        this.argument = argument;
        this.callback = callback;
        this.host = host;
    }
}
