/*
 * Hosts one mini-program for Flutter: it owns an EngineCore and its NativeComponents, and shows
 * frames either through a SurfaceProducer texture or, in viewMode, through an EngineView.
 * Method-channel calls reach handle on the main thread. Work on the native handle is posted to the
 * engine thread, and replies are posted back to main before result is called. create must run
 * first: it makes the producer, starts the core, and only in the start callback sizes the producer
 * and attaches its surface. Each time the surface or pixel size changes, textureInfo goes back to
 * Flutter through onTexture or the call result.
 */
package dev.quavorio.flutter

import android.content.Context
import android.util.Log
import android.view.Surface
import dev.quavorio.EngineCore
import dev.quavorio.MiniEngine
import dev.quavorio.MiniGame
import dev.quavorio.dumpFrame
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.nio.ByteBuffer

/**
 * 一个小程序：一块 Texture（或一个 NativeView）+ 一个引擎。
 */
class EngineHost(
  context: Context,
  private val textures: TextureRegistry,
  internal val onEvents: (List<String>) -> Unit,
  internal val onTexture: (Map<String, Any?>) -> Unit,
  /** true：不建纹理，画面由 EngineView 出。 */
  internal val viewMode: Boolean,
  builtinMap: Boolean = false,
  builtinWebView: Boolean = false,
  builtinCamera: List<String> = emptyList(),
) {
  companion object {
    private const val TAG = "mini-render"

    private fun MethodCall.float(name: String) = (argument<Number>(name) ?: 0).toFloat()

    // Engine-thread steps of handle for the Java dispatchers; h is the native handle that run passes.
    /** "pointer" phase 1 with a timestamp [t]. */
    @JvmStatic fun pointerMoveAt(t: Double, call: MethodCall, h: Long): Any =
      MiniEngine.nativePointerMoveAt(h, call.float("x"), call.float("y"), t)
    /** "pointer" phase 2 with a timestamp [t]. */
    @JvmStatic fun pointerUpAt(t: Double, call: MethodCall, h: Long): Any =
      MiniEngine.nativePointerUpAt(h, call.float("x"), call.float("y"), t)
    /** "pointer" in any other [phase], or without a timestamp. */
    @JvmStatic fun pointer(phase: Int, call: MethodCall, h: Long): Any =
      MiniEngine.nativePointer(h, phase, call.float("x"), call.float("y"))
    /** "pointer2" in [phase]. */
    @JvmStatic fun pointer2(phase: Int, call: MethodCall, h: Long): Any =
      MiniEngine.nativePointer2(h, phase, call.float("x"), call.float("y"))
    @JvmStatic fun wheel(call: MethodCall, h: Long): Any =
      MiniEngine.nativeWheel(h, call.float("dy"), call.argument<Boolean>("precise") ?: true)
    @JvmStatic fun dispatchKey(call: MethodCall, h: Long): Any = MiniEngine.nativeKey(h, call.argument<String>("name") ?: "")
    @JvmStatic fun dispatchText(call: MethodCall, h: Long): Any = MiniEngine.nativeTextInput(h, call.argument<String>("text") ?: "")
    @JvmStatic fun keyboardShift(call: MethodCall, h: Long): Any = MiniEngine.nativeSetKeyboardShift(h, call.float("shift"))
    @JvmStatic fun navigate(call: MethodCall, h: Long): Any = MiniEngine.nativeNavigate(h, call.argument<String>("url") ?: "")
    @JvmStatic fun safeArea(call: MethodCall, h: Long): Any =
      MiniEngine.nativeSetSafeArea(h, call.float("top"), call.float("right"), call.float("bottom"), call.float("left"))
    /** "nativeViewEvent": an event of a platform view goes to its component. */
    @JvmStatic fun sendEngineEvent(key: String, name: String, detail: String?, h: Long): Any =
      MiniEngine.nativeNativeViewEvent(h, key, name, detail)

    // Host steps: "start" and "pause" are lifecycle 0 and 1, told to the core before the natives.
    @JvmStatic fun runStartTask(host: EngineHost) { host.core.lifecycle(0); host.natives.lifecycle(0) }
    @JvmStatic fun runPauseTask(host: EngineHost) { host.core.lifecycle(1); host.natives.lifecycle(1) }
    @JvmStatic fun runReleaseTask(host: EngineHost) = host.dispose()
    @JvmStatic fun startAndReply(host: EngineHost, result: MethodChannel.Result) { runStartTask(host); replyDone(result) }
    @JvmStatic fun pauseAndReply(host: EngineHost, result: MethodChannel.Result) { runPauseTask(host); replyDone(result) }
    @JvmStatic fun disposeAndReply(host: EngineHost, result: MethodChannel.Result) { runReleaseTask(host); replyDone(result) }
    /** Precompiles the game in [dir] (code cache under [dataDir]) and answers at once, as "precompileGame" does. */
    @JvmStatic fun startGameAndReply(host: EngineHost, dir: String, dataDir: String, result: MethodChannel.Result) {
      if (dir.isNotEmpty()) MiniGame.precompileAsync(dir, dataDir)
      replyDone(result)
    }
    /** Engine thread: attach the producer's surface [s], present once on a CPU core, answer the texture info on main. */
    @JvmStatic fun bindProducerAndReply(host: EngineHost, s: Surface, result: MethodChannel.Result, p: TextureRegistry.SurfaceProducer) {
      host.attach(s)
      if (!host.core.isGpu) host.core.present(false)
      host.main.post { result.success(host.textureInfo(p)) }
    }
    /** Engine thread: attach [s]. */
    @JvmStatic fun attachSurface(host: EngineHost, s: Surface) = host.attach(s)
    /** A replacing surface from the view; queued to the engine thread unless disposed. */
    @JvmStatic fun replaceSurface(host: EngineHost, s: Surface) = host.onViewSurface(s)

    // Main-thread answers.
    @JvmStatic fun replyDone(result: MethodChannel.Result) = result.success(null)
    @JvmStatic fun replyFlag(result: MethodChannel.Result, on: Boolean) = result.success(on)
    @JvmStatic fun replyState(result: MethodChannel.Result, handled: Boolean) = result.success(handled)
    @JvmStatic fun replyText(result: MethodChannel.Result, text: String?) = result.success(text)
    @JvmStatic fun replyGranted(result: MethodChannel.Result, ok: Boolean): Any = result.success(ok)
    /** "dispatchEvent"'s answer (IntArgRunnable). */
    @JvmStatic fun deliverIntResult(result: MethodChannel.Result, r: Int) = result.success(r)
    /** "setDebugAllowed" / "setDebugMode" run blocks (LongValueFunction). */
    @JvmStatic fun setDebugAllowedNative(h: Long, allowed: Boolean): Any = MiniEngine.nativeSetDebugAllowed(h, allowed)
    @JvmStatic fun setDebugModeNative(h: Long, on: Boolean): Any = MiniEngine.nativeSetDebug(h, on)
  }

  internal var producer: TextureRegistry.SurfaceProducer? = null
  internal var view: EngineView? = null
  // viewFrame 复用的直缓冲，不够大才重新分配
  private var viewFrameBuf: ByteBuffer? = null
  /**
   * The run lambda and the overlay lookup read core and view only when called, so natives can be
   * built before core is assigned on the next line. It must not call them during its own
   * construction. The web-view component is passed only in viewMode.
   */
  internal val natives = NativeComponents(context, { b -> core.run(b) }, builtinMap, builtinWebView && viewMode, builtinCamera) { view?.overlay }
  /**
   * The hooks get this before construction finishes; EngineHostCoreHooks touches host members only
   * inside later callbacks.
   */
  internal val core = EngineCore(context, EngineHostCoreHooks(this), EngineCore.Options(viewMode, DiagProps.pace, DiagProps.fps))
  /**
   * These getters re-read core on each access, so callers always see its current handle, size and
   * state rather than a copy.
   */
  internal val engine get() = core.engine
  private val handle get() = core.handle
  internal val main get() = core.main
  internal val disposed get() = core.disposed
  private val pixelW get() = core.pixelW
  private val pixelH get() = core.pixelH
  internal fun attach(surface: Surface) = core.attach(surface)
  private fun requestFrame() = core.requestFrame()
  private fun run(block: (Long) -> Unit) = core.run(block)
  private fun updatePixelSize() = core.updatePixelSize()

  /**
   * 重建 producer：旧的 release，新 Surface 交给引擎，新纹理信息回给 Flutter。
   * viewMode 下只让 EngineView 换 surface。
   */
  internal fun replaceProducer() {
    if (viewMode) {
      view?.newSurface()
      onTexture(textureInfo(null))
      return
    }
    // The old producer is released before the new one is made. Its callback then sees producer !==
    // p and ignores late surface events.
    producer?.release()
    val np = newProducer()
    np.setSize(pixelW, pixelH)
    val s = np.surface
    // Flutter gets the new texture id before the engine switches; the attach is posted to the
    // engine thread, and s!! throws if the producer has no surface yet.
    onTexture(textureInfo(np))    // Flutter 用新 id 换掉旧 Texture
    engine.post { attach(s!!) }
  }

  /** 往 Flutter 拖一帧。 */
  internal fun scheduleFlutterFrame() {
    if (viewMode) return  // viewMode 没有 producer，不需要拖帧
    main.post {
      // disposed is checked when the post runs, because dispose may happen between posting and
      // running.
      if (!disposed) producer?.scheduleFrame()
    }
  }

  /**
   * 建新 producer；Surface 可用时重绑引擎的 surface，回收时停掉引擎的 surface。
   */
  private fun newProducer(): TextureRegistry.SurfaceProducer {
    val p = textures.createSurfaceProducer()
    // The callback is tied to this exact producer so that identity checks can reject events from
    // replaced ones.
    p.setCallback(EngineHostProducerCallback(this, p))
    producer = p
    return p
  }

  /** 回给 Flutter 的纹理信息；值为 null 的键不写。 */
  internal fun textureInfo(producer: TextureRegistry.SurfaceProducer?): Map<String, Any?> =
    listOfNotNull<Pair<String, Any?>>(
      producer?.let { "textureId" to it.id() },
      if (producer == null) "view" to true else null,
      "pixelWidth" to pixelW,
      "pixelHeight" to pixelH,
      "backend" to core.activeBackend,
      "backendReason" to core.backendReason,
      "pace" to DiagProps.pace,
      DiagProps.nativeLag?.let { "nativeLag" to it.toDouble() },
    ).toMap()

  /**
   * 启动引擎；起好后回纹理信息，失败回 CREATE_FAILED 并调 [onFailed]。
   */
  fun create(
    appDir: String, dataDir: String, route: String?, w: Int, h: Int, dpr: Float,
    optionsJson: String, kind: Int, dev: DeviceInfo,
    result: MethodChannel.Result, onFailed: () -> Unit,
  ) {
    // The producer exists before start so a failure can release it; in viewMode there is none.
    val p = if (viewMode) null else newProducer()     // viewMode 无纹理
    // Surface 稍后绑（引擎起好后再 attach）
    natives.setAppDir(appDir)
    core.start(appDir, dataDir, route, w, h, dpr, natives.options(optionsJson), kind,
      EngineCore.DeviceInfo(dev.totalMem, dev.lowRam, dev.api)) { err ->
      if (err != null)
        // Failure path on main: release and clear the producer, call onFailed, then answer
        // CREATE_FAILED.
        main.post {
          p?.release()
          producer = null
          onFailed()
          result.error("CREATE_FAILED", "小程序打不开：$appDir（$err，看 logcat 里的 ${TAG} 报错）", null)
        }
      else {
        // The pixel size is read once here, before posting, so main uses the size from the moment
        // start finished.
        val pw = pixelW
        val ph = pixelH
        main.post {
          // Answers CREATE_FAILED without touching the view or producer if the host was disposed
          // while the engine started.
          if (disposed) {
            result.error("CREATE_FAILED", "小程序打不开：$appDir（已销毁）", null)
            return@post
          }
          if (p == null) { // viewMode：没有纹理，回 null 的 textureId
            view?.setPixelSize(pw, ph)
            result.success(textureInfo(null))
            return@post
          }
          // Size is set before the surface is read. success is sent at once, without waiting for
          // the posted attach.
          p.setSize(pw, ph)
          val s = p.surface
          engine.post { attach(s!!) }
          result.success(textureInfo(p))
        }
      }
    }
  }

  fun dispose() {
    // Repeated calls return early; natives stop first, then the core, then the producer goes.
    if (disposed) return
    natives.dispose()
    core.dispose()
    producer?.release()
    producer = null
  }

  fun park(done: (Boolean) -> Unit) {
    // park and unpark mirror each other: natives are told 1 before the core suspends, and the core
    // resumes before natives are told 0.
    natives.lifecycle(1)
    core.suspend(done)
  }

  fun unpark(path: String?) {
    core.resume(path)
    natives.lifecycle(0)
  }

  /** 供 EngineView：拿到 surface 交给引擎。 */
  fun onViewSurface(s: Surface) = core.attachSurface(s)
  /** 供 EngineView：surface 没了。 */
  fun onViewSurfaceGone() = core.surfaceGone()
  /** EngineView 要立刻重绘一次，画完调 [done]。 */
  fun onViewRedrawNeeded(done: Runnable) = core.redrawNeeded(done)

  /** 绑定 EngineView；已知像素尺寸就先同步过去。 */
  fun bindView(v: EngineView) {
    view = v
    // Size is pushed only when both sides are known; otherwise create or resize pushes it later.
    if (pixelW > 0 && pixelH > 0) v.setPixelSize(pixelW, pixelH)
  }
  fun unbindView(v: EngineView) {
    // Identity check: an old view unbinding after a new one was bound leaves the new binding in
    // place.
    if (view === v) view = null
  }

  fun handle(call: MethodCall, result: MethodChannel.Result) {
    // Missing or null arguments read as 0.
    fun float(name: String) = (call.argument<Number>(name) ?: 0).toFloat()
    fun int(name: String) = (call.argument<Number>(name) ?: 0).toInt()
    when (call.method) {
      "resize" -> {
        // handle 已 0 或 native 没重排 → 直接回 null。
        val w = int("width"); val h = int("height"); val dpr = float("dpr")
        // Timing: resized is taken on main, pkg when the engine thread picks the task up, so pkg -
        // resized is queue delay and engineResize - pkg the native relayout; e.g. 3ms and 12ms
        // logged as whole ms.
        val resized = System.nanoTime()
        engine.post {
          val pkg = System.nanoTime()
          // Replies null when there is no handle or nativeResize returns false.
          if (handle == 0L || !MiniEngine.nativeResize(handle, w, h, dpr)) { main.post { result.success(null) }; return@post }
          val engineResize = System.nanoTime()
          // Pixel size is refreshed only after a successful native resize, so the values below are
          // the new ones.
          updatePixelSize()
          Log.i(TAG, "resize ${w}x$h：排队 ${(pkg - resized) / 1_000_000}ms，重排 ${(engineResize - pkg) / 1_000_000}ms")
          main.post {
            // viewMode: update the view size, then mark a present and request a frame on the
            // engine thread.
            if (viewMode) {
              view?.setPixelSize(pixelW, pixelH)
              engine.post {
                core.markNeedsPresent()
                requestFrame()
              }
              result.success(textureInfo(null))
              return@post
            }
            val p = producer
            if (p == null) {
              result.success(null)
              return@post
            }
            // 纹理按新像素尺寸重设，再把 surface 重绑给引擎
            p.setSize(pixelW, pixelH)
            val s = p.surface
            engine.post {
              attach(s!!)
              // A non-GPU core presents right after attach, and the reply waits until then.
              if (!core.isGpu) core.present(false)
              main.post { result.success(textureInfo(p)) }
            }
          }
        }
      }
      // ===== 事件注入：在引擎线程上交给 native =====
      "pointer" -> { val p = int("phase"); val t = call.argument<Number>("t")?.toDouble() // t 可为 null
        // Phase 1 (move) and 2 (up) with a timestamp use the timed calls; any other phase, or a
        // missing t, goes through nativePointer.
        when {
          p == 1 && t != null -> run { h -> MiniEngine.nativePointerMoveAt(h, float("x"), float("y"), t) }
          p == 2 && t != null -> run { h -> MiniEngine.nativePointerUpAt(h, float("x"), float("y"), t) }
          // 缺 t：走不带时间戳的通道
          else -> run { h -> MiniEngine.nativePointer(h, p, float("x"), float("y")) }
        }
        result.success(null) }
      "pointer2" -> { val p = call.argument<Int>("phase") ?: 3
        run { h -> MiniEngine.nativePointer2(h, p, float("x"), float("y")) }; result.success(null) }
      "wheel" -> {
        run { h -> MiniEngine.nativeWheel(h, float("dy"), call.argument<Boolean>("precise") ?: true) }
        result.success(null) }
      "key" -> {
        run { h -> MiniEngine.nativeKey(h, call.argument<String>("name") ?: "") }
        result.success(null) }
      "text" -> {
        run { h -> MiniEngine.nativeTextInput(h, call.argument<String>("text") ?: "") }
        result.success(null) }
      "keyboardShift" -> {
        run { h -> MiniEngine.nativeSetKeyboardShift(h, float("shift")) }
        result.success(null)
      }
      "navigate" -> {
        run { h -> MiniEngine.nativeNavigate(h, call.argument<String>("url") ?: "") }
        result.success(null) }
      "safeArea" -> {
        // native setSafeArea 值变了才重排，重排了才记日志。
        run { h ->
          val t0 = System.nanoTime()
          // Coordinates are read from call inside the engine-thread block.
          val changed = MiniEngine.nativeSetSafeArea(h, float("top"), float("right"), float("bottom"), float("left"))
          if (changed) Log.i(TAG, "safeArea top=${float("top")}：重排 ${(System.nanoTime() - t0) / 1_000_000}ms")
        }
        result.success(null) }
      "lifecycle" -> {
        // The core gets the lifecycle code before the native components.
        core.lifecycle(int("what"))
        natives.lifecycle(int("what"))
        result.success(null) }
      "setDebugMode" -> {
        val on = call.argument<Boolean>("on") ?: false
        run { h -> MiniEngine.nativeSetDebug(h, on) }
        result.success(null) }
      "debugMode" -> {
        // 只读探针：当前是否处于调试模式。
        engine.post {
          // false when there is no handle, without calling native.
          val on = handle != 0L && MiniEngine.nativeDebugEnabled(handle)
          main.post { result.success(on) }
        } }
      "setDebugAllowed" -> {
        val allowed = call.argument<Boolean>("allowed") ?: true
        run { h -> MiniEngine.nativeSetDebugAllowed(h, allowed) }
        result.success(null) }
      "hostReply" -> {  // 宿主算完的结果回给 native
        val id = int("id"); val ok = call.argument<Boolean>("ok") ?: false
        val res = call.argument<String>("result")
        run { h -> MiniEngine.nativeHostReply(h, id, ok, res) }
        result.success(null) }
      "dispatchEvent" -> { // 派发组件的声明式事件
        val eventName = call.argument<String>("name") ?: ""
        val payload = call.argument<String>("payload")
        engine.post {
          // 0 when there is no handle; a frame is requested only when the event was dispatched.
          val r = if (handle != 0L) MiniEngine.nativeDispatchEvent(handle, eventName, payload) else 0
          if (handle != 0L) requestFrame()
          main.post { result.success(r) }
        }
      }
      "dumpFrame" -> { // debug：把当前帧写到 path
        val path = call.argument<String>("path") ?: ""
        core.dumpFrame(File(path)) { result.success(it) }
      }
      "eval" -> {  // dev：直接 eval 一段代码，结果原样回
        val code = call.argument<String>("code") ?: ""
        engine.post {
          // null when there is no handle; otherwise the native output is returned unchanged.
          val out = if (handle != 0L) MiniEngine.nativeEval(handle, code) else null
          main.post { result.success(out) }
        }
      }
      "nativeViewEvent" -> { // 平台视图里的事件回传给对应组件
        val key = call.argument<String>("key") ?: ""; val e = call.argument<String>("name") ?: ""; val detail = call.argument<String>("detail")
        run { h -> MiniEngine.nativeNativeViewEvent(h, key, e, detail) }
        result.success(null) }
      "back" -> {  // 返回键：组件先拦，没拦就交给引擎
        // Components get the back press first. Otherwise native handles it, and a frame is
        // requested either way.
        if (natives.goBack()) result.success(true)
        else engine.post {
          val handled = handle != 0L && MiniEngine.nativeBack(handle)
          requestFrame()
          main.post { result.success(handled) }
        }
      }
      "viewFrame" -> {  // 平台视图的一帧 RGBA 像素交给 native 组件
        val key = call.argument<String>("key") ?: ""
        val w = int("width"); val h = int("height"); val data = call.argument<ByteArray>("data")
        if (data != null && w > 0 && h > 0) {
          // RGBA is 4 bytes per pixel with a row stride of w * 4; e.g. 2x3 gives 24 bytes and
          // stride 8. Shorter data is skipped.
          val size = w * h * 4
          if (data.size >= size) {
            // The cached direct buffer is reused when large enough; otherwise a new one replaces
            // it, so it only grows.
            val buf = viewFrameBuf?.takeIf { it.capacity() >= size }
              ?: ByteBuffer.allocateDirect(size).also { viewFrameBuf = it }
            // After put, rewind returns position to 0; the limit stays at capacity from clear.
            buf.clear(); buf.put(data, 0, size).rewind()  // 跨 JNI 一次复制，直缓冲
            // Called on the main thread with the key, not the handle; a frame is requested only
            // when this returns true.
            if (MiniEngine.nativeViewFrameRgba(key, w, h, w * 4, buf))
              engine.post { requestFrame() }
          }
        }
        // Always replies null, including when the frame was dropped.
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Copied field by field into EngineCore.DeviceInfo in create.
   */
  data class DeviceInfo(val totalMem: Long, val lowRam: Boolean, val api: Int)

}
