/*
 * Supplies threads for an executor by delegating each Runnable to MapTiles.newDaemonThread.
 */
package dev.quavorio;

import java.util.concurrent.ThreadFactory;

public final class MapTileThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return MapTiles.newDaemonThread(runnable);
    }
}
