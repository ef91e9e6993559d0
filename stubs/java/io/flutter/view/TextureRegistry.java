/*
 * Stand-in for Flutter's TextureRegistry: each SurfaceProducer is an Android SurfaceTexture with
 * its Surface, under an id that only grows.
 */
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public final class TextureRegistry {
    private long nextId = 1;

    public SurfaceProducer createSurfaceProducer() {
        return new SurfaceProducer(nextId++);
    }

    public static final class SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(0);
        private Surface surface;
        private Callback callback;
        private int width;
        private int height;
        private int scheduledFrames;

        SurfaceProducer(long id) {
            this.id = id;
        }

        public long id() { return id; }

        public int getWidth() { return width; }

        public int getHeight() { return height; }

        public void setCallback(Callback callback) { this.callback = callback; }

        /** No Flutter compositor here: a requested frame is only counted. */
        public void scheduleFrame() { scheduledFrames++; }

        public int scheduledFrames() { return scheduledFrames; }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            texture.setDefaultBufferSize(width, height);
        }

        public Surface getSurface() {
            if (surface == null) surface = new Surface(texture);
            return surface;
        }

        public void release() {
            if (callback != null) callback.onSurfaceCleanup();
            if (surface != null) surface.release();
            surface = null;
            texture.release();
        }

        public interface Callback {
            /**
             * Nothing in this stub ever calls onSurfaceAvailable, while Flutter calls it when a
             * surface is available again after onSurfaceCleanup.
             */
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
