/*
 * Routes each engine host call through three tiers in order: a registered handler from apis, then
 * the built-in media APIs when builtin is on and the name is listed, then the caller's fallback.
 * If no tier takes the call, it fails with a not-implemented message. Every tier answers through
 * one reply object that sends a single terminal result back to the native engine via the session.
 */
package dev.quavorio

import android.app.Activity
import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** 宿主 API 路由：注册式/内置媒体/兜底。 */
class HostCallRouter(context: Context, private val session: EngineSession) {
    /** 注册式宿主 API：name -> handler。优先于内置媒体 API 与兜底。 */
    val apis = LinkedHashMap<String, MiniHostApi>()

    /** 是否处理内置媒体 API，默认 true；false 时交给兜底。 */
    var builtin = true

    private val media: MiniMediaApis by lazy(LazyThreadSafetyMode.NONE) { MiniMediaApis(context) }

    fun dispatch(ev: JSONObject, activity: Activity?, fallback: (MiniHostCall, MiniHostReply) -> Boolean = { _, _ -> false }) {
        val call = MiniHostCall.fromJson(ev)
        val reply = replyFor(call)

        apis[call.api]?.let { handler ->
            try {
                handler.handle(call, reply)
            } catch (e: Exception) {
                Log.w(TAG, "hostApis[${call.api}] 抛了异常：$e")
                reply.fail("${call.api}:fail ${e.message ?: e}")
            }
            return
        }

        if (builtin && call.api in MiniMediaApis.NAMES) {
            media.handle(activity, call, reply)
            return
        }

        // The fallback returns true when it took the call; the default returns false, which leads
        // to the failure reply.
        if (fallback(call, reply)) return
        reply.fail("${call.api}:fail 宿主没有实现")
    }

    /** 一次宿主 API 调用的回执，终态只触发一次。 */
    private fun replyFor(call: MiniHostCall) = object : MiniHostReply {
        private val done = AtomicBoolean(false)

        override fun success(result: JSONObject) = send(true, result)

        override fun fail(errMsg: String, extra: JSONObject?) {
            // Copies extra through its JSON text so adding errMsg leaves the caller's object
            // unchanged; a null extra yields only errMsg.
            val json = JSONObject(extra?.toString() ?: "{}").put("errMsg", errMsg)
            send(false, json)
        }

        private fun send(ok: Boolean, json: JSONObject) {
            // compareAndSet lets only the first success or fail reach the engine; later calls
            // return silently.
            if (!done.compareAndSet(false, true)) return
            session.run { handle -> MiniEngine.nativeHostReply(handle, call.id, ok, json.toString()) }
        }
    }

    /** 当前生效的 API 名清单。 */
    fun names(): List<String> =
        (apis.keys + if (builtin) MiniMediaApis.NAMES else emptyList()).toCollection(LinkedHashSet()).toList()

    private companion object {
        const val TAG = "mini-render"

        /** media's lazy initializer. */
        @JvmStatic fun fromContext(context: Context): MiniMediaApis = MiniMediaApis(context)

        /** dispatch's default fallback (HostCallRouterAdapter): takes no call. */
        @JvmStatic fun handle(call: MiniHostCall, reply: MiniHostReply): Boolean = false
    }
}
