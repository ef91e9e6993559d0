/*
 * Abstract base for same-layer elements that draw themselves on a canvas. The engine writes the
 * key, size, box and attrs, then drives the element through the on* callbacks. The element talks
 * back only through the internal Host: emitting events, pushing frames, requesting redraws,
 * resolving paths and forwarding context events. While host is null, those helpers do nothing, and
 * resolvePath and context return null.
 */
package dev.quavorio

import android.content.Context
import android.graphics.Canvas
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONException
import org.json.JSONObject

/**
 * 同层渲染元素的抽象基类。
 *
 * 子类在 [onDraw] 里自行绘制，通过 [Host] 与宿主交互（事件、帧、路径解析、重绘）。
 */
abstract class MiniSameLayerView {

    /**
     * Reading it before the engine assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var key: String
        internal set

    /** 由引擎写入：元素的逻辑尺寸。 */
    var width = 0f
        internal set
    var height = 0f
        internal set

    /** 布局盒尺寸。 */
    var boxWidth: Int = 0
        internal set
    var boxHeight: Int = 0
        internal set

    /** 页面给该元素的 attrs；子类按约定自取。 */
    var attrs = JSONObject()
        internal set

    /**
     * Set by the engine when attached; every outgoing call goes through it.
     */
    internal var host: Host? = null

    /** 未挂到宿主时为 null。 */
    val context: Context? get() = host?.context

    /** 本元素对应的页面 Context 类名；空串表示没有。子类重写。 */
    open val contextClass: String get() = ""

    /** 本元素的 Context 支持的命令名单。子类重写。 */
    open val contextMethods: List<String> get() = emptyList()

    /** 是否需要接收本元素上的触控流；默认不要。 */
    open val wantsGestures: Boolean get() = false

    /** attrs 变更后调用；默认只请求重绘。 */
    @Throws(JSONException::class)
    open fun onAttrs(attrs: JSONObject) {
        // Subclasses that override this without calling super lose the automatic redraw.
        invalidate()
    }

    /** 从宿主分离时调用。 */
    @Throws(InterruptedException::class)
    open fun onDetach() {}

    /** 布局盒尺寸变化时调用。 */
    open fun onBox(width: Int, height: Int) {}

    /**
     * width and height are passed by the caller and may differ from the logical width and height
     * fields.
     */
    abstract fun onDraw(canvas: Canvas, width: Int, height: Int, scale: Float)

    /** 所在页面离开前台时调用。 */
    open fun onPause() {}

    /** 所在页面回到前台时调用。 */
    open fun onResume() {}

    /** 点击（坐标相对本元素）。 */
    open fun onTap(x: Float, y: Float) {}

    /** 触控流：[phase] 为阶段，[pointer] 为指针编号，[time] 为时间戳。 */
    open fun onTouch(phase: String, pointer: Int, x: Float, y: Float, time: Long) {}

    /**
     * 接收页面 Context 的命令；返回 false 表示未处理。
     */
    open fun onContextCall(method: String, args: JSONObject, reply: MiniHostReply): Boolean = false

    /** 把 Context 事件交给宿主。 */
    fun dispatchContextEvent(payload: JSONObject) {
        host?.contextEvent(payload)
    }

    /** 向页面派发事件。 */
    fun emit(name: String, detail: JSONObject = JSONObject()) {
        host?.emit(this, name, detail)
    }

    /** 请求宿主重绘本元素。 */
    fun invalidate() {
        host?.invalidate(this)
    }

    /** 把一帧像素交给宿主。 */
    fun pushFrame(width: Int, height: Int, buf: ByteBuffer) {
        // The buffer is handed to the host as is; Host.frame also accepts null, but this path
        // always passes a buffer.
        host?.frame(this, width, height, buf)
    }

    /** 由宿主把页面路径解析成本地文件；未挂到宿主时为 null。 */
    fun resolvePath(path: String): File? = host?.resolve(path)

    /** 承载同层元素的宿主。 */
    internal interface Host {
        val context: Context?
        fun resolve(path: String): File?
        fun frame(view: MiniSameLayerView, w: Int, h: Int, buf: ByteBuffer?)
        fun emit(view: MiniSameLayerView, event: String, detail: JSONObject)
        fun invalidate(view: MiniSameLayerView)
        fun contextEvent(payload: JSONObject)
    }
}
