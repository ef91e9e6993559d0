/*
 * The standard (QuickJS) mini-game view: a SurfaceView for the engine's frames with the native
 * chrome (capsule, safe area), touch, keys / IME, the showKeyboard bar, video, audio session and
 * memory warnings joined around one MiniGame handle. Every native call runs on the view's own
 * HandlerThread ("mini-game"), whose Choreographer pumps the engine; engine events are drained
 * there and handed to the UI thread through the dispatcher classes (ViewCommandTask,
 * MiniGameJsonTask, ...), which call the statics below.
 */
package dev.quavorio

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** 普通模式（QuickJS）的小游戏视图。 */
class MiniGameView(
    context: Context,
    private val dir: String,
    private val dataDir: String,
    private val options: String,
    tabBar: List<MiniCapsuleButton>?,
) : FrameLayout(context), MiniGameHosting {
    private val density = resources.displayMetrics.density
    private val main = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("mini-game").apply { start() }
    private val engine = Handler(thread.looper)
    private val opts = runCatching { JSONObject(options) }.getOrDefault(JSONObject())

    // engine thread only
    private var handle = 0L
    private var surface: Surface? = null
    private var scheduled = false
    private var firstFrame = false
    private var paused = false
    private var choreographer: Choreographer? = null
    private val frame = FrameCallbackDispatcher(1, this)
    @Volatile private var disposed = false

    // UI thread
    private var started = false
    private var insets: WindowInsets? = null

    private val sv: SurfaceView = SurfaceView(context).also {
        addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        it.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(holder: SurfaceHolder, f: Int, w: Int, h: Int) {
                engine.post(SurfaceTask(this@MiniGameView, holder.surface, 1))
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) = sync(MiniGameSupplier(this@MiniGameView, 2))
        })
    }

    private val chrome = GameChrome(
        this, opts.optBoolean("menuButton", true), true,
        tabBar ?: MiniCapsuleButton.fromOptions(options) ?: MiniCapsuleButton.DEFAULT,
        asFn1(MiniGameCallback(this, 1)),
    )
    private val navBar = NavBarReserve(this)
    private val audio = GameAudioSession(context, main, asFn1(MiniGameCallback(this, 0)))
    @Suppress("UNCHECKED_CAST")
    private val videoLazy = lazy(MiniGameSupplier(this, 1) as () -> GameVideo)
    private val video by videoLazy
    @Suppress("UNCHECKED_CAST")
    private val keyboardLazy = lazy(MiniGameSupplier(this, 0) as () -> GameKeyboard)
    private val keyboard by keyboardLazy
    private val ime = MiniIme(
        this,
        { dispatchNativeEvent(this, "textInput", JSONObject().put("text", it).toString()) },
        { dispatchNativeEvent(this, "keyInput", JSONObject().put("key", it).toString()) },
    )
    private val imeTracker = MiniKeyboard(
        this,
        { dispatchNativeEvent(this, "keyboardHeight", JSONObject().put("height", it.toDouble()).toString()) },
        { dispatchNativeEvent(this, "keyboardShift", JSONObject().put("offset", it.toDouble()).toString()) },
        { ime.onBlur(); dispatchNativeEvent(this, "keyboardHide", "{}") },
        { navBar.px },
    )
    /** 内存回收阶梯转给引擎。 */
    private val memory = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) { engine.post(IntArgRunnable(this@MiniGameView, level, 1)) }
        override fun onLowMemory() = onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        override fun onConfigurationChanged(c: Configuration) = Unit
    }

    private var onHostEvent: Function2<Any?, Any?, Any?>? = null
    private var onFirstFrame: Function0<Any?>? = null

    init {
        isFocusableInTouchMode = true
        opts.optString("deviceOrientation").takeIf { it.isNotEmpty() }?.let { main.post(DispatchRunnable(19, this, it)) }
    }

    override fun getView() = this

    override fun onResume() { audio.setForeground(true); engine.post(ViewCommandTask(this, 2)) }

    override fun onPause() { audio.setForeground(false); engine.post(ViewCommandTask(this, 9)) }

    override fun dispose() {
        if (disposed) return
        audio.release(); chrome.release(); releaseVideo(this); hideKeyboardLater(this)
        disposed = true
        engine.post(ViewCommandTask(this, 1))
    }

    override fun eval(js: String, callback: Function1<Any?, Any?>?) { engine.post(MultiActionRunnable(this, js, callback, 11)) }

    override fun hostReply(id: Int, ok: Boolean, dataJson: String) { engine.post(LayoutTask(this, id, ok, dataJson, 0)) }

    override fun dispatchEvent(name: String, dataJson: String) { engine.post(MiniGameViewCall(this, name, dataJson, 1)) }

    override fun setOnHostEvent(handler: Function2<Any?, Any?, Any?>?) { onHostEvent = handler }

    override fun getOnHostEvent() = onHostEvent

    override fun getOnFirstFrame() = onFirstFrame

    override fun setOnFirstFrame(callback: Function0<Any?>?) { onFirstFrame = callback }

    @Volatile private var debug = false
    @Volatile private var allowed = opts.optBoolean("debugAllowed", true)

    override fun getDebugMode() = debug

    override fun setDebugMode(debugMode: Boolean) { engine.post(MiniGameFlagTask(this, debugMode, 1)) }

    override fun getDebugAllowed() = allowed

    override fun setDebugAllowed(debugAllowed: Boolean) { allowed = debugAllowed; engine.post(MiniGameFlagTask(this, debugAllowed, 0)) }

    // —— Android view plumbing ——

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.registerComponentCallbacks(memory)
        post(ViewCommandTask(this, 7))
        requestApplyInsets()
    }

    override fun onDetachedFromWindow() {
        context.unregisterComponentCallbacks(memory)
        imeTracker.detach()
        super.onDetachedFromWindow()
    }

    override fun onApplyWindowInsets(i: WindowInsets): WindowInsets {
        insets = i
        post(ViewCommandTask(this, 3))
        return super.onApplyWindowInsets(i)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!started) post(ViewCommandTask(this, 6))
        else engine.post(ViewDrawTask(this, w, navBar.engineHeight(h), density, engineOptions(), 1))
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN && navBar.swallows(e.y, height)) return false
        val batch = GameTouch.pack(e, density) ?: return true
        engine.post(DispatchRunnable(16, this, batch))
        return true
    }

    override fun onCheckIsTextEditor() = ime.active

    override fun onCreateInputConnection(out: EditorInfo): InputConnection? = ime.create(out)

    override fun onKeyDown(keyCode: Int, event: KeyEvent) = ime.onKey(event) || super.onKeyDown(keyCode, event)

    private fun engineOptions(): String = JSONObject(options).also { chrome.withCapsule(it); chrome.withSafeArea(it) }.toString()

    private fun activity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
        return null
    }

    /** post 到引擎线程执行，最多等 1 秒。 */
    private fun sync(block: Function0<*>) {
        val latch = CountDownLatch(1)
        if (!engine.post(LatchTask(block, latch, 1))) return
        latch.await(1, TimeUnit.SECONDS)
    }

    /** 引擎线程：登记下一帧。 */
    private fun requestFrame() {
        if (scheduled || handle == 0L || disposed) return
        scheduled = true
        choreographer?.postFrameCallback(frame)
    }

    /** 引擎线程：取出引擎事件，按类型交给 UI 线程。 */
    private fun drain() {
        while (handle != 0L) {
            val j = MiniGame.nativePollEvent(handle) ?: break
            val ev = try { JSONObject(j) } catch (e: Exception) { continue }
            when (val type = ev.optString("type")) {
                "showKeyboard" -> main.post(MiniGameJsonTask(this, ev, 0))
                "updateKeyboard" -> main.post(MiniGameJsonTask(this, ev, 1))
                "hideKeyboard" -> main.post(ViewCommandTask(this, 10))
                "video" -> main.post(MiniGameJsonTask(this, ev, 2))
                "audioSession" -> main.post { audio.apply(ev) }
                "inputFocus" -> main.post { ime.onFocus(ev); imeTracker.onFocus(ev) }
                "inputValue" -> main.post { ime.onValue(ev) }
                "inputBlur" -> main.post { ime.onBlur(); imeTracker.onBlur() }
                "capsuleStyle" -> main.post(MiniGameFlagTask(this, ev.optBoolean("dark"), 2))
                "orientation" -> main.post(DispatchRunnable(19, this, ev.optString("value")))
                "hostCall" -> onHostEvent?.let { main.post(DispatchRunnable(20, it, ev)) }
                else -> onHostEvent?.let { main.post(MultiActionRunnable(it, type, ev, 10)) }
            }
        }
    }

    companion object {
        /** 读系统属性（android.os.SystemProperties 是隐藏 API，经反射读）；读不到为 null。 */
        @JvmStatic
        fun SystemProperties_get(key: String): String? = runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String?
        }.getOrNull()

        @Suppress("UNCHECKED_CAST")
        private fun <T> asFn1(f: Function1<*, *>) = f as (T) -> Unit

        // —— engine thread ——

        @JvmStatic
        fun createEngine(v: MiniGameView, w: Int, h: Int, density: Float, options: String) {
            if (v.disposed || v.handle != 0L) return
            v.choreographer = Choreographer.getInstance()
            v.handle = MiniGame.nativeCreate(v.dir, v.dataDir, w, h, density, options)
            if (v.handle == 0L) return
            if (v.paused) MiniGame.nativeSetBackground(v.handle, true)
            v.chrome.insets?.let { MiniGame.nativeSetSafeArea(v.handle, it[3], it[0], it[1], it[2]) }
            v.surface?.let { attachLater(v, it) }
            MiniGame.nativeMenuButton(v.handle)?.let { v.main.post(DispatchRunnable(18, v, it)) }
            v.drain(); v.requestFrame()
        }

        @JvmStatic
        fun resizeEngine(v: MiniGameView, w: Int, h: Int, density: Float, options: String) {
            if (v.handle == 0L) return
            MiniGame.nativeResize(v.handle, w, h, density, options)
            MiniGame.nativeMenuButton(v.handle)?.let { v.main.post(DispatchRunnable(18, v, it)) }
            v.requestFrame()
        }

        /** 引擎线程：窗口接到引擎上。 */
        @JvmStatic
        fun attachLater(v: MiniGameView, s: Surface) {
            if (v.handle != 0L) MiniGame.nativeAttachWindow(v.handle, s)
            v.requestFrame()
        }

        /** surfaceChanged：记下 surface，引擎已建就接上。 */
        @JvmStatic
        fun attachSurfaceLater(v: MiniGameView, s: Surface) { v.surface = s; attachLater(v, s) }

        @JvmStatic
        fun detachSurface(v: MiniGameView): Any {
            if (v.handle != 0L) MiniGame.nativeDetachWindow(v.handle)
            v.surface = null
            return Unit
        }

        /** 一次帧回调：泵引擎、取事件、有新画面就上屏。 */
        @JvmStatic
        fun frameTick(v: MiniGameView, nanos: Long) {
            v.scheduled = false
            if (v.handle == 0L || v.disposed) return
            val bits = MiniGame.nativePump(v.handle, nanos / 1000)
            if (bits and MiniGame.FRAME_EVENTS != 0) v.drain()
            if (bits and MiniGame.FRAME_NEW != 0) {
                if (v.surface != null) MiniGame.nativeBlit(v.handle)
                if (!v.firstFrame) { v.firstFrame = true; v.main.post(ViewCommandTask(v, 4)) }
            }
            if (bits and (MiniGame.FRAME_WANTS_MORE or MiniGame.FRAME_EVENTS) != 0) v.requestFrame()
        }

        @JvmStatic
        fun wakeFrame(v: MiniGameView) = v.requestFrame()

        @JvmStatic
        fun sendTouchBatch(v: MiniGameView, b: GameTouch.Batch) {
            if (v.handle == 0L) return
            MiniGame.nativeTouchBatch(v.handle, b.data, b.count, b.baseNanos / 1000)
            v.requestFrame()
        }

        @JvmStatic
        fun pauseEngine(v: MiniGameView) { v.paused = true; if (v.handle != 0L) MiniGame.nativeSetBackground(v.handle, true) }

        @JvmStatic
        fun resumeEngine(v: MiniGameView) {
            v.paused = false
            if (v.handle == 0L) return
            MiniGame.nativeSetBackground(v.handle, false); v.requestFrame()
        }

        @JvmStatic
        fun disposeEngine(v: MiniGameView) {
            v.choreographer?.removeFrameCallback(v.frame)
            if (v.handle != 0L) MiniGame.nativeDestroy(v.handle)
            v.handle = 0L; v.thread.quitSafely()
        }

        @JvmStatic
        fun trimMemoryOnEngine(v: MiniGameView, level: Int) { if (v.handle != 0L) { MiniGame.nativeMemoryWarning(v.handle, level); v.requestFrame() } }

        @JvmStatic
        fun replyHostCall(v: MiniGameView, id: Int, ok: Boolean, payload: String) {
            if (v.handle == 0L) return
            MiniGame.nativeHostReply(v.handle, id, ok, payload); v.requestFrame()
        }

        @JvmStatic
        fun dispatchEventLater(v: MiniGameView, name: String, payload: String) {
            if (v.handle == 0L) return
            MiniGame.nativeDispatchEvent(v.handle, name, payload); v.requestFrame()
        }

        @JvmStatic
        fun dispatchKeyboardEvent(v: MiniGameView, name: String, payload: String) = dispatchEventLater(v, name, payload)

        @JvmStatic
        fun dispatchVideoEvent(v: MiniGameView, name: String, payload: String) = dispatchEventLater(v, name, payload)

        @JvmStatic
        fun evalScript(v: MiniGameView, js: String, cb: Function1<Any?, Any?>?) {
            val r = if (v.handle != 0L) MiniGame.nativeEval(v.handle, js) else null
            if (cb != null) v.main.post(DispatchRunnable(17, cb, r ?: "null"))
        }

        @JvmStatic
        fun setDebugModeLater(v: MiniGameView, on: Boolean) {
            if (v.handle == 0L) return
            MiniGame.nativeSetDebug(v.handle, on); v.debug = MiniGame.nativeDebugEnabled(v.handle); v.requestFrame()
        }

        @JvmStatic
        fun setDebugAllowedLater(v: MiniGameView, allowed: Boolean) {
            if (v.handle == 0L) return
            MiniGame.nativeSetDebugAllowed(v.handle, allowed); v.debug = MiniGame.nativeDebugEnabled(v.handle)
        }

        @JvmStatic
        fun runEngineSync(block: Function0<*>, latch: CountDownLatch) {
            try { block.invoke() } finally { latch.countDown() }
        }

        // —— from any thread into the engine thread ——

        @JvmStatic
        fun setAudioInterruption(v: MiniGameView, interrupted: Boolean): Any =
            v.engine.post { if (v.handle != 0L) { MiniGame.nativeAudioInterruption(v.handle, interrupted); v.requestFrame() } }

        @JvmStatic
        fun postVideoEvent(v: MiniGameView, type: String, json: String): Any = v.engine.post(MiniGameViewCall(v, type, json, 2))

        @JvmStatic
        fun postKeyboardEvent(v: MiniGameView, type: String, json: String): Any = v.engine.post(MiniGameViewCall(v, type, json, 0))

        @JvmStatic
        fun dispatchNativeEvent(v: MiniGameView, name: String, payload: String): Any = v.engine.post(MiniGameViewCall(v, name, payload, 1))

        /** 胶囊按钮被点：作为 menuButton 事件交给宿主。 */
        @JvmStatic
        fun sendMenuAction(v: MiniGameView, action: String): Any =
            v.onHostEvent?.let { invokeHostEvent(it, "menuButton", JSONObject().put("action", action)) } ?: Unit

        // —— UI thread ——

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun invokeHostEvent(handler: Function2<*, *, *>, type: String, ev: JSONObject) {
            (handler as Function2<String, JSONObject, Any?>).invoke(type, ev)
        }

        @JvmStatic
        fun invokeHostCall(handler: (Any?, Any?) -> Any?, ev: JSONObject) = handler("hostCall", ev)

        @JvmStatic
        fun invokeEvalCallback(result: String, cb: (Any?) -> Any?) = cb(result)

        @JvmStatic
        fun revealScreen(v: MiniGameView) { if (!v.disposed) v.onFirstFrame?.invoke() }

        @JvmStatic
        fun placeCapsuleLater(v: MiniGameView, box: FloatArray) = v.chrome.placeCapsule(box)

        @JvmStatic
        fun setCapsuleDark(v: MiniGameView, dark: Boolean) { v.chrome.capsule?.dark = dark }

        /** 安全区 / 导航栏避让 / 键盘高度按最新 insets 重算。 */
        @JvmStatic
        fun applyInsetsLater(v: MiniGameView) {
            val i = v.insets ?: return
            v.imeTracker.onInsets(i)
            v.chrome.onInsets(i)?.let { s -> v.engine.post { if (v.handle != 0L) MiniGame.nativeSetSafeArea(v.handle, s[3], s[0], s[1], s[2]) } }
            if (v.navBar.update(i) && v.started) onSizeChangedLater(v)
        }

        private fun onSizeChangedLater(v: MiniGameView) =
            v.engine.post(ViewDrawTask(v, v.width, v.navBar.engineHeight(v.height), v.density, v.engineOptions(), 1))

        /** 按 deviceOrientation 锁屏幕方向。 */
        @JvmStatic
        fun lockOrientationAsync(v: MiniGameView, value: String) {
            v.activity()?.requestedOrientation = when (value) {
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        /** 视图已是要求的方向（或未要求）时才起引擎；否则等下一次尺寸变化。 */
        @JvmStatic
        fun startAfterOrientation(v: MiniGameView) {
            val landscape = v.width > v.height
            when (v.opts.optString("deviceOrientation")) {
                "landscape" -> if (!landscape && v.activity() != null) return
                "portrait" -> if (landscape && v.activity() != null) return
            }
            startLater(v)
        }

        @JvmStatic
        fun startLater(v: MiniGameView) {
            if (v.started || v.disposed || v.width <= 0 || v.height <= 0) return
            v.started = true
            v.engine.post(ViewDrawTask(v, v.width, v.navBar.engineHeight(v.height), v.density, v.engineOptions(), 0))
        }

        @JvmStatic
        fun initKeyboard(v: MiniGameView) { if (!v.disposed) v.imeTracker.attach() }

        @JvmStatic
        fun createKeyboard(v: MiniGameView) = GameKeyboard(v, MiniGameBinaryCall(v, 2))

        @JvmStatic
        fun createVideo(v: MiniGameView) = GameVideo(v, v.dir, asFn2(MiniGameBinaryCall(v, 0)))

        @Suppress("UNCHECKED_CAST")
        private fun asFn2(f: Function2<*, *, *>) = f as (String, String) -> Unit

        @JvmStatic
        fun showKeyboardLater(v: MiniGameView, ev: JSONObject) = v.keyboard.show(ev)

        @JvmStatic
        fun updateKeyboardEvent(v: MiniGameView, ev: JSONObject) = v.keyboard.update(ev)

        @JvmStatic
        fun hideKeyboardLater(v: MiniGameView) { if (v.keyboardLazy.isInitialized()) v.keyboard.hide() }

        @JvmStatic
        fun handleVideoEvent(v: MiniGameView, ev: JSONObject) {
            when (ev.optString("op")) {
                "requestFullScreen" -> v.navBar.videoFullscreen = true
                "exitFullScreen" -> v.navBar.videoFullscreen = false
            }
            v.video.handle(ev)
        }

        @JvmStatic
        fun releaseVideo(v: MiniGameView) { if (v.videoLazy.isInitialized()) v.video.release() }
    }
}
