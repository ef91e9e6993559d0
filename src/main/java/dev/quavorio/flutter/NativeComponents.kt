/*
 * Sits between the engine's upstream frame list and the Dart side. filter walks each frame and
 * sends gesture frames and namespaced host calls for locally registered tags to SameLayerViews. It
 * feeds page and nativeViews frames to a lazily created MiniWebViews, and drops the views it
 * handles before passing frames on. options appends the enabled capabilities to the host's JSON
 * lists, and lifecycle, goBack and dispose forward host events. lastPage and dartViewsEmpty carry
 * state from one frame to the next, so frames must be filtered in arrival order.
 */
package dev.quavorio.flutter

import dev.quavorio.MiniCameraView
import dev.quavorio.MiniEngine
import dev.quavorio.MiniHostCall
import dev.quavorio.MiniHostReply
import dev.quavorio.MiniLivePusherView
import dev.quavorio.MiniMapView
import dev.quavorio.MiniWebViews
import dev.quavorio.SameLayerViews
import android.content.Context
import android.view.ViewGroup
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 原生组件层：从上行帧里截下同层视图（地图 / 相机类）、原生 web-view 与带命名空间的
 * 宿主调用，交给本地视图处理。可用项只看 [map] / [webView] / [cameras]。
 */
internal class NativeComponents(
    context: Context,
    private val onEngine: ((Long) -> Unit) -> Unit,
    private val map: Boolean,
    private val webView: Boolean,
    private val cameras: List<String>,
    private val overlay: () -> ViewGroup?,
) {
    companion object {
        /** 地图宿主 API：[MiniMapView.contextMethods] 逐项加 `MapContext.` 前缀，每次读取时现算。 */
        val MAP_APIS: List<String>
            get() = MiniMapView().contextMethods.map { "MapContext.$it" }
    }

    /**
     * Density is passed as a lambda, so it is read from resources when invoked rather than fixed
     * at construction.
     */
    private val sameLayer = SameLayerViews(context, onEngine) { context.resources.displayMetrics.density }
    /**
     * Stays null until web() first succeeds; dispose resets it, so a later nativeViews frame
     * carrying a web-view tag builds a fresh instance.
     */
    private var webViews: MiniWebViews? = null

    /** 已下发的 `type:page`，供按需新建的 web-view 回放。 */
    private var lastPage: JSONObject? = null

    /** 上一帧摘掉 web-view 后的 `views` 是否为空；连续的空帧只下发第一帧。 */
    private var dartViewsEmpty = true

    /**
     * The factory keys are the gate used by filter: only gesture frames and sameLayerViews entries
     * whose tag has a factory here are taken over, so an unrecognised tag in cameras leaves those
     * frames untouched.
     */
    init {
        // 地图走 sameLayerViews + sameLayerGestures，需注册视图工厂。
        if (map) sameLayer.factories["map"] = { MiniMapView() }

        // 相机类只注册开关打开的 tag（`camera` / `live-pusher` / `voip-room`），其余忽略。
        for (tag in cameras) when (tag) {
            "voip-room" -> sameLayer.factories[tag] = { MiniCameraView("voip-room") }
            "camera" -> sameLayer.factories[tag] = { MiniCameraView("camera") }
            "live-pusher" -> sameLayer.factories[tag] = { MiniLivePusherView() }
        }
    }

    /** 把带命名空间的宿主调用交给同层视图处理，经 [onEngine] 回执。 */
    private fun contextCall(json: JSONObject) {
        val hf = json.optJSONObject("files")
        val call = MiniHostCall(
            json.optInt("id"),
            json.optString("api"),
            // 无 args 时给空对象。
            json.optJSONObject("args") ?: JSONObject(),
            json.optString("tempDir"),
            hf?.keys()?.asSequence()?.associateWith { hf.optString(it) } ?: emptyMap(),
        )
        // Shared by both reply paths, so whichever of success or fail comes first wins;
        // compareAndSet keeps that true across threads.
        val done = AtomicBoolean(false)
        val resp = object : MiniHostReply {
            override fun success(result: JSONObject) = respond(true, result)
            // extra is copied by a string round-trip, so adding errMsg leaves the caller's object
            // unchanged; a null extra yields an object holding only errMsg.
            override fun fail(errMsg: String, extra: JSONObject?) =
                respond(false, JSONObject(extra?.toString() ?: "{}").put("errMsg", errMsg))

            // 只回执一次。
            private fun respond(success: Boolean, result: JSONObject) {
                if (!done.compareAndSet(false, true)) return
                val payload = result.toString()
                onEngine { engine -> MiniEngine.nativeHostReply(engine, call.id, success, payload) }
            }
        }
        // 无处理器认领时一律自己回 fail，避免挂起。
        if (!sameLayer.contextCall(call, resp)) {
            // The engine then gets success=false for this id, with errMsg starting with the api
            // name followed by ":fail".
            resp.fail("${call.api}:fail 宿主没有实现")
        }
    }

    /** 摘掉 JSON 数组 [key] 中命中 [drop] 的项（项 null 亦摘）；无该 key 原样返回。 */
    private fun strip(json: JSONObject, key: String, drop: (JSONObject) -> Boolean): String {
        // json is changed in place by replacing the array before serializing; kept items keep
        // their order, e.g. views [{tag:map},{tag:video}] with a map-dropping predicate becomes
        // [{tag:video}].
        val arr = json.optJSONArray(key) ?: return json.toString()
        return json.put(key, JSONArray().also {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                if (!drop(item)) it.put(item)
            }
        }).toString()
    }

    /** 从原帧 `{"type":"X", ...}` 直接抠出类型，免整帧 `JSONObject` 解析；找不到给空串。 */
    private fun typeOf(upstream: String): String {
        // For {"type":"page"} the needle starts at 1, i becomes 9 after skipping its 8 characters,
        // j finds the closing quote at 13, giving "page"; with no closing quote j is -1 < i and
        // the result is empty.
        var i = upstream.indexOf("\"type\":\"")
        if (i < 0) return ""
        i += 8
        val j = upstream.indexOf('"', i)
        return upstream.substring(i, if (j < i) i else j)
    }

    /**
     * Returns null without caching when the capability is off or overlay() has no container yet,
     * so a later call can retry; a new instance is handed lastPage before first use.
     */
    private fun web(): MiniWebViews? {
        if (!webView) return null
        webViews?.let { return it }
        return (overlay() ?: return null).let { MiniWebViews(it, onEngine) }
            .also { webViews = it }
            .apply { lastPage?.let { onPage(it) } }
    }

    /** 释放 [web] 建的原生 WebView 并清空引用。 */
    fun dispose() {
        webViews?.destroy()
        webViews = null
    }

    /** 按能力白名单摘组件；全关时短路原样返回。 */
    fun filter(list: List<String>): List<String> {
        if (!map && !webView && cameras.isEmpty()) return list
        return list.mapNotNull { upstream ->
            when (typeOf(upstream)) {
                "nativeViewTap", "nativeViewTouch" -> {
                    // 已注册同层 tag 的手势帧交给本地视图，不再上行；其余透传。
                    val json = JSONObject(upstream)
                    // Gesture frames are parsed fully only here; tags with no factory, which is
                    // every tag when map and cameras are both off, go upstream unchanged.
                    if (sameLayer.factories.containsKey(json.optString("tag"))) {
                        if (typeOf(upstream) == "nativeViewTap") sameLayer.onTap(json) else sameLayer.onTouch(json)
                        null
                    } else upstream
                }
                // `api` 带命名空间（`MapContext.` / `CameraContext.` / `LivePusherContext.`）
                // 且对应能力已开时归 contextCall，其余原样透传。
                "hostCall" -> {
                    val json = JSONObject(upstream)
                    val api = json.optString("api")
                    // Example: CameraContext.* and LivePusherContext.* are both claimed whenever
                    // cameras is non-empty, even if it lists only "camera"; MapContext.* requires
                    // map.
                    val namespaced = (api.startsWith("MapContext.") && map) ||
                        ((api.startsWith("CameraContext.") || api.startsWith("LivePusherContext."))
                            && cameras.isNotEmpty())
                    if (namespaced) { contextCall(json); null } else upstream
                }
                "page" -> {
                    // 记下路由与最近一页，供按需新建的 web-view 回放。
                    val page = JSONObject(upstream).also {
                        sameLayer.route = it.optString("route")
                        lastPage = it
                    }
                    // Only an existing web-view layer is notified here; one created later gets
                    // this page through lastPage in web().
                    webViews?.onPage(page)
                    upstream
                }
                "sameLayerViews" -> {
                    val json = JSONObject(upstream).also { sameLayer.onViews(it) }
                    // SameLayerViews sees the full list, while the forwarded frame keeps only
                    // views whose tag has no local factory.
                    strip(json, "views") { sameLayer.factories.containsKey(it.optString("tag")) }
                }
                "nativeViews" -> {
                    // 见 [dartViewsEmpty]：仅连续的空帧被抑制，其余一律放行。
                    val json = JSONObject(upstream).also {
                        // A web-view layer is created only when the raw frame text contains a
                        // web-view tag; otherwise the frame reaches an existing layer or none.
                        val views = webViews ?: if (upstream.contains("\"tag\":\"web-view\"")) web() else null
                        views?.onViews(it)
                    }
                    if (!webView) upstream
                    else {
                        val stripped = strip(json, "views") { it.optString("tag") == "web-view" }
                        // strip replaced the array in json, so this measures what remains. Trace
                        // from the initial true: [web-view] and then [] are both suppressed,
                        // [video] is forwarded and clears the flag, then the next [web-view]
                        // forwards an empty list once and sets it again.
                        val empty = (json.optJSONArray("views")?.length() ?: 0) == 0
                        stripped.takeIf { !empty || !dartViewsEmpty }
                            .also { dartViewsEmpty = empty }
                    }
                }
                else -> upstream
            }
        }
    }

    /** 优先回退 web-view，无则 false 交给默认返回。 */
    fun goBack(): Boolean = webViews?.goBack() ?: false

    /** 宿主生命周期转发：0 恢复、1 暂停 web-view 与同层视图。 */
    fun lifecycle(state: Int) {
        // Any other state value is ignored.
        when (state) {
            0 -> { webViews?.resume(); sameLayer.resume() }
            1 -> { webViews?.pause(); sameLayer.pause() }
        }
    }

    /**
     * 把已开能力**追加**进 `sameLayer` / `sameLayerGestures` / `hostApis` / `nativeComponents`
     * 清单（`sameLayer` 已含 `video` 时补 `live-player`）；已有项去重保留，缺组时新建。
     * 解析失败原样返回。
     */
    fun options(json: String): String {
        return try {
            val root = JSONObject(json)

            fun add(key: String, vararg items: String) {
                val arr = root.optJSONArray(key) ?: JSONArray().also { root.put(key, it) }
                // Items already present are left in place and only missing ones appended, so
                // running options twice yields the same lists.
                val existing = (0 until arr.length()).map { arr.optString(it) }.toSet()
                items.filter { it !in existing }.forEach { arr.put(it) }
            }

            val sameLayerTags = root.optJSONArray("sameLayer")
            // Example: sameLayer ["video"] becomes ["video","live-player"] even when every
            // capability switch is off.
            if (sameLayerTags != null && (0 until sameLayerTags.length()).any { sameLayerTags.optString(it) == "video" }) {
                add("sameLayer", "live-player")
            }
            if (map) {
                add("sameLayer", "map")
                add("sameLayerGestures", "map")
                add("hostApis", *MAP_APIS.toTypedArray())
            }
            if (webView) {
                add("nativeComponents", "web-view")
            }
            if (cameras.isNotEmpty()) {
                add("sameLayer", *cameras.toTypedArray())
                // MapContext entries are left out here because they are advertised only under the
                // map switch.
                add("hostApis", *sameLayer.contextApis().filter { !it.startsWith("MapContext.") }.toTypedArray())
            }
            root.toString()
        } catch (e: JSONException) {
            // Any JSONException, including input that is not a JSON object, returns the input
            // string unchanged.
            json
        }
    }

    /** 设置同层视图使用的应用目录。 */
    fun setAppDir(dir: String) { sameLayer.appDir = File(dir) }
}
