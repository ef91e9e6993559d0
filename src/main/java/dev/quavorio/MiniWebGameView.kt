/*
 * The high-performance mini-game view: the game's scripts run in a system WebView (V8) whose page
 * talks to the MiniWebGame native side through the `__mini` JavaScript interface; in the plus mode
 * the frames come from WebGamePlusRenderer, which replays the page's batches on its own surface.
 * A main-thread Choreographer loop (FrameCallbackDispatcher kind 2) moves the scripts the native
 * side queues into the page and its events to the host. Lifecycle steps, flags and replies are
 * posted through WebViewActionRunnable, WebViewFlagRunnable, LayoutTask and MultiActionRunnable.
 */
package dev.quavorio

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import java.net.URLConnection
import org.json.JSONObject

/** 高性能（+）模式的小游戏视图：系统 WebView 跑游戏 js。 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class MiniWebGameView(
    context: Context,
    private val dir: String,
    private val dataDir: String,
    private val options: String,
    private val plus: Boolean,
    tabBar: List<MiniCapsuleButton>?,
) : FrameLayout(context), MiniGameHosting {
    private val density = resources.displayMetrics.density
    private val main = Handler(Looper.getMainLooper())
    private val opts = runCatching { JSONObject(options) }.getOrDefault(JSONObject())
    private var handle = 0L
    private var paused = false
    private var scheduled = false
    private var disposed = false
    /** 宿主发给页面、页面按名取走的事件数据。 */
    private val hostEvents = HashMap<String, String>()

    private val renderer = if (plus) WebGamePlusRenderer(this, dir, dataDir) else null

    private val webView = WebView(context).also {
        it.settings.javaScriptEnabled = true
        it.settings.allowFileAccess = true
        it.addJavascriptInterface(Bridge(), "__mini")
        it.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                val bytes = if (handle != 0L) MiniWebGame.INSTANCE.nativeResource(handle, url) else null
                return bytes?.let { b -> WebResourceResponse(URLConnection.guessContentTypeFromName(url), null, ByteArrayInputStream(b)) }
            }
            override fun onPageFinished(view: WebView, url: String) { if (!plus) main.post(WebViewFlagRunnable(this@MiniWebGameView, true, 0)) }
        }
        // 高性能+ 由回放端上屏，WebView 跑脚本、收触摸，但透明不可见
        if (plus) it.alpha = 0f else it.visibility = View.INVISIBLE
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    private val chrome = GameChrome(
        this, opts.optBoolean("menuButton", true), true,
        tabBar ?: MiniCapsuleButton.fromOptions(options) ?: MiniCapsuleButton.DEFAULT,
        { action -> postEvent(this, "menuButton", JSONObject().put("action", action).toString()) },
    )
    private val frame = FrameCallbackDispatcher(2, this)

    private var onHostEvent: Function2<Any?, Any?, Any?>? = null
    private var onFirstFrame: Function0<Any?>? = null
    private var debugAllowed = opts.optBoolean("debugAllowed", true)

    init {
        renderer?.evalJS = { js -> webView.evaluateJavascript(js, null) }
        renderer?.onFirstFrame = { onFirstFrame?.invoke() }
    }

    /** 页面可调的原生接口（JS 线程）。 */
    private inner class Bridge {
        private val post = WebGameFunction(this@MiniWebGameView, 0)
        private val take = WebGameFunction(this@MiniWebGameView, 1)
        private val dispatch = WebGameBiFunction(this@MiniWebGameView, 0)
        private val event = WebGameBiFunction(this@MiniWebGameView, 1)
        private val call = WebGameBiFunction(this@MiniWebGameView, 2)
        @JavascriptInterface fun post(data: String) { post.invoke(data) }
        @JavascriptInterface fun takeEvent(name: String) = take.invoke(name) as String?
        @JavascriptInterface fun dispatch(name: String, data: String) { dispatch.invoke(name, data) }
        @JavascriptInterface fun event(name: String, data: String) { event.invoke(name, data) }
        @JavascriptInterface fun call(method: String, params: String) = call.invoke(method, params) as String?
        @JavascriptInterface fun state() = WebViewValueSupplier(this@MiniWebGameView, 0).invoke() as String
        @JavascriptInterface fun renderMode() = WebViewValueSupplier(this@MiniWebGameView, 1).invoke() as String
        @JavascriptInterface fun hasFocus() = WebViewValueSupplier(this@MiniWebGameView, 2).invoke() as Boolean
        @JavascriptInterface fun replay(b64: String) { renderer?.replayAsync(b64) }
        @JavascriptInterface fun replaySync(b64: String) = renderer?.replaySync(b64) ?: ""
    }

    override fun getView() = this

    override fun onResume() { main.post(WebViewActionRunnable(this, 2)) }

    override fun onPause() { main.post(WebViewActionRunnable(this, 3)) }

    override fun dispose() { onDestroyTask(this) }

    override fun eval(js: String, callback: Function1<Any?, Any?>?) { main.post(MultiActionRunnable(this, callback, js)) }

    override fun hostReply(id: Int, ok: Boolean, dataJson: String) { main.post(LayoutTask(this, id, ok, dataJson, 1)) }

    override fun dispatchEvent(name: String, dataJson: String) { dispatchEvent(this, name, dataJson) }

    override fun setOnHostEvent(handler: Function2<Any?, Any?, Any?>?) { onHostEvent = handler }

    override fun getOnHostEvent() = onHostEvent

    override fun getOnFirstFrame() = onFirstFrame

    override fun setOnFirstFrame(callback: Function0<Any?>?) { onFirstFrame = callback }

    override fun getDebugMode() = handle != 0L && MiniWebGame.INSTANCE.nativeDebugEnabled(handle)

    override fun setDebugMode(debugMode: Boolean) { if (handle != 0L) MiniWebGame.INSTANCE.nativeSetDebug(handle, debugMode) }

    override fun getDebugAllowed() = debugAllowed

    override fun setDebugAllowed(allowed: Boolean) {
        debugAllowed = allowed
        if (handle != 0L) MiniWebGame.INSTANCE.nativeSetDebugAllowed(handle, allowed)
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(WebViewActionRunnable(this, 0)) }

    override fun onDetachedFromWindow() { onDetachTask(this); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (handle == 0L || w <= 0 || h <= 0) return
        MiniWebGame.INSTANCE.nativeResize(handle, w, h, density, dataDir)
        renderer?.resize(w, h, density, options)
        placeCapsule()
    }

    override fun onApplyWindowInsets(i: WindowInsets): WindowInsets {
        chrome.onInsets(i)?.let { s ->
            if (handle != 0L) MiniWebGame.INSTANCE.nativeSetSafeArea(handle, s[2], s[3], s[1], s[0])
            renderer?.setSafeArea(s[0], s[2], s[3], s[1])
            placeCapsule()
        }
        return super.onApplyWindowInsets(i)
    }

    private fun placeCapsule() { if (handle != 0L) chrome.placeCapsule(MiniWebGame.INSTANCE.nativeMenuButton(handle)) }

    private fun requestFrame() {
        if (scheduled || paused || disposed || handle == 0L) return
        scheduled = true
        Choreographer.getInstance().postFrameCallback(frame)
    }

    private fun engineOptions(): String = JSONObject(options).also { chrome.withCapsule(it); chrome.withSafeArea(it) }.toString()

    companion object {
        /** 一帧：把原生端排队的脚本送进页面，把它的事件交给宿主。 */
        @JvmStatic
        fun frameTick(v: MiniWebGameView, nanos: Long) {
            v.scheduled = false
            if (v.handle == 0L || v.disposed) return
            val native = MiniWebGame.INSTANCE
            var busy = false
            while (native.nativePending(v.handle)) native.nativeTakeJs(v.handle)?.let { busy = true; v.webView.evaluateJavascript(it, null) }
            while (true) {
                val j = native.nativeTakeEvent(v.handle) ?: break
                busy = true
                val ev = try { JSONObject(j) } catch (e: Exception) { continue }
                v.onHostEvent?.let { MiniGameView.invokeHostEvent(it, ev.optString("type"), ev) }
            }
            // 原生端只在被调用后产生脚本 / 事件：这一帧有活才续登下一帧，调用方（post、回复、派发）会再唤醒
            if (busy) v.requestFrame()
        }

        @JvmStatic
        fun onAttachTask(v: MiniWebGameView) {
            if (v.disposed || v.handle != 0L) return
            val id = v.opts.optString("appId")
            v.handle = MiniWebGame.INSTANCE.nativeCreate(id, v.opts.optString("version"), v.width, v.height, v.density, v.dir)
            if (v.handle == 0L) return
            MiniWebGame.INSTANCE.nativeSetDebugAllowed(v.handle, v.debugAllowed)
            v.placeCapsule()
            v.renderer?.start(v.width, v.height, v.density, v.engineOptions())
            v.webView.loadDataWithBaseURL("file://${v.dir}/", "<script src=\"game.js\"></script>", "text/html", "utf-8", null)
            v.requestFrame()
        }

        @JvmStatic
        fun onDetachTask(v: MiniWebGameView) {
            Choreographer.getInstance().removeFrameCallback(v.frame)
            v.scheduled = false
        }

        @JvmStatic
        fun onResumeTask(v: MiniWebGameView) = applyPaused(v, false)

        @JvmStatic
        fun onPauseTask(v: MiniWebGameView) = applyPaused(v, true)

        @JvmStatic
        fun onDestroyTask(v: MiniWebGameView) {
            if (v.disposed) return
            onDetachTask(v)
            v.disposed = true
            v.renderer?.dispose()
            v.chrome.release()
            v.webView.destroy()
            if (v.handle != 0L) MiniWebGame.INSTANCE.nativeDestroy(v.handle)
            v.handle = 0L
        }

        @JvmStatic
        fun applyPaused(v: MiniWebGameView, paused: Boolean) {
            if (v.disposed || v.paused == paused) return
            v.paused = paused
            if (paused) v.webView.onPause() else v.webView.onResume()
            if (v.handle != 0L) MiniWebGame.INSTANCE.nativeSetBackground(v.handle, paused)
            v.renderer?.setBackground(paused)
            v.requestFrame()
        }

        /** 普通高性能模式：页面加载完才显示 WebView，并通知首帧。 */
        @JvmStatic
        fun applyVisibility(v: MiniWebGameView, visible: Boolean) {
            v.webView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (visible && !v.disposed) v.onFirstFrame?.invoke()
        }

        @JvmStatic
        fun replyHostCall(v: MiniWebGameView, id: Int, ok: Boolean, payload: String) {
            if (v.handle != 0L) MiniWebGame.INSTANCE.nativeHostReply(v.handle, id, ok, payload)
            v.requestFrame()
        }

        @JvmStatic
        fun evaluateScriptOnUi(v: MiniWebGameView, cb: Function1<*, *>?, js: String) {
            if (!v.disposed) @Suppress("UNCHECKED_CAST") v.webView.evaluateJavascript(js, StringValueCallbackAdapter(cb) as ValueCallback<String>)
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun deliverScriptResult(value: String?, cb: Function1<*, *>?) { (cb as Function1<Any?, Any?>?)?.invoke(value) }

        @JvmStatic
        fun dispatchEventOnUi(v: MiniWebGameView, name: String, data: String) {
            if (v.handle == 0L) return
            synchronized(v.hostEvents) { v.hostEvents[name] = data }
            MiniWebGame.INSTANCE.nativeDispatchEvent(v.handle, name, data)
            v.requestFrame()
        }

        // —— JS 线程（页面经 __mini 调来） ——

        @JvmStatic
        fun postNative(v: MiniWebGameView, data: String): Any =
            v.main.post { if (v.handle != 0L) { MiniWebGame.INSTANCE.nativePost(v.handle, data); v.requestFrame() } }

        @JvmStatic
        fun takeEvent(v: MiniWebGameView, name: String): String? = synchronized(v.hostEvents) { v.hostEvents.remove(name) }

        @JvmStatic
        fun dispatchEvent(v: MiniWebGameView, name: String, data: String): Any = v.main.post(MultiActionRunnable(v, name, data, 15))

        /** 页面发给宿主的事件（如 hostCall、exit），在主线程交给宿主。 */
        @JvmStatic
        fun postEvent(v: MiniWebGameView, name: String, data: String): Any {
            val ev = try { JSONObject(data) } catch (e: Exception) { JSONObject() }
            return v.main.post { v.onHostEvent?.let { if (!v.disposed) MiniGameView.invokeHostEvent(it, name, ev) } }
        }

        @JvmStatic
        fun callNative(v: MiniWebGameView, method: String, params: String): String? {
            val h = v.handle
            if (h == 0L) return null
            val r = MiniWebGame.INSTANCE.nativeCall(h, JSONObject().put("method", method).put("params", params).toString())
            v.main.post { v.requestFrame() }
            return r
        }

        @JvmStatic
        fun webGameState(v: MiniWebGameView): String =
            JSONObject().put("paused", v.paused).put("plus", v.plus).put("ready", v.handle != 0L).toString()

        @JvmStatic
        fun renderModeDescription(v: MiniWebGameView) = if (v.plus) "高性能+（系统 WebView 的 V8 + 引擎上屏）" else "高性能（系统 WebView，V8）"

        @JvmStatic
        fun hasInputFocus(v: MiniWebGameView) = v.webView.hasFocus()
    }
}
