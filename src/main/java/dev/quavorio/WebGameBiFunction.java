/*
 * Routes a pair of strings to one MiniWebGameView handler chosen by mode: event dispatch, event
 * post or native call.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function2;

/** Passes two strings to the web game view handler selected by {@code mode}. */
public final class WebGameBiFunction implements Function2 {
    public final int mode;
    public final MiniWebGameView view;

    public WebGameBiFunction(MiniWebGameView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0: {
                final String name = (String) p1;
                final String payload = (String) p2;
                return MiniWebGameView.dispatchEvent(view, name, payload);
            }
            case 1: {
                final String name = (String) p1;
                final String payload = (String) p2;
                return MiniWebGameView.postEvent(view, name, payload);
            }
            default: {
                // For mode 2 and any other value, the pair is read as a method name and its
                // parameters rather than as an event name and payload.
                final String method = (String) p1;
                final String params = (String) p2;
                return MiniWebGameView.callNative(view, method, params);
            }
        }
    }
}
