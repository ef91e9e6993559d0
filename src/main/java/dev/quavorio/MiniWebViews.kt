/*
 * Hosts native WebViews for the engine's <web-view> nodes inside a parent ViewGroup. The engine
 * drives it through two calls. onPage sets the current depth and route and destroys slots of
 * deeper or replaced pages. onViews creates or reuses a Slot per node, positions it and loads its
 * address only when that address changes. Each WebView sits inside a Shield, gets a JS bridge
 * object and the injected SHIM, and reports bridge calls, load, error and title changes back
 * through onEngine as native view events, while pause, resume, goBack and destroy act on the same
 * slots map.
 */
package dev.quavorio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.io.File
import java.util.HashSet
import java.util.LinkedHashMap

import org.json.JSONObject

/**
 * 小程序里的 <web-view>：宿主层持有原生 WebView。引擎每轮给一批 <web-view> 节点
 * （带布局快照：x/y/宽高/裁剪/遮罩），按 depth|route|key 对位复用 WebView；
 * 地址没变不重载，见 [onViews]。
 */
class MiniWebViews(
    private val parent: ViewGroup,
    private val onEngine: ((Long) -> Unit) -> Unit,
) {
    companion object {
        private const val TAG = "mini-render"

        /** Bridge.postMessage's main-thread step. */
        @JvmStatic fun dispatchMessage(w: MiniWebViews, b: Bridge, raw: String) = w.handle(b.slot, raw)

        /** Slot.emit's onEngine block (ViewSlotLongCallback). */
        @JvmStatic fun emitNativeViewEvent(key: String, name: String, json: String, engine: Long): Any =
            MiniEngine.nativeNativeViewEvent(engine, key, name, json)

        /**
         * 注入进加载页的 miniProgram shim。
         * 页面里拿到 wx.miniProgram（navigateTo/postMessage 等）和 WeixinJSBridge.invoke(invokeMiniProgramAPI)，
         * 调用经 __miniBridgeNative 发给宿主，回包由 __miniBridgeReply 按 id 分发给回调。
         */
        val SHIM: String = """
    (function(){
      if (window.__miniShim) return; window.__miniShim = true;
      var send = function(s){ window.__miniBridgeNative.postMessage(s); };
      window.__wxjs_environment = 'miniprogram';
      var cbs = {}, seq = 0;
      function call(api, arg, cb){
        if (api === 'getEnv') { if (cb) cb({ miniprogram: true }); return; }
        var a = {}; for (var k in (arg || {})) if (typeof arg[k] !== 'function') a[k] = arg[k];
        var id = ++seq; if (cb) cbs[id] = cb;
        send(JSON.stringify({ id: id, api: api, arg: a }));
      }
      window.__miniBridgeReply = function(id, res){ var c = cbs[id]; delete cbs[id]; if (c) c(res); };
      function api(name){ return function(o){ o = o || {}; call(name, o, function(res){
        var ok = /:ok${'$'}/.test(res && res.errMsg || '');
        if (ok && o.success) o.success(res); if (!ok && o.fail) o.fail(res); if (o.complete) o.complete(res); }); }; }
      if (!window.WeixinJSBridge) window.WeixinJSBridge = {
        invoke: function(name, arg, cb){
          if (name === 'invokeMiniProgramAPI') return call(arg && arg.name, (arg && arg.arg) || {}, function(res){ if (cb) cb({ err_msg: (res && res.errMsg) || '' }); });
          if (cb) cb({ err_msg: name + ':fail' });
        },
        on: function(){}, call: function(){}
      };
      window.wx = window.wx || {};
      if (!window.wx.miniProgram) window.wx.miniProgram = {
        navigateTo: api('navigateTo'), navigateBack: api('navigateBack'), redirectTo: api('redirectTo'),
        switchTab: api('switchTab'), reLaunch: api('reLaunch'),
        postMessage: function(o){ call('postMessage', { data: o && o.data }); },
        getEnv: function(cb){ if (cb) cb({ miniprogram: true }); }
      };
      try { document.dispatchEvent(new Event('WeixinJSBridgeReady')); } catch (e) {}
    })();
""".trimIndent()
    }

    /**
     * Main-looper handler; bridge calls are posted here so view and engine work happens on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 盾：masked 时拦下触摸，不落到网页。*/
    class Shield(c: Context) : FrameLayout(c) {
        // Set by place whenever mask is above zero; while true the Shield intercepts every touch
        // before its WebView child and consumes it in onTouchEvent.
        var masked = false
        override fun onInterceptTouchEvent(ev: MotionEvent) = masked
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent) = masked
    }

    /** 一个 <web-view> 的原生载体：外层 Shield 包着 WebView。*/
    inner class Slot(val id: String, val key: String, val depth: Int, val route: String) {
        val frame: Shield = Shield(context)
        val web: WebView = WebView(context)
        /** 当前加载的地址；地址没变就不重载。*/
        var url: String = ""
        /**
         * Raw src attribute, kept apart from url (which may be the engine's resolved url) so load
         * and error events report what the node declared.
         */
        var src: String = ""
        /**
         * setup runs before the WebView is attached so settings, clients and the bridge exist
         * before the first load; the frame starts with 0x0 params until place sizes it.
         */
        init {
            setup(this)
            frame.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            parent.addView(frame, FrameLayout.LayoutParams(0, 0))
        }
        /**
         * Removes the frame before destroying the WebView; callers must also drop the slot from
         * slots, as onPage and destroy do.
         */
        fun destroy() {
            parent.removeView(frame)
            web.stopLoading(); web.destroy()
        }
        /** 发事件回引擎：经 onEngine 拿到引擎句柄后交给 native。*/
        fun emit(name: String, detail: JSONObject) {
            // Serialized here, before the block goes to onEngine, so the block only captures the
            // key and a string.
            val json = detail.toString()
            onEngine { engine -> MiniEngine.nativeNativeViewEvent(engine, key, name, json) }
        }
    }

    /**
     * Keyed by depth|route|key; insertion order matters because goBack picks the last matching
     * entry.
     */
    private val slots = LinkedHashMap<String, Slot>()
    /**
     * Current page position set by onPage; every slot created by onViews takes the depth and route
     * that onPage last set.
     */
    private var depth = 0
    private var route = ""
    private val context: Context get() = parent.context

    /** 注册到网页 JS 的桥（__miniBridgeNative），消息转到主线程处理。*/
    inner class Bridge(internal val slot: Slot) {
        @JavascriptInterface
        fun postMessage(raw: String) {
            // JavascriptInterface methods are called on a WebView background thread, so the raw
            // message is posted to the main handler instead of being handled here.
            main.post(MultiActionRunnable(this@MiniWebViews, this, raw, 1))
        }
    }

    /** 网页调了桥：路由类 API 和 postMessage 作为事件回引擎，其余回 fail；带 id 的调用回包。*/
    private fun handle(slot: Slot, raw: String) {
        // Malformed JSON is dropped with no reply, so a page callback waiting on that id never
        // fires.
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // optInt gives 0 when id is missing; SHIM ids start at 1, so 0 means no reply is sent.
        val id = msg.optInt("id")
        val api = msg.optString("api")
        val arg = msg.optJSONObject("arg") ?: JSONObject()
        // Defaults to success and only the else branch turns it into a failure. Example: api
        // navigateTo gives errMsg "navigateTo:ok", which the SHIM's /:ok$/ test treats as success.
        var res = JSONObject().put("errMsg", "$api:ok")
        when (api) {
            "postMessage" -> slot.emit("message", JSONObject().put("data", arg.opt("data") ?: JSONObject.NULL))
            "navigateTo", "switchTab", "redirectTo", "navigateBack", "reLaunch" ->
                slot.emit("miniProgram", JSONObject().put("api", api).put("arg", arg))
            else -> {
                Log.w(TAG, "web-view：网页调了不支持的 wx.miniProgram.$api")
                res = JSONObject().put("errMsg", "$api:fail 不支持")
            }
        }
        // res is inserted as a JSON object literal, which is valid JavaScript, so the page
        // callback receives it as an object.
        if (id > 0) slot.web.evaluateJavascript("window.__miniBridgeReply && __miniBridgeReply($id, $res)", null)
    }

    /** 加载：以 / 开头的本地路径转成 file:// 地址（保留 ?query / #hash），其余原样交给 WebView。*/
    private fun load(slot: Slot, url: String) {
        val target = if (url.startsWith("/")) {
            val path = url.substringBefore('?').substringBefore('#')
            val q = url.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) url.length else it }
            Uri.fromFile(File(path)).toString() + url.substring(q)
        } else url
        // With neither url nor src there is nothing to load, and the previous page stays shown.
        if (target.isBlank()) return
        slot.web.loadUrl(target)
    }

    /** 把引擎给的布局快照套到 WebView 上（只在变了时动容器）。*/
    private fun place(slot: Slot, v: JSONObject, density: Float) {
        // Engine coordinates are in dp; multiplying by density gives pixels, truncated toward
        // zero.
        val x = (v.optDouble("x") * density).toInt()
        val y = (v.optDouble("y") * density).toInt()
        val w = (v.optDouble("width") * density).toInt()
        val h = (v.optDouble("height") * density).toInt()
        val lp = slot.frame.layoutParams as FrameLayout.LayoutParams
        // Layout params are reassigned only on change, because assigning them requests a new
        // layout pass.
        if (lp.leftMargin != x || lp.topMargin != y || lp.width != w || lp.height != h) {
            lp.leftMargin = x; lp.topMargin = y; lp.width = w; lp.height = h
            slot.frame.layoutParams = lp
        }
        val clip = v.optJSONObject("clip")
        val cw = (clip?.optDouble("width") ?: 0.0) * density
        val ch = (clip?.optDouble("height") ?: 0.0) * density
        // A missing clip object also yields 0 here, so a snapshot without clip hides the view.
        if (cw < 1 || ch < 1) {   // 全被裁掉
            slot.frame.visibility = View.INVISIBLE
            return
        }
        slot.frame.visibility = View.VISIBLE
        // clip cannot be null here because a null clip made cw 0 and returned above. Example at
        // density 2: view x=10 y=10 w=100 h=200 dp gives 20,20,200,400 px; clip x=10 y=60 w=100
        // h=150 gives Rect(0,100,200,400), and top > 0 so the clip is kept.
        val cx = (clip!!.optDouble("x") * density - x).toInt()
        val cy = (clip.optDouble("y") * density - y).toInt()
        // 裁剪区覆盖整个视图时不设裁剪。
        slot.frame.clipBounds = Rect(cx, cy, cx + cw.toInt(), cy + ch.toInt())
                .takeIf { it.left > 0 || it.top > 0 || it.right < w || it.bottom < h }
        // mask is the overlay opacity. For example, 0.5 gives alpha 127 black over the page, and
        // any positive value also blocks touches through Shield.masked.
        val mask = v.optDouble("mask", 0.0)
        slot.frame.masked = mask > 0
        if (mask > 0) slot.frame.foreground = ColorDrawable(
                Color.argb((mask * 255).toInt().coerceIn(0, 255), 0, 0, 0))
        else slot.frame.foreground = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setup(s: Slot) {
        s.web.setBackgroundColor(Color.WHITE)
        val st: WebSettings = s.web.settings
        st.javaScriptEnabled = true
        st.domStorageEnabled = true
        st.mediaPlaybackRequiresUserGesture = false
        st.allowFileAccess = true
        st.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Appends markers to the default user agent so the loaded page can tell it runs inside
        // this host.
        st.userAgentString = st.userAgentString + " miniProgram QuavoRio"
        // Registers Bridge under the name that the SHIM's send function calls.
        s.web.addJavascriptInterface(Bridge(s), "__miniBridgeNative")
        s.web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
                // 提前注入，让页面脚本（网页可能在加载最早就调 miniProgram）拿到 shim。
                v.evaluateJavascript(SHIM, null)
            }
            override fun onPageFinished(v: WebView, url: String) {
                v.evaluateJavascript(SHIM, null)   // 幂等
                // src 取原始值，为空时回落到实际加载的地址。
                s.emit("load", JSONObject().put("src", s.src.ifEmpty { url }))
            }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Subresource failures are ignored; only a failing main document produces an error
                // event.
                if (!req.isForMainFrame) return
                val reqUrl = req.url.toString()
                s.emit("error", JSONObject()
                        .put("url", s.src.ifEmpty { reqUrl })
                        .put("fullUrl", reqUrl)
                        .put("src", s.src.ifEmpty { reqUrl })
                        .put("errMsg", "${err.description}")
                        .put("errCode", err.errorCode))
            }
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the URL itself, including a URL with no
                // scheme.
                val scheme = req.url.scheme ?: return false
                if (scheme == "http" || scheme == "https" || scheme == "data" || scheme == "file" || scheme == "about") return false
                // 其他 scheme（weixin://、tel:、mailto: 等）交外部 App；打不开也不崩。
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, req.url)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // Returns true even when no app accepted the intent, so the WebView never tries to
                // load the unknown scheme.
                return true
            }
        }
        s.web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(v: WebView, title: String?) {
                val t = title?.trim().orEmpty()
                // Titles that start like an http or file address or a path are skipped, so only
                // non-address titles reach the engine.
                if (t.isNotEmpty() && !t.startsWith("http") && !t.startsWith("file:") && !t.startsWith("/"))
                    s.emit("titlechange", JSONObject().put("title", t))
            }
        }
    }

    /**
     * 一批 <web-view> 快照 → 按 depth|route|key 对位复用；地址没变就不重载。
     * 可以同时存在多个 web-view。
     */
    fun onViews(ev: JSONObject) {
        // Without a views array nothing changes, and existing slots are not hidden either.
        val arr = ev.optJSONArray("views") ?: return
        val density = context.resources.displayMetrics.density
        val kept = HashSet<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optJSONObject(i) ?: continue
            if (v.optString("tag") != "web-view") continue
            val key = v.optString("key")
            // Example: depth 2, route "pages/a", key "w1" gives "2|pages/a|w1"; the same key on
            // another page or depth gets its own slot.
            val sid = "$depth|$route|$key"
            kept.add(sid)
            var slot = slots[sid]
            if (slot == null) { slot = Slot(sid, key, depth, route); slots[sid] = slot }
            place(slot, v, density)
            val attrs = v.optJSONObject("attrs")
            val src = attrs?.optString("src") ?: ""
            // The engine's url field wins over attrs.src, while slot.src still records the raw
            // attribute.
            val resolved = v.optString("url").ifEmpty { src }
            // Compared with the last loaded value, so an unchanged address across batches never
            // reloads and the page keeps its own navigation state.
            if (resolved != slot.url) { slot.url = resolved; slot.src = src; load(slot, resolved) }
        }
        // 这一批里没有的 → 藏起来，离页时才销毁。
        for (s in slots.values) if (s.id !in kept) s.frame.visibility = View.GONE
    }

    /** 换页事件：更深的页或同层换了 route 的页上的 web-view 销毁。*/
    fun onPage(ev: JSONObject) {
        // Missing fields keep the previous values.
        depth = ev.optInt("depth", depth)
        route = ev.optString("route", route)
        // Example: returning from depth 3 to depth 2 with route "pages/a" destroys every depth-3
        // slot and any depth-2 slot of another route, while depth 0 and 1 slots survive.
        val dead = slots.values.filter { it.depth > depth || (it.depth == depth && it.route != route) }
        for (s in dead) { s.destroy(); slots.remove(s.id) }
    }

    /**
     * Forwards lifecycle to every WebView, hidden ones included.
     */
    fun pause() { for (s in slots.values) s.web.onPause() }
    fun resume() { for (s in slots.values) s.web.onResume() }

    /** 系统返回键：若网页有上一页，先让网页自己后退。*/
    fun goBack(): Boolean {
        // Only a visible slot on the current depth and route qualifies; among several, the most
        // recently inserted wins.
        val s = slots.values.lastOrNull { it.depth == depth && it.route == route && it.frame.visibility == View.VISIBLE } ?: return false
        // Returns false when the page has no history, leaving the back key to the caller.
        return s.web.canGoBack().also { if (it) s.web.goBack() }
    }

    /**
     * Empties the map so no destroyed slot is reused; a later onViews would create fresh slots.
     */
    fun destroy() {
        for (s in slots.values) s.destroy()
        slots.clear()
    }
}
