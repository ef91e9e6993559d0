/*
 * Routes one string to a MiniWebGameView handler chosen by mode: mode 0 posts JSON data natively,
 * and any other mode takes an event by name.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class WebGameFunction implements Function1 {
    public final int mode;
    public final MiniWebGameView view;

    public WebGameFunction(MiniWebGameView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (mode) {
            case 0: {
                final String dataJson = (String) p1;
                // A non-String argument throws ClassCastException before it reaches the view.
                return MiniWebGameView.postNative(view, dataJson);
            }
            default: {
                final String name = (String) p1;
                return MiniWebGameView.takeEvent(view, name);
            }
        }
    }
}
