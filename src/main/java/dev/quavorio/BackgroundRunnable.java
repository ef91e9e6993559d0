/*
 * Packs fourteen different deferred actions into one Runnable. Mode picks the action, and target
 * is cast to that action's type inside run, so a target of the wrong type throws
 * ClassCastException on whatever thread runs it.
 */
package dev.quavorio;

import java.net.Socket;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Runs one of several single-target tasks selected by {@code mode}. */
public final class BackgroundRunnable implements Runnable {
    public final int mode;
    public final Object target;

    /**
     * The pairing of mode and target is checked only by the casts, when run executes.
     */
    public BackgroundRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Unlike the other dispatchers here, run returns nothing, so each handler's result, if any, is
     * dropped.
     */
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Adpf.closeSession((Adpf) target);
                break;
            case 1:
                AvEncoder.runDrainVideo((AvEncoder) target);
                break;
            case 2:
                CameraPermissions.grantImmediately((Function2) target);
                break;
            case 3:
                EngineCore.runBlock((Function0) target);
                break;
            case 4:
                MiniAppContainer.exitAfterEvent((MiniAppContainer) target);
                break;
            case 5:
                MiniCameraView.finishRecordOnTimeout((MiniCameraView) target);
                break;
            case 6:
                // Mode 6 takes a deferred ActionTask as its target.
                MiniGameContainer.runStartAction((ActionTask) target);
                break;
            case 7:
                MiniLivePusherView.replySuccess((MiniHostReply) target);
                break;
            case 8:
                MiniLoadingCover.hideCover((MiniLoadingCover) target);
                break;
            case 9:
                MiniMapView.redrawAfterSettle((MiniMapView) target);
                break;
            case 10:
                MiniMediaActivity.closeActivity((MiniMediaActivity) target);
                break;
            case 11:
                RtmpPublisher.closeSocketLater((Socket) target);
                break;
            case 12:
                RtmpPublisher.runPublisher((RtmpPublisher) target);
                break;
            // Mode 13 and any value outside 0 to 12 draw the dirty same-layer views.
            default:
                SameLayerViews.drawDirtyOf((SameLayerViews) target);
                break;
        }
    }
}
