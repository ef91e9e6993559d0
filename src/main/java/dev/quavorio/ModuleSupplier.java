/*
 * Returns the result of one of fourteen static calls chosen by mode, and captures nothing but the
 * mode.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function0;

/** Returns the value of one of several static suppliers selected by {@code mode}. */
public final class ModuleSupplier implements Function0 {
    public final int mode;

    public ModuleSupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: return Adpf.hintHandler();
            case 1: return CameraPipe.noOpUnit();
            case 2: return EngineCore.unitResult();
            case 3: return EngineCore.returnUnit();
            case 4: return MiniMapView.emptyFitCallback();
            case 5: return MiniMapView.emptyCallback();
            case 6: return MiniMapView.emptyAnimateCallback();
            case 7: return MiniMapView.currentTileSource();
            case 8: return MiniMediaActivity.ignoreDestroy();
            case 9: return MiniMediaActivity.Companion.ignoreLaunch();
            // Modes 10 to 12 and the default create the map, camera, live-pusher and VoIP room
            // views through MiniProgramView.
            case 10: return MiniProgramView.createMapView();
            case 11: return MiniProgramView.createCameraView();
            case 12: return MiniProgramView.createLivePusherView();
            // The default covers 13 and any value outside 0 to 12.
            default: return MiniProgramView.createVoipRoomView();
        }
    }
}
