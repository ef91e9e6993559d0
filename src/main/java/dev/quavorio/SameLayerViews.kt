/*
 * Embeds native-drawn components in the engine's page by keeping one slot per layout key. Layout
 * pushes create, reuse or destroy slots and pass them attributes and pixel boxes. invalidate
 * queues a key and schedules a single main-thread pass, which draws each dirty view into an ARGB
 * bitmap, copies it into a direct buffer and hands it to the engine. Events and self-produced
 * frames from components reach the engine through onEngine, and resolve maps component asset paths
 * onto the app directory or the wxfile sandbox.
 */
package dev.quavorio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import org.json.JSONObject

/**
 * 同层组件基建（宿主面）。
 *
 * 渲染路：实例 [onDraw] 画到 RGBA Bitmap → 直缓冲拷出 → `nativeViewFrameRgba` 交给引擎。
 * 脏重绘合批到主线程的下一次 post。
 */
internal class SameLayerViews(
    override val context: Context,
    private val onEngine: ((Long) -> Unit) -> Unit,
    private val density: () -> Float,
) : MiniSameLayerView.Host {

    /**
     * Pairs a live view with its last pushed pixel box; bitmap and buffer are allocated lazily in
     * drawDirty and replaced whenever that box changes.
     */
    class Slot(
        val view: MiniSameLayerView,
        var w: Int,
        var h: Int,
    ) {
        var bitmap: Bitmap? = null
        var buffer: ByteBuffer? = null
    }

    /** 注册表：标签 → 建实例的工厂（宿主构造注入）。 */
    val factories = LinkedHashMap<String, () -> MiniSameLayerView?>()

    private val slots = HashMap<String, Slot>()
    /**
     * Insertion-ordered, so views are redrawn in the order they were invalidated and repeat
     * invalidations of one key collapse into one draw.
     */
    private val dirty = LinkedHashSet<String>()
    /**
     * True while a drawDirty post is pending, so a burst of invalidations costs one post.
     */
    private var scheduled = false
    private val main = Handler(Looper.getMainLooper())

    /** 应用根目录：相对路径和 / 开头的路径在此解析 */
    var appDir: File? = null

    /** 当前页路径：相对路径解析的基准 */
    var route: String = ""

    /** 宿主给的 wxfile 沙盒根 */
    var wxfileRoot: File? = null

    /** 路径 → 磁盘文件：wxfile:// 走沙盒；其他带 :// 的不解析；相对路径先按当前页目录，再按根 */
    override fun resolve(path: String): File? {
        val p = path.trim()
        when {
            p.startsWith("wxfile://") -> {
                val root = wxfileRoot ?: return null
                val rel = p.removePrefix("wxfile://")
                if (rel.isEmpty() || rel.split('/').any { it == ".." || it == "." }) return null
                return File(root, rel).takeIf { it.isFile }
            }
            // Checked after the wxfile case, so sandbox paths still resolve when appDir is unset.
            appDir == null || p.isEmpty() || p.contains("://") -> return null
            p.startsWith("/") -> return File(appDir, p.substring(1)).takeIf { it.isFile && inAppDir(it) }
            else -> {
                // Route "pages/index/index" gives dir "pages/index", so "img/a.png" tries
                // appDir/pages/index/img/a.png first and then appDir/img/a.png; a route without
                // '/' skips straight to the root lookup.
                val dir = route.substringBeforeLast('/', "")
                return File(appDir, if (dir.isEmpty()) p else "$dir/$p")
                    .takeIf { dir.isNotEmpty() && it.isFile && inAppDir(it) }
                    ?: File(appDir, p).takeIf { it.isFile && inAppDir(it) }
            }
        }
    }

    /** 解析结果须落在应用根目录之内 */
    private fun inAppDir(f: File): Boolean {
        val base = appDir ?: return false
        val root = base.canonicalFile.path
        val target = f.canonicalFile.path
        // Appending the separator stops a sibling such as "/app2/x" from passing as inside root
        // "/app".
        return target == root || target.startsWith(root.trimEnd(File.separatorChar) + File.separator)
    }

    /** 上下文方法：contextClass.method */
    fun contextApis(): List<String> = factories.keys.flatMap { tag ->
        probe(tag)?.let { p -> p.contextMethods.map { "${p.contextClass}.$it" } }.orEmpty()
    }

    /** 需要接收手势的组件标签 */
    fun gestureTags(): List<String> = factories.keys.filter { probe(it)?.wantsGestures == true }

    /** 探针实例：只用来查 contextClass / 上下文方法 / 手势需求，按标签缓存 */
    private val probes = HashMap<String, MiniSameLayerView>()

    /**
     * Probes get no key or host; a factory that returns null is not cached, so it is retried on
     * the next lookup.
     */
    private fun probe(tag: String): MiniSameLayerView? {
        probes[tag]?.let { return it }
        val make = factories[tag] ?: return null
        val made = make() ?: return null
        probes[tag] = made
        return made
    }

    /** 组件暴露的上下文（原生控件那套）：contextId 解析到组件; 单例时免 contextId */
    fun contextCall(call: MiniHostCall, reply: MiniHostReply): Boolean {
        // A leading dot or no dot at all means this is not a context call, and returning false
        // leaves it to other handlers.
        val dot = call.api.indexOf('.')
        if (dot <= 0) return false
        val cls = call.api.substring(0, dot)
        val method = call.api.substring(dot + 1)
        val cid = call.args.optString("contextId")
        // "map@m1" yields "m1"; an id without '@' is used whole.
        val key = cid.substringAfter('@')
        val live = slots.values.map { it.view }
        // 精确 key 先；页面上只有一个实例时放宽
        val target = live.firstOrNull { it.contextClass == cls && (it.key == key || key.isEmpty()) }
            ?: live.firstOrNull { it.contextClass == cls && slots.size == 1 }
        if (target == null) {
            // Only a class seen by an earlier probe gets a failure reply; otherwise the call is
            // reported as unhandled.
            val any = probes.values.any { it.contextClass == cls }
            if (any) reply.fail("$method:fail 页面上没有 id 为 \"$key\" 的组件") else return false
            return true
        }
        if (!target.onContextCall(method, call.args, reply)) {
            reply.fail("$method:fail 当前宿主不支持")
        }
        return true
    }

    /** 布局推送：reconcile 槽位（建/复用/销毁）+ 触发重绘。 */
    fun onViews(ev: JSONObject) {
        // Updated only by a non-empty value, so pushes without it keep the previous sandbox root.
        ev.optString("wxfileRoot").takeIf { it.isNotEmpty() }?.let { wxfileRoot = File(it) }
        val views = ev.optJSONArray("views") ?: return
        val keep = HashSet<String>()
        for (i in 0 until views.length()) {
            val item = views.optJSONObject(i) ?: continue
            val key = item.optString("key")
            val box = item.optJSONArray("box")
            val px = box?.optInt(0) ?: 0
            val py = box?.optInt(1) ?: 0
            // A skipped entry is not added to keep, so an existing slot under that key is
            // destroyed below.
            if (key.isEmpty() || px <= 0 || py <= 0) continue
            keep.add(key)
            var slot = slots[key]
            // A new view receives onBox before its first onAttrs, and fresh forces that first
            // onAttrs even when attrs are empty.
            val fresh = slot == null
            if (slot == null) {
                val tag = item.optString("tag")
                val make = factories[tag] ?: continue
                val v = make() ?: continue
                v.key = key
                v.host = this
                slot = Slot(v, px, py)
                slots[key] = slot
                v.boxWidth = px
                v.boxHeight = py
                v.onBox(px, py)
            }
            // Logical width and height are refreshed on every push, apart from the pixel box.
            slot.view.width = item.optDouble("width", 0.0).toFloat()
            slot.view.height = item.optDouble("height", 0.0).toFloat()
            val attrs = item.optJSONObject("attrs") ?: JSONObject()
            // Folding callouts into attrs makes a callout change count as an attribute change.
            item.optJSONArray("callouts")?.let { attrs.put("__callouts", it.toString()) }
            // 新建或属性真变了才下发
            if (fresh || attrs.toString() != slot.view.attrs.toString()) {
                slot.view.attrs = attrs
                slot.view.onAttrs(attrs)
            }
            // For a new slot w and h already equal the box, so this runs only when a later push
            // resizes the view.
            if (slot.w != px || slot.h != py) {
                slot.w = px; slot.h = py
                slot.view.boxWidth = px
                slot.view.boxHeight = py
                slot.view.onBox(px, py)
                slot.view.invalidate()
            }
        }
        // 本次推送里不再出现的组件：销毁
        (slots.keys - keep).forEach { key ->
            slots.remove(key)?.let { it.view.host = null; it.view.onDetach(); it.bitmap?.recycle() }
            dirty.remove(key)
        }
    }

    fun onTap(ev: JSONObject) {
        slots[ev.optString("key")]?.view
            ?.onTap(ev.optDouble("x").toFloat(), ev.optDouble("y").toFloat())
    }

    /** 手势：按 phase 原样转给组件 */
    fun onTouch(ev: JSONObject) {
        slots[ev.optString("key")]?.view?.onTouch(
            ev.optString("phase"), ev.optInt("pointer"),
            ev.optDouble("x").toFloat(), ev.optDouble("y").toFloat(), ev.optLong("t")
        )
    }

    /**
     * Forwards to every live slot and never to probe instances.
     */
    fun pause() = slots.values.forEach { it.view.onPause() }

    fun resume() = slots.values.forEach { it.view.onResume() }

    /** 自测透视：重绘的「画 / 读出 / 交给引擎」三段耗时（毫秒）。 */
    private fun slowLog(key: String, slot: Slot, t0: Long, t1: Long, t2: Long, t3: Long) {
        // 每秒汇总一次：帧数、中位、最慢，并附上最慢一帧的三段耗时
        val frameMs = (t3 - t0) / 1e6
        // Times are nanoseconds, so dividing by 1e6 gives milliseconds; the breakdown is kept only
        // for the slowest frame of the window.
        if (stat.isEmpty() || frameMs > stat.max()) {
            worst = "画 %.1f / 读出 %.1f / 交给引擎 %.1f".format(
                (t1 - t0) / 1e6, (t2 - t1) / 1e6, (t3 - t2) / 1e6)
        }
        if (stat.isEmpty()) statAt = t0
        stat.add(frameMs)
        if (t3 - statAt < 1_000_000_000L) return
        // The window is shared by all keys, and the line names the key and size of the frame that
        // closed it; with 4 samples the median is sorted[2].
        val sorted = stat.sorted()
        Log.i("mini-render", "🗺 同层组件 $key %d 帧：中位 %.1fms 最慢 %.1fms（%s，%d×%d）"
            .format(stat.size, sorted[sorted.size / 2], sorted.last(), worst, slot.w, slot.h))
        stat.clear()
    }
    private var statAt = 0L
    private var worst = ""
    private val stat = ArrayList<Double>()

    private fun drawDirty() {
        // Cleared before drawing so invalidations raised inside onDraw schedule a fresh pass; the
        // snapshot pushes keys added meanwhile to that pass.
        scheduled = false
        val keys = dirty.toList()
        dirty.clear()
        for (key in keys) {
            val slot = slots[key] ?: continue
            var bmp = slot.bitmap
            // A 100×50 slot gets a 20000-byte buffer, with a row stride of 400 passed to the
            // engine.
            if (bmp == null || bmp.width != slot.w || bmp.height != slot.h) {
                bmp?.recycle()
                bmp = Bitmap.createBitmap(slot.w, slot.h, Bitmap.Config.ARGB_8888)
                slot.bitmap = bmp
                slot.buffer = ByteBuffer.allocateDirect(slot.w * slot.h * 4)
                    .order(ByteOrder.nativeOrder())
            }
            val t0 = System.nanoTime()
            bmp.eraseColor(Color.TRANSPARENT)
            // density 0：Canvas 不按密度缩放，逻辑像素与位图像素 1:1
            val canvas = Canvas(bmp).apply { setDensity(0) }
            slot.view.onDraw(canvas, slot.w, slot.h, density())
            val t1 = System.nanoTime()
            val buf = slot.buffer!!
            // copyPixelsToBuffer writes from the current position, and the second rewind lets the
            // engine read from the start.
            buf.rewind()
            bmp.copyPixelsToBuffer(buf)
            buf.rewind()
            val t2 = System.nanoTime()
            if (MiniEngine.nativeViewFrameRgba(key, slot.w, slot.h, slot.w * 4, buf))
                onEngine { onDrawDone(it) }
            slowLog(key, slot, t0, t1, t2, System.nanoTime())
        }
    }

    // ── 事件回投 ──────────────────────────────────────────────

    /** 组件 → 页面事件。 */
    override fun emit(v: MiniSameLayerView, name: String, detail: JSONObject) {
        // Key and payload are captured on the calling thread before the work is handed to
        // onEngine.
        val key = v.key
        val payload = detail.toString()
        onEngine { MiniEngine.nativeNativeViewEvent(it, key, name, payload) }
    }

    companion object {
        /** invalidate's main-thread pass (BackgroundRunnable). */
        @JvmStatic fun drawDirtyOf(v: SameLayerViews) = v.drawDirty()

        /** emit's onEngine block (ViewSlotLongCallback). */
        @JvmStatic fun emitNativeEvent(key: String, name: String, payload: String, engine: Long): Any =
            MiniEngine.nativeNativeViewEvent(engine, key, name, payload)

        /** contextEvent's onEngine block (StringArgDispatchFunction). */
        @JvmStatic fun dispatchContextEvent(json: String, engine: Long): Any =
            MiniEngine.nativeDispatchEvent(engine, "contextEvent", json)

        /** drawDirty's onEngine nudge once a slot's pixels are handed over; nothing to do on the engine thread (MappingDispatchCallback). */
        @JvmStatic fun onDrawDone(engine: Long): Any = Unit

        /** frame's onEngine nudge once a component's own frame is handed over (MappingDispatchCallback). */
        @JvmStatic fun onFrameDone(engine: Long): Any = Unit
    }

    /** 组件上下文事件：原样转给引擎。 */
    override fun contextEvent(payload: JSONObject) {
        val json = payload.toString()
        onEngine { dispatchContextEvent(json, it) }
    }

    /** 组件自己产出的一帧 RGBA：直接交给引擎。 */
    override fun frame(v: MiniSameLayerView, w: Int, h: Int, buf: ByteBuffer?) {
        buf ?: return
        val key = v.key
        // Bypasses the bitmap and dirty batching; the caller's buffer is sent with a stride of
        // w*4.
        buf.rewind()
        if (MiniEngine.nativeViewFrameRgba(key, w, h, w * 4, buf))
            onEngine { onFrameDone(it) }
    }

    /** invalidate → 合批到主线程下一次 post 重绘。 */
    override fun invalidate(view: MiniSameLayerView) {
        // Identity check ignores probes and views whose slot was destroyed or replaced under the
        // same key.
        if (slots[view.key]?.view !== view) return
        dirty.add(view.key)
        if (scheduled) return
        scheduled = true
        main.post { drawDirty() }
    }

    /**
     * Tags come back in registration order.
     */
    fun tags(): List<String> = factories.keys.toList()
}
