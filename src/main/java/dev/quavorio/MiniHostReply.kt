package dev.quavorio

import org.json.JSONObject

/**
 * 一次 API 调用的回复回调。
 */
interface MiniHostReply {
    /** API 成功；[data] 为回复载荷。 */
    fun success(data: JSONObject = JSONObject())

    /** API 失败；[message] 为错误信息，[extra] 为附加数据。 */
    fun fail(message: String, extra: JSONObject? = null)
}
