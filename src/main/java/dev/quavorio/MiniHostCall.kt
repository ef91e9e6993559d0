/*
 * Holds one host API request and builds it from JSON with the org.json opt getters. A missing id
 * reads as 0, and missing args or files become an empty object or map instead of throwing.
 */
package dev.quavorio

import org.json.JSONObject

/**
 * 应用端某个 API 调用请求。
 */
class MiniHostCall(
    /** 调用的 ID。 */
    val id: Int,
    /** API 方法名。 */
    val api: String,
    /** 参数 JSON。 */
    val args: JSONObject,
    /** 临时目录路径。 */
    val tempDir: String,
    /** 入参字段名 → 文件地址。 */
    val files: Map<String, String>,
) {
    companion object {
        /**
         * 解析调用请求，读取 `id`、`api`、`args`、`tempDir`、`files`；
         * 缺省的 `args` 取空对象，缺省的 `files` 取空表。
         */
        fun fromJson(o: JSONObject): MiniHostCall {
            val filesObj = o.optJSONObject("files")
            // Every key under files is kept, and its value is read through optString.
            val files =
                filesObj?.keys()?.let { ks ->
                    ks.asSequence().associateWith { filesObj.optString(it) }
                } ?: emptyMap()
            return MiniHostCall(
                o.optInt("id"),
                o.optString("api"),
                o.optJSONObject("args") ?: JSONObject(),
                o.optString("tempDir"),
                files,
            )
        }
    }
}
