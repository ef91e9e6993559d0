/*
 * Keeps one process-wide VideoSource behind the INSTANCE singleton, stored with setVideo and read
 * back with getVideo.
 */
package dev.quavorio;

import java.nio.ByteBuffer;

/**
 * Holds the video source that feeds decoded frames into a {@link Sink}.
 */
public final class MiniVoip {
    public static final MiniVoip INSTANCE = new MiniVoip();

    private MiniVoip() {}

    /** Supplies video frames to a Sink. */
    public interface VideoSource {
        /**
         * @param roomId the room to stream from
         * @param width  target width in pixels
         * @param height target height in pixels
         * @param sink   receives the frames
         * @return handle that is closed to detach the stream
         */
        AutoCloseable attach(String roomId, int width, int height, Sink sink);
    }

    /** Receives video frames. */
    public interface Sink {
        void frame(ByteBuffer rgba, int width, int height);
    }

    /**
     * The field is static and volatile, so every caller shares one value and a setVideo on one
     * thread is visible to a getVideo on another. It is null until it is first set.
     */
    private static volatile VideoSource video;

    public final VideoSource getVideo() {
        return video;
    }

    public final void setVideo(VideoSource v) {
        video = v;
    }
}
