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

    external fun nativeWarmup(width: Int, height: Int, density: Float, backend: Int, totalMem: Long, lowRam: Boolean, api: Int)
    external fun nativeCreateEx(appDir: String, dataDir: String, width: Int, height: Int, density: Float, options: String): Long
    external fun nativeSetDeviceInfo(handle: Long, totalMem: Long, lowRam: Boolean, api: Int)
    external fun nativeSetBackend(handle: Long, backend: Int)
    external fun nativePrewarmGpu(handle: Long)
    external fun nativeLaunch(handle: Long, homePage: String?): Boolean
    external fun nativeDestroy(handle: Long)
    external fun nativeSuspend(handle: Long): Boolean
    external fun nativeResume(handle: Long, resultJson: String?): Boolean
    external fun nativeLifecycle(handle: Long, what: Int)
    external fun nativeDeviceOrientation(handle: Long, rotation: Int)

    /** 高 32 位是宽，低 32 位是高。 */
    external fun nativePixelSize(handle: Long): Long
    external fun nativeResize(handle: Long, width: Int, height: Int, density: Float): Boolean

    /** 2 = GPU 接上了，其余值走 CPU。 */
    external fun nativeAttachSurface(handle: Long, surface: Surface): Int
    external fun nativeDetachSurface(handle: Long)
    external fun nativeAttachCpuWindow(handle: Long, surface: Surface): Boolean
    external fun nativeDetachCpuWindow(handle: Long)
    external fun nativeBackend(handle: Long): Int
    external fun nativeBackendReason(handle: Long): String?

    /** 返回位：1 有新像素，2 已上屏，4 GPU 失败，0x10 还要下一帧，0x20 有待取事件。 */
    external fun nativePumpEx(handle: Long, frameTimeMs: Long): Int

    /** 1 = 直写成功。 */
    external fun nativeBlitToWindow(handle: Long): Int

    /** 拷进 bitmap 的像素数，<= 0 为失败。 */
    external fun nativePixelsToBitmap(handle: Long, bitmap: Bitmap): Int

    /** 取一条待发事件（JSON 文本）；没有了回 null。 */
    external fun nativePollEvent(handle: Long): String?

    external fun nativePointer(handle: Long, action: Int, x: Float, y: Float)
    external fun nativePointer2(handle: Long, action: Int, x: Float, y: Float)
    external fun nativePointerMoveAt(handle: Long, x: Float, y: Float, timeMs: Double)
    external fun nativePointerUpAt(handle: Long, x: Float, y: Float, timeMs: Double)
    external fun nativeWheel(handle: Long, dy: Float, precise: Boolean)
    external fun nativeKey(handle: Long, name: String)
    external fun nativeTextInput(handle: Long, text: String)
    external fun nativeSetKeyboardShift(handle: Long, shift: Float)
    external fun nativeNavigate(handle: Long, url: String)

    /** 值变了（要重排）才回 true。 */
    external fun nativeSetSafeArea(handle: Long, top: Float, right: Float, bottom: Float, left: Float): Boolean
    external fun nativeSetDebug(handle: Long, enabled: Boolean)
    external fun nativeDebugEnabled(handle: Long): Boolean
    external fun nativeSetDebugAllowed(handle: Long, allowed: Boolean)
    external fun nativeHostReply(handle: Long, requestId: Int, success: Boolean, payload: String?): Boolean
    external fun nativeDispatchEvent(handle: Long, name: String, payload: String?): Int
    external fun nativeEval(handle: Long, script: String): String?
    external fun nativeNativeViewEvent(handle: Long, key: String, name: String, detail: String?)

    /** 引擎处理了返回键回 true。 */
    external fun nativeBack(handle: Long): Boolean

    /** 同层组件的一帧 RGBA；组件 key 已声明、帧收下了才回 true。 */
    external fun nativeViewFrameRgba(key: String, width: Int, height: Int, stride: Int, pixels: ByteBuffer): Boolean
}
