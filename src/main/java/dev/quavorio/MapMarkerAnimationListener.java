/*
 * On every ValueAnimator frame, forwards the captured scale, point list, bounds, marker and view,
 * plus the animator itself, to MapContextCalls.onSlideFrame.
 */
package dev.quavorio;

import android.animation.ValueAnimator;

import java.util.List;

public final class MapMarkerAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final double scale;
    /**
     * Held as Object and cast back to List on each frame, so it must be a List by the time the
     * animator runs.
     */
    public final Object points;
    public final List bounds;
    public final MapMarker marker;
    public final MiniMapView view;

    public MapMarkerAnimationListener(double scale, List points, List bounds, MapMarker marker, MiniMapView view) {
        this.scale = scale;
        this.points = points;
        this.bounds = bounds;
        this.marker = marker;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        MapContextCalls.onSlideFrame(scale, (List) points, bounds, marker, view, animation);
    }
}
