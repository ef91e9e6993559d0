/*
 * Defers a two-argument static action behind a no-argument invoke. The first and second fields are
 * stored as Object and cast back to the types the chosen mode needs, so a mode and argument pair
 * that disagree throws ClassCastException on invoke.
 */
package dev.quavorio;

import android.app.Activity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runs one of several two-argument actions selected by {@code mode}. */
public final class ActionTask implements Function0 {
    public final int mode;
    public final Object first;
    public final Object second;

    public ActionTask(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            // Mode 0 reloads a request on a container. Modes 1 and 2 show a dialog from an
            // Activity, using about-info and identity respectively.
            case 0: {
                MiniAppContainer target = (MiniAppContainer) this.first;
                final MiniAppRequest req = (MiniAppRequest) this.second;
                return MiniAppContainer.reloadRequest(target, req);
            }
            case 1: {
                Activity host = (Activity) this.first;
                final MiniProgramAbout info = (MiniProgramAbout) this.second;
                return MiniCapsuleMenu.Companion.showAboutDialog(host, info);
            }
            case 2: {
                Activity host = (Activity) this.first;
                final MiniAppIdentity id = (MiniAppIdentity) this.second;
                return MiniGameContainer.showInfoDialog(host, id);
            }
            // Mode 3 hides the given cover through hideCoverIfCurrent, and mode 4 finishes a map
            // move, passing the Function0 reply.
            case 3: {
                MiniGameContainer target = (MiniGameContainer) this.first;
                final MiniLoadingCover cover = (MiniLoadingCover) this.second;
                return MiniGameContainer.hideCoverIfCurrent(target, cover);
            }
            case 4: {
                MiniMapView target = (MiniMapView) this.first;
                final Function0 reply = (Function0) this.second;
                return MiniMapView.finishMoveTo(target, reply);
            }
            // Mode 5 and any other value swap roles: first holds the Function1 reply and second holds
            // the media outcome.
            default: {
                Function1 reply = (Function1) this.first;
                final MiniMediaActivity.Outcome outcome = (MiniMediaActivity.Outcome) this.second;
                return MiniMediaApis.invokeWithOutcomeData(reply, outcome);
            }
        }
    }
}
