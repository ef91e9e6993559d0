/*
 * Loads the mini_render native library on first use of the object and declares the JNI functions
 * it exports. Most functions take a Long handle, the same type nativeCreate returns and
 * nativeDestroy takes; the capsule functions take a separate Long from nativeCapsuleCreate that
 * nativeCapsuleDestroy accepts. precompileAsync is the only function with a Kotlin body, moving
 * nativePrecompile off the calling thread.
 */
package dev.quavorio

import android.view.Surface

/**
 * 小游戏原生运行时的 JNI 入口（库 `mini_render`）。
 */
object MiniGame {
    /**
     * The FRAME_ values are distinct powers of two, so several can be set in one Int and tested
     * with a bitwise and.
     */
    const val FRAME_NEW = 1
    const val FRAME_WANTS_MORE = 16
    const val FRAME_EVENTS = 32
    const val FRAME_WAKE_AT = 128

    /**
     * Runs on first access to MiniGame, so any call, precompileAsync included, loads the library
     * first; if loading fails, that first access throws.
     */
    init {
        System.loadLibrary("mini_render")
    }

    external fun nativePrecompile(evergreenDir: String, bytecodeDir: String): Int

    /** 在名为 `mini-game-precompile` 的守护线程里调用 [nativePrecompile]。 */
    @JvmStatic
    fun precompileAsync(dir: String, dataDir: String) = Thread({
        // The Int result is discarded, and as a daemon the thread does not keep the process alive.
        nativePrecompile(dir, dataDir)
    }, "mini-game-precompile").apply { isDaemon = true }.start()

    /** [precompileAsync] 线程体：结果不用。 */
    @JvmStatic
    fun runPrecompile(dir: String, dataDir: String) {
        nativePrecompile(dir, dataDir)
    }

    external fun nativeAttachWindow(handle: Long, surface: Surface): Boolean

    external fun nativeAudioInterruption(handle: Long, interrupted: Boolean)

    external fun nativeAudioStats(handle: Long): String?

    external fun nativeBlit(handle: Long): Int

    external fun nativeBlitPostUs(handle: Long): Long

    external fun nativeBlitStats(handle: Long): Long

    external fun nativeCapsuleCreate(config: String?): Long

    external fun nativeCapsuleDestroy(capsule: Long)

    external fun nativeCapsulePointer(capsule: Long, action: Int, x: Float, y: Float, width: Float, height: Float): Int

    external fun nativeCapsuleRender(capsule: Long, width: Int, height: Int, density: Float): IntArray?

    external fun nativeCapsuleSetDark(capsule: Long, dark: Boolean)

    external fun nativeCapsuleTakeTap(capsule: Long): String?

    external fun nativeCreate(dir: String, dataDir: String, width: Int, height: Int, density: Float, options: String): Long

    external fun nativeDebugEnabled(handle: Long): Boolean

    external fun nativeDestroy(handle: Long)

    external fun nativeDetachWindow(handle: Long)

    external fun nativeDispatchEvent(handle: Long, name: String, payload: String): Int

    external fun nativeEval(handle: Long, script: String): String?

    external fun nativeHostReply(handle: Long, requestId: Int, success: Boolean, payload: String): Boolean

    external fun nativeMemoryWarning(handle: Long, level: Int)

    external fun nativeMenuButton(handle: Long): FloatArray?

    external fun nativeNextWakeUs(handle: Long): Long

    external fun nativePollEvent(handle: Long): String?

    external fun nativePreferredFps(handle: Long): Int

    external fun nativePump(handle: Long, nowUs: Long): Int

    external fun nativeReplay(handle: Long, data: ByteArray, offsets: IntArray): String?

    external fun nativeResize(handle: Long, width: Int, height: Int, density: Float, options: String?)

    external fun nativeSetBackground(handle: Long, background: Boolean)

    external fun nativeSetDebug(handle: Long, enabled: Boolean)

    external fun nativeSetDebugAllowed(handle: Long, allowed: Boolean)

    external fun nativeSetSafeArea(handle: Long, left: Float, top: Float, right: Float, bottom: Float)

    external fun nativeTouchBatch(handle: Long, points: FloatArray, count: Int, timeUs: Long)
}
