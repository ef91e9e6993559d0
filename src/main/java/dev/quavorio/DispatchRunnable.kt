/*
 * Runs one deferred call chosen by kind, with two captured values cast to the types that branch
 * expects. Kinds 0 to 23 each map to one static or helper call, and any other kind attaches arg2
 * as a Surface to arg1 as a WebGamePlusRenderer. WebGamePlusRenderer posts kind 24 to reach that
 * default branch on its engine thread. Because of the casts, each kind must be built with
 * arguments in the matching order.
 */
package dev.quavorio

/** Hands a bitmap to a one-argument callback. */
internal fun invokeWithBitmap(cb: (Any?) -> Unit, bitmap: android.graphics.Bitmap) = cb(bitmap)

/** Hands any result value to a one-argument callback. */
internal fun invokeWithResult(cb: (Any?) -> Unit, result: Any) = cb(result)

/**
 * Shared Runnable: `kind` picks which deferred call runs with the two captured values.
 */
class DispatchRunnable(@JvmField val kind: Int, @JvmField val arg1: Any, @JvmField val arg2: Any) : Runnable {
  /**
   * Builds kind 1 with the photo stored first and the owner second, matching how branch 1 reads
   * arg2 as the owner and arg1 as the photo.
   */
  constructor(owner: CameraPipe, p: CameraPipe.Photo) : this(1, p, owner)
  override fun run() {
    when (kind) {
      0 -> CameraPipe.writePhotoFile(arg1 as CameraPipe.Photo, arg2 as android.graphics.Bitmap)
      1 -> CameraPipe.queuePhoto(arg2 as CameraPipe, arg1 as CameraPipe.Photo)
      2 -> BgmPlayer.runPlayer(arg1 as BgmPlayer, arg2 as String)
      3 -> CameraPermissions.denyUndeclared(arg1 as (Any?, Any?) -> Unit, arg2 as String)
      4 -> CameraPipe.detachEncoderAndRun(arg1 as CameraPipe, arg2 as () -> Unit)
      5 -> CameraPipe.applyFlashMode(arg1 as CameraPipe, arg2 as String)
      6 -> EngineCore.deliverEvents(arg1 as EngineCore, arg2 as java.util.ArrayList<*>)
      7 -> EngineCore.attachSurfaceOnEngine(arg1 as EngineCore, arg2 as android.view.Surface)
      8 -> EngineCore.resumeWith(arg1 as EngineCore, arg2 as String)
      9 -> invokeWithBitmap(arg1 as (Any?) -> Unit, arg2 as android.graphics.Bitmap)
      // arg2 is passed without a cast, so any result value, including one of any type, reaches the
      // callback.
      10 -> invokeWithResult(arg1 as (Any?) -> Unit, arg2)
      11 -> GameKeyboard.showSoftInput(arg1 as GameKeyboard, arg2 as android.widget.EditText)
      12 -> MiniAppContainer.navigateToFromCall(arg1 as MiniAppContainer, arg2 as dev.quavorio.MiniHostCall)
      13 -> MiniAppContainer.backFromCall(arg1 as MiniAppContainer, arg2)
      14 -> MiniCameraView.invokeStopCallback(arg1 as (Any?) -> Unit, arg2 as org.json.JSONObject)
      15 -> MiniGame.runPrecompile(arg1 as String, arg2 as String)
      16 -> MiniGameView.sendTouchBatch(arg1 as MiniGameView, arg2 as GameTouch.Batch)
      // Branch 17 reads its arguments in reverse: arg2 is the string and arg1 is the callback.
      17 -> MiniGameView.invokeEvalCallback(arg2 as String, arg1 as (Any?) -> Unit)
      18 -> MiniGameView.placeCapsuleLater(arg1 as MiniGameView, arg2 as FloatArray)
      19 -> MiniGameView.lockOrientationAsync(arg1 as MiniGameView, arg2 as String)
      20 -> MiniGameView.invokeHostCall(arg1 as (Any?, Any?) -> Unit, arg2 as org.json.JSONObject)
      21 -> MiniLivePusherView.BgmEvents.emitError(arg1 as MiniLivePusherView, arg2 as String)
      22 -> MiniMediaApis.postBackgroundResult(arg1 as (Any?) -> Unit, arg2)
      23 -> RtmpPublisher.drainIncomingStream(arg1 as RtmpPublisher, arg2 as java.io.DataInputStream)
      else -> (arg1 as dev.quavorio.WebGamePlusRenderer).attach(arg2 as android.view.Surface) // engine thread: attach the surface
    }
  }
}
