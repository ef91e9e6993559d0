/*
 * Click listener that runs a captured action through a dialog or loading cover. Kind 0 dismisses a
 * Dialog and invokes a Function0, kind 1 dismisses and runs a MiniMenuItem, and other kinds go to
 * MiniLoadingCover.onRetryClick.
 */
package dev.quavorio;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DialogClickListener implements View.OnClickListener {
    public final Object action;

    public final int kind;

    /**
     * Typed as KeyEvent.Callback, which Dialog implements; onClick casts it to Dialog or
     * MiniLoadingCover depending on kind.
     */
    public final KeyEvent.Callback target;

    public DialogClickListener(KeyEvent.Callback target, Object action, int kind) {
        this.kind = kind;
        this.target = target;
        // Holds a Function0 for kinds 0 and 2 and a MiniMenuItem for kind 1.
        this.action = action;
    }

    public final void onClick(View v) {
        switch(this.kind) {
            case 0:
                MiniCapsuleMenu.dismissAndInvoke((Dialog)this.target, (Function0)this.action, v);
                break;
            case 1:
                MiniCapsuleMenu.Companion.dismissAndRunItem((Dialog)this.target, (MiniMenuItem)this.action, v);
                break;
            default:
                MiniLoadingCover.onRetryClick((MiniLoadingCover)this.target, (Function0)this.action, v);
        }

    }
}
