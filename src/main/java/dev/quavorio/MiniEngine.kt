/*
 * JNI entry points of the mini-program engine in the mini_render library, the same library that
 * MiniGame loads. Every function except nativeWarmup and nativeViewFrameRgba takes the Long handle
 * that nativeCreateEx returns and nativeDestroy releases; all of them are called on the engine
 * thread except nativeViewFrameRgba, which is keyed by a component's key.
 */
package dev.quavorio

import android.graphics.Bitmap
import android.view.Surface
import java.nio.ByteBuffer

/**
 * 小程序引擎的 JNI 入口（库 `mini_render`）。
 */
object MiniEngine {
    init {
        System.loadLibrary("mini_render")
    }

    @JvmStatic external fun nativeWarmup(width: Int, height: Int, density: Float, backend: Int, totalMem: Long, lowRam: Boolean, api: Int)
    @JvmStatic external fun nativeCreateEx(appDir: String, dataDir: String, width: Int, height: Int, density: Float, options: String): Long
    @JvmStatic external fun nativeSetDeviceInfo(handle: Long, totalMem: Long, lowRam: Boolean, api: Int)
    @JvmStatic external fun nativeSetBackend(handle: Long, backend: Int)
    @JvmStatic external fun nativePrewarmGpu(handle: Long)
    @JvmStatic external fun nativeLaunch(handle: Long, homePage: String?): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)
    @JvmStatic external fun nativeSuspend(handle: Long): Boolean
    @JvmStatic external fun nativeResume(handle: Long, resultJson: String?): Boolean
    @JvmStatic external fun nativeLifecycle(handle: Long, what: Int)
    @JvmStatic external fun nativeDeviceOrientation(handle: Long, rotation: Int)

    /** 高 32 位是宽，低 32 位是高。 */
    @JvmStatic external fun nativePixelSize(handle: Long): Long
    @JvmStatic external fun nativeResize(handle: Long, width: Int, height: Int, density: Float): Boolean

    /** 2 = GPU 接上了，其余值走 CPU。 */
    @JvmStatic external fun nativeAttachSurface(handle: Long, surface: Surface): Int
    @JvmStatic external fun nativeDetachSurface(handle: Long)
    @JvmStatic external fun nativeAttachCpuWindow(handle: Long, surface: Surface): Boolean
    @JvmStatic external fun nativeDetachCpuWindow(handle: Long)
    @JvmStatic external fun nativeBackend(handle: Long): Int
    @JvmStatic external fun nativeBackendReason(handle: Long): String?

    /** 返回位：1 有新像素，2 已上屏，4 GPU 失败，0x10 还要下一帧，0x20 有待取事件。 */
    @JvmStatic external fun nativePumpEx(handle: Long, frameTimeMs: Long): Int

    /** 1 = 直写成功。 */
    @JvmStatic external fun nativeBlitToWindow(handle: Long): Int

    /** 拷进 bitmap 的像素数，<= 0 为失败。 */
    @JvmStatic external fun nativePixelsToBitmap(handle: Long, bitmap: Bitmap): Int

    /** 取一条待发事件（JSON 文本）；没有了回 null。 */
    @JvmStatic external fun nativePollEvent(handle: Long): String?

    @JvmStatic external fun nativePointer(handle: Long, action: Int, x: Float, y: Float)
    @JvmStatic external fun nativePointer2(handle: Long, action: Int, x: Float, y: Float)
    @JvmStatic external fun nativePointerMoveAt(handle: Long, x: Float, y: Float, timeMs: Double)
    @JvmStatic external fun nativePointerUpAt(handle: Long, x: Float, y: Float, timeMs: Double)
    @JvmStatic external fun nativeWheel(handle: Long, dy: Float, precise: Boolean)
    @JvmStatic external fun nativeKey(handle: Long, name: String)
    @JvmStatic external fun nativeTextInput(handle: Long, text: String)
    @JvmStatic external fun nativeSetKeyboardShift(handle: Long, shift: Float)
    @JvmStatic external fun nativeNavigate(handle: Long, url: String)

    /** 值变了（要重排）才回 true。 */
    @JvmStatic external fun nativeSetSafeArea(handle: Long, top: Float, right: Float, bottom: Float, left: Float): Boolean
    @JvmStatic external fun nativeSetDebug(handle: Long, enabled: Boolean)
    @JvmStatic external fun nativeDebugEnabled(handle: Long): Boolean
    @JvmStatic external fun nativeSetDebugAllowed(handle: Long, allowed: Boolean)
    @JvmStatic external fun nativeHostReply(handle: Long, requestId: Int, success: Boolean, payload: String?): Boolean
    @JvmStatic external fun nativeDispatchEvent(handle: Long, name: String, payload: String?): Int
    @JvmStatic external fun nativeEval(handle: Long, script: String): String?
    @JvmStatic external fun nativeNativeViewEvent(handle: Long, key: String, name: String, detail: String?)

    /** 引擎处理了返回键回 true。 */
    @JvmStatic external fun nativeBack(handle: Long): Boolean

    /** 同层组件的一帧 RGBA；组件 key 已声明、帧收下了才回 true。 */
    @JvmStatic external fun nativeViewFrameRgba(key: String, width: Int, height: Int, stride: Int, pixels: ByteBuffer): Boolean
}
