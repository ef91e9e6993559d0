/*
 * Dispatches a no-argument invoke to one map view action chosen by mode, so one class serves
 * several callbacks on the same MiniMapView.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function0;

/** Runs one of several map view actions selected by {@code mode}. */
public final class MapValueSupplier implements Function0 {
    public final int mode;
    public final MiniMapView view;

    public MapValueSupplier(MiniMapView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: return MapBubbles.invalidateCustom(view);
            case 1: return MapBubbles.invalidateControls(view);
            case 2: return MapDraw.invalidateForLine(view);
            case 3: return MapDraw.invalidateForMarker(view);
            case 4: return MiniMapView.endFling(view);
            case 5: return MiniMapView.endScale(view);
            case 6: return MiniMapView.redrawTiles(view);
            // Modes 0 to 6 are matched explicitly; 7 and any other value, including negatives,
            // redraw the location.
            default: return MiniMapView.redrawLocation(view);
        }
    }
}
