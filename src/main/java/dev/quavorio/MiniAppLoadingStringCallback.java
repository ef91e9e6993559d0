/*
 * Forwards a String progress value to MiniAppContainer.loadProgress, together with the container,
 * index and loading cover captured at construction.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class MiniAppLoadingStringCallback implements Function1 {
    public final MiniAppContainer container;

    public final MiniLoadingCover cover;

    public final int index;

    public MiniAppLoadingStringCallback(MiniAppContainer container, int index, MiniLoadingCover cover) {
        this.container = container;
        this.index = index;
        this.cover = cover;
    }

    @Override
    public final Object invoke(Object value) {
        MiniLoadingCover miniLoadingCover = cover;
        int n = index;
        // The value must be a String or null; any other type throws ClassCastException here.
        String showProgress = (String) value;
        return MiniAppContainer.loadProgress(n, container, miniLoadingCover, showProgress);
    }
}
