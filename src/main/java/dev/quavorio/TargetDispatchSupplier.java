/*
 * Turns a single captured target into a no-argument Function0 whose result is whatever the chosen
 * static task returns. kind selects among nine tasks covering video delivery, camera frames,
 * engine diagnostics, host call routing, menu actions and renderer surface teardown. The target
 * must have the type matching that kind.
 */
package dev.quavorio;

import java.util.Set;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class TargetDispatchSupplier implements Function0 {
    public final int kind;

    public final Object target;

    public TargetDispatchSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return VideoHost.Player.runDelivery((VideoHost.Player)this.target);
            case 1:
                return CameraPipe.onFrameAsync((CameraPipe)this.target);
            case 2:
                return EngineSession.applyDiagnostics((Set)this.target);
            case 3:
                return HostCallRouter.fromContext((Context)this.target);
            case 4:
                // Kinds 4 and 5 both take an ActionTask but run it through different owners: the
                // capsule menu for 4 and the game container for 5.
                return MiniCapsuleMenu.Companion.invokeHeaderAction((ActionTask)this.target);
            case 5:
                return MiniGameContainer.runMenuAction((ActionTask)this.target);
            case 6:
                return MiniLivePusherView.runStopCallback((TripleArgSupplier)this.target);
            case 7:
                return MiniMediaActivity.postDeliverToUi((MiniMediaActivity)this.target);
            // Every kind from 8 up reaches this branch and expects a WebGamePlusRenderer.
            default:
                return WebGamePlusRenderer.surfaceDestroyedTask((WebGamePlusRenderer)this.target);
        }
    }
}
