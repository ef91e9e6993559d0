/*
 * Stand-in for a hardware H.264 encoder fed through an input Surface, which Robolectric's
 * MediaCodec lacks (createInputSurface answers null there). A codec asked for an input surface
 * hands out one, with SPS / PPS in its output format. Once started, each frame presented to that
 * surface through EGL (eglSwapBuffers on a window surface made on it) comes out as one encoded
 * sample, a key frame every I-frame interval or when one is requested, until
 * signalEndOfInputStream ends the stream. The samples are plain Annex-B NAL units numbered by frame:
 * there is no picture. Every other call, and every codec without an input surface, goes through
 * Robolectric's ShadowMediaCodec and ShadowEGL14 as they are. Registered in robolectric.properties.
 */
package devices;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class VideoEncoder extends ShadowMediaCodec {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    /** Encoders by input surface, and input surfaces by the EGL window surfaces made on them (the
     * stand-in EGL gives every surface the same handle, so these go by identity). */
    private static final Map<Surface, VideoEncoder> inputs = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Surface> windows = Collections.synchronizedMap(new IdentityHashMap<>());

    private Surface input;
    private int gop = 30;
    private int frames;
    private volatile boolean started, keyNext;

    @Implementation
    public Surface createInputSurface() {
        MediaFormat f = ReflectionHelpers.getField(this, "pendingOutputFormat");
        int fps = f.containsKey(MediaFormat.KEY_FRAME_RATE) ? f.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        int seconds = f.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? f.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
        gop = Math.max(1, fps * seconds);
        f.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        f.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        input = new Surface(new SurfaceTexture(false));
        inputs.put(input, this);
        return input;
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        started = input != null;
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyNext = true;
    }

    /** One frame came to the input surface: out goes its sample, or none while no buffer is free. */
    private synchronized void present() {
        if (!started) return;
        boolean key = keyNext || frames % gop == 0;
        int n = frames;
        if (queue(new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n},
                System.nanoTime() / 1000, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0)) {
            frames++;
            if (key) keyNext = false;
        }
    }

    /** Puts one sample out through the codec's own buffers; false when none is free. */
    private boolean queue(byte[] data, long ptsUs, int flags) {
        int i = native_dequeueInputBuffer(0);
        if (i < 0) return false;
        ByteBuffer b = getBuffer(true, i);
        b.clear();
        b.put(data);
        native_queueInputBuffer(i, 0, data.length, ptsUs, flags);
        return true;
    }

    @Implementation
    public synchronized void signalEndOfInputStream() {
        if (!started) return;
        started = false;
        queue(new byte[0], System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void native_stop() { started = false; }

    @Implementation
    protected void native_release() {
        started = false;
        if (input != null) inputs.remove(input);
    }

    /** EGL's part: a swap on a window surface made on an encoder's input presents one frame to it. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attrs, int offset) {
            EGLSurface s = ShadowEGL14.eglCreateWindowSurface(display, config, win, attrs, offset);
            if (win instanceof Surface) windows.put(s, (Surface) win);
            return s;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            windows.remove(surface);
            return true;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface win = windows.get(surface);
            VideoEncoder enc = win == null ? null : inputs.get(win);
            if (enc != null) enc.present();
            return ShadowEGL14.eglSwapBuffers(display, surface);
        }
    }
}
