/*
 * Routes a single value to one MiniProgramView handler chosen by mode. Each branch casts the
 * argument to the type its handler takes.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

/** Applies a value to the program view through the handler selected by {@code mode}. */
public final class ProgramValueFunction implements Function1 {
    public final int mode;
    public final MiniProgramView view;

    public ProgramValueFunction(MiniProgramView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (mode) {
            case 0: {
                // Unboxing means a null argument throws NullPointerException here and in the Float
                // branches.
                int state = (Integer) p1;
                return MiniProgramView.dispatchLifecycle(view, state);
            }
            case 1: {
                // Modes 1 and 2 both take a Float, so a wrong mode sends the height to the other
                // handler without any cast failure.
                float height = (Float) p1;
                return MiniProgramView.notifyKeyboardHeight(view, height);
            }
            case 2: {
                float heightPx = (Float) p1;
                return MiniProgramView.applyKeyboardShift(view, heightPx);
            }
            case 3: {
                Function1 task = (Function1) p1;
                return MiniProgramView.runSameLayerTask(view, task);
            }
            default: {
                Function1 task = (Function1) p1;
                return MiniProgramView.runWebViewsTask(view, task);
            }
        }
    }
}
