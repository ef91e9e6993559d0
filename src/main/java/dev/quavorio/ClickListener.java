/*
 * Sends view clicks to one of three handlers, with target cast by kind: kind 0 expects a
 * GameKeyboard for confirm, kind 1 a Dialog to dismiss, and any other kind a Function0 run on
 * close.
 */
package dev.quavorio;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                GameKeyboard.onConfirmClick((GameKeyboard) this.target, view);
                break;
            case 1:
                MiniCapsuleMenu.dismissDialog((Dialog) this.target, view);
                break;
            default:
                MiniLoadingCover.onCloseClick((Function0) this.target, view);
                break;
        }
    }
}
