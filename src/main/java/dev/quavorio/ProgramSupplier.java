/*
 * Maps a no-argument invoke to one MiniProgramView action chosen by mode, and returns whatever
 * that action returns.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function0;

/** Runs one of several program view actions selected by {@code mode}. */
public final class ProgramSupplier implements Function0 {
    public final int mode;
    public final MiniProgramView view;

    public ProgramSupplier(MiniProgramView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: return MiniProgramView.createWebViews(view);
            case 1: return MiniProgramView.createSurfaceHost(view);
            case 2: return MiniProgramView.sendEscape(view);
            case 3: return MiniProgramView.getKeyboardHeightPx(view);
            // Modes 0 to 3 are matched explicitly; 4 and every other value return the display
            // density.
            default: return MiniProgramView.getDisplayDensity(view);
        }
    }
}
