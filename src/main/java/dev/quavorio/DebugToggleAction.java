/*
 * Action that applies a captured debug flag for the given Activity. It goes through the capsule
 * menu for a MiniProgramView (kind 0) or through MiniGameContainer for a MiniGameHosting (any
 * other kind).
 */
package dev.quavorio;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

public final class DebugToggleAction implements Function0 {
    /**
     * Its type depends on kind; a mismatch throws ClassCastException at invoke.
     */
    public final Object target;

    public final int kind;

    public final boolean flag;

    public final Activity activity;

    public DebugToggleAction(Object target, boolean flag, Activity activity, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.activity = activity;
    }

    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return MiniCapsuleMenu.Companion.debugModeOf((MiniProgramView)this.target, this.flag, this.activity);
            default:
                return MiniGameContainer.toggleDebug((MiniGameHosting)this.target, this.flag, this.activity);
        }
    }
}
