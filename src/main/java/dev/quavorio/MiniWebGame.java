/*
 * Exposes the mini_render native library as instance methods on a singleton. nativeCreate returns
 * a long handle, and every other method except nativeSupport takes a long handle as its first
 * argument.
 */
package dev.quavorio;

/**
 * JNI bindings for the {@code mini_render} native library.
 */
public final class MiniWebGame {
    public static final MiniWebGame INSTANCE = new MiniWebGame();

    static {
        // Runs during class initialization, before any native method on INSTANCE can be called. If
        // the library cannot be loaded, the class fails to initialize.
        System.loadLibrary("mini_render");
    }

    private MiniWebGame() {}

    public final native long nativeCreate(String id, String version, int width, int height, float density, String assetDir);
    public final native void nativeDestroy(long handle);
    public final native void nativeResize(long handle, int width, int height, float density, String cachePath);
    public final native void nativePost(long handle, String message);
    public final native boolean nativePending(long handle);
    public final native String nativeTakeJs(long handle);
    public final native String nativeCall(long handle, String request);
    /**
     * The insets are taken in bottom, left, right, top order, not the usual left, top, right,
     * bottom, so callers must follow this signature exactly.
     */
    public final native void nativeSetSafeArea(long handle, float bottomPx, float leftPx, float rightPx, float topPx);
    public final native void nativeDispatchEvent(long handle, String name, String dataJson);
    public final native String nativeTakeEvent(long handle);
    public final native void nativeHostReply(long handle, int id, boolean ok, String dataJson);
    public final native byte[] nativeResource(long handle, String url);
    public final native int nativeSupport(String feature);
    public final native float[] nativeMenuButton(long handle);
    public final native void nativeSetDebugAllowed(long handle, boolean allowed);
    public final native void nativeSetDebug(long handle, boolean on);
    public final native boolean nativeDebugEnabled(long handle);
    public final native void nativeSetBackground(long handle, boolean background);
}
