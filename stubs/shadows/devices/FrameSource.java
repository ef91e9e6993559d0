/*
 * Stand-in for the devices that draw frames into a SurfaceTexture on this host: a camera running a
 * repeating request and a video decoder behind a MediaPlayer that plays into a surface.
 * Robolectric takes both calls but never draws, so nothing would signal frame-available. While its
 * producer runs, each target Surface's SurfaceTexture is told that a frame is available, about 30
 * times a second (the pixels stay blank: there is no picture). Registered as Robolectric shadows
 * in src/test/resources/robolectric.properties.
 */
package devices;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class FrameSource {
    private FrameSource() {}

    /** Producers by owner: the surfaces each one draws into and whether it runs now. */
    private static final Map<Object, Producer> producers = new ConcurrentHashMap<>();
    private static ScheduledExecutorService clock;

    private static final class Producer {
        final Collection<Surface> targets;
        final BooleanSupplier running;
        Producer(Collection<Surface> targets, BooleanSupplier running) { this.targets = targets; this.running = running; }
    }

    /** owner now draws into targets whenever running says so; null targets end it. */
    static synchronized void produce(Object owner, Collection<Surface> targets, BooleanSupplier running) {
        if (targets == null) { producers.remove(owner); return; }
        producers.put(owner, new Producer(new ArrayList<>(targets), running));
        if (clock == null) {
            clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "stand-in-frames");
                t.setDaemon(true);
                return t;
            });
            clock.scheduleAtFixedRate(FrameSource::tick, 33, 33, TimeUnit.MILLISECONDS);
        }
    }

    private static void tick() {
        for (Producer p : producers.values()) {
            if (!p.running.getAsBoolean()) continue;
            for (Surface s : p.targets) {
                SurfaceTexture st = s.isValid() ? ((ShadowSurface) Shadow.extract(s)).getSurfaceTexture() : null;
                if (st != null) {
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
                }
            }
        }
    }

    /** The camera: a session's repeating request draws into its targets until the next one or close. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class CameraSession extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            produce(session, request.getTargets(), () -> true);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected void close() {
            produce(session, null, null);
            super.close();
        }
    }

    /** The video decoder: a player draws WIDTH×HEIGHT frames into its surface while it plays. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        public static final int WIDTH = 160, HEIGHT = 90;
        @RealObject private MediaPlayer player;

        @Implementation
        protected void _setVideoSurface(Surface surface) {
            produce(player, surface == null ? null : java.util.List.of(surface), () -> getState() == State.STARTED);
        }

        @Implementation
        @Override
        protected int getVideoWidth() { return isPrepared() ? WIDTH : 0; }

        @Implementation
        @Override
        protected int getVideoHeight() { return isPrepared() ? HEIGHT : 0; }

        @Implementation
        @Override
        protected void _release() {
            produce(player, null, null);
            super._release();
        }
    }
}
