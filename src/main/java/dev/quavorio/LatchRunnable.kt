/*
 * Runs one deferred call chosen by kind, with four captured values cast per branch. Kind 3 and any
 * other unmatched kind run WebGamePlusRenderer.replaySyncTask, which is how replaySync reaches the
 * engine thread.
 */
package dev.quavorio

/** Shared Runnable for deferred calls with four captured values, picked by `kind`. */
class LatchRunnable private constructor(@JvmField val kind: Int, @JvmField val arg1: Any, @JvmField val arg2: Any, @JvmField val arg3: Any, @JvmField val arg4: Any) : Runnable {
  /**
   * Fixes kind to 1 and stores the latch third and the callback fourth; branch 1 reads them back
   * in that order.
   */
  constructor(owner: dev.quavorio.EngineCore, dest: java.util.concurrent.atomic.AtomicReference<*>, cb: Function1<*, *>, latch: java.util.concurrent.CountDownLatch) : this(1, owner, dest, latch, cb)
  /**
   * Puts kind last to avoid a clash with the private constructor. A Ref.ObjectRef first argument
   * satisfies Serializable, which replaySync relies on.
   */
  constructor(arg1: java.io.Serializable, arg2: Any, arg3: Any, arg4: Any, kind: Int) : this(kind, arg1, arg2, arg3, arg4)
  override fun run() {
    when (kind) {
      0 -> dev.quavorio.MiniCameraView.stopEncoderOnce(arg1 as java.util.concurrent.atomic.AtomicBoolean, arg2 as dev.quavorio.MiniCameraView, arg3 as dev.quavorio.MiniCameraView.Recording, arg4 as (Any?) -> Unit)
      1 -> runCallOnEngine(arg1 as dev.quavorio.EngineCore, arg2 as java.util.concurrent.atomic.AtomicReference<*>, arg4 as (Any?) -> Unit, arg3 as java.util.concurrent.CountDownLatch)
      2 -> dev.quavorio.MiniAppContainer.finishNavigateCheck(arg3 as dev.quavorio.MiniAppContainer, arg1 as String, arg2 as dev.quavorio.MiniHostReply, arg4 as dev.quavorio.MiniHostCall)
      else -> WebGamePlusRenderer.replaySyncTask(arg1 as kotlin.jvm.internal.Ref.ObjectRef<String>, arg2 as dev.quavorio.WebGamePlusRenderer, arg3 as String, arg4 as java.util.concurrent.CountDownLatch)
    }
  }
}
