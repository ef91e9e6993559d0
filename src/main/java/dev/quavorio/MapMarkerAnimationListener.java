/*
 * On every ValueAnimator frame, forwards the captured path length, segment lengths, path, marker
 * and view, plus the animator itself, to MapContextCalls.onSlideFrame.
 */
package dev.quavorio;

import android.animation.ValueAnimator;

import java.util.List;

public final class MapMarkerAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final double totalLen;
    public final List segLen;
    public final List path;
    public final MapMarker marker;
    public final MiniMapView view;

    public MapMarkerAnimationListener(double totalLen, List segLen, List path, MapMarker marker, MiniMapView view) {
        this.totalLen = totalLen;
        this.segLen = segLen;
        this.path = path;
        this.marker = marker;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        MapContextCalls.onSlideFrame(totalLen, segLen, path, marker, view, animation);
    }
}
