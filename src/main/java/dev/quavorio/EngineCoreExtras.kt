/*
 * Runs work on the engine thread against the native handle: call blocks the caller until its block
 * returns, while dumpFrame and snapshot copy the current frame through frameBitmap and report back
 * on main.
 */
package dev.quavorio

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal fun <T> EngineCore.call(fallback: T, block: (Long) -> T): T {
    if (disposed || !ready) return fallback
    val latch = CountDownLatch(1)
    // Starts as fallback, so a zero handle or a wait cut short by disposal still returns fallback.
    val out = AtomicReference<Any?>(fallback)
    // 派给引擎线程执行，执行完（或句柄已空）就放行等待方
    engine.post(Runnable { runCallOnEngine(this, out, block, latch) })
    // 调用线程在这里等：超时就续等，引擎已销毁则不再等
    while (!latch.await(500, TimeUnit.MILLISECONDS) && !disposed) { /* 等到回包 */ }
    @Suppress("UNCHECKED_CAST")
    return out.get() as T
}

/** call's engine-thread block (LatchRunnable): run block with the handle, then free the caller. */
fun runCallOnEngine(core: EngineCore, out: AtomicReference<*>, block: (Long) -> Any?, latch: CountDownLatch) {
    try {
        if (core.handle != 0L) {
            @Suppress("UNCHECKED_CAST")
            (out as AtomicReference<Any?>).set(block(core.handle))
            core.requestFrame()
        }
    } finally {
        latch.countDown()
    }
}

/** 落盘截图：引擎线程取一帧并写盘→主线程回调（true=写成了，null=没取到帧）。 */
fun EngineCore.dumpFrame(file: File, done: (Boolean?) -> Unit): Boolean {
    // The returned Boolean is the post result; when it is false, done is never called.
    return engine.post(Runnable { postDumpFrame(this, file, done) })
}

/** dumpFrame's engine-thread block: write one frame, answer on main. */
fun postDumpFrame(core: EngineCore, file: File, done: (Boolean?) -> Unit) {
        var ok: Boolean? = null
        val bitmap = core.frameBitmap()
        if (bitmap != null) {
            // The extension match ignores case: shot.JPG is written as JPEG at quality 90, and any
            // other name as PNG at 100.
            val isJpeg = file.name.endsWith(".jpg", true) || file.name.endsWith(".jpeg", true)
            val format = if (isJpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            // A failure to open or write the file becomes false instead of throwing on the engine
            // thread.
            ok = runCatching { FileOutputStream(file).use { out -> bitmap.compress(format, if (isJpeg) 90 else 100, out) } }
                .getOrDefault(false)
            bitmap.recycle()
        }
        core.main.post { done(ok) }
}

/** 取一帧，主线程回调（取不到为 null）。 */
fun EngineCore.snapshot(done: (Bitmap?) -> Unit) {
    // When the post is rejected, done still receives null on main.
    if (!engine.post(Runnable { postSnapshot(this, done) })) main.post { done(null) }
}

/** snapshot's engine-thread block (EngineCoreDispatchRunnable): read a frame, answer on main. */
fun postSnapshot(core: EngineCore, done: (Bitmap?) -> Unit) {
    val bitmap = core.frameBitmap()
    core.main.post { done(bitmap) }
}

/** snapshot's answer when the engine thread has quit (EngineCoreTask). */
fun invokeWithNull(done: (Bitmap?) -> Unit) = done(null)

/** 把当前帧像素读进新建的 ARGB_8888 位图；没有引擎、尺寸为零或读取失败时返回 null。 */
private fun EngineCore.frameBitmap(): Bitmap? {
    // A 1080×1920 frame allocates 1080·1920·4 = 8,294,400 bytes; a non-positive result from
    // nativePixelsToBitmap recycles that bitmap and yields null.
    if (handle != 0L && pixelW > 0 && pixelH > 0) {
        val bitmap = Bitmap.createBitmap(pixelW, pixelH, Bitmap.Config.ARGB_8888)
        if (MiniEngine.nativePixelsToBitmap(handle, bitmap) > 0) {
            return bitmap
        }
        bitmap.recycle()
    }
    return null
}
