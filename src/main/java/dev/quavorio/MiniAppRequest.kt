/*
 * Holds one mini-app launch request: app id, path, plain query map, scene number, optional
 * referrer info and a resume flag. route and launchOptions rebuild their string and JSON from
 * these fields on each call, and splitPath turns a raw path string into the path and query pair
 * that the constructor takes.
 */
package dev.quavorio

import android.net.Uri
import org.json.JSONObject

data class MiniAppRequest @JvmOverloads constructor(
    val appId: String,
    val path: String = "",
    /** query 的明文键值对；拼进 [route] 时做 URL 编码。 */
    val query: Map<String, String> = emptyMap(),
    val scene: Int = 1001,

    /** launchOptions 里的 referrerInfo，可为空。 */
    val referrerInfo: JSONObject? = null,
    val resume: Boolean = false,
) {
    /** 当前路由（path + 编码后的 query）；path 为空时为 null。 */
    val route: String? get() {
        if (path.isEmpty()) return null
        if (query.isEmpty()) return path
        // Uri.Builder encodes each key and value, so path "pages/a" with query {k: "1&2"} yields
        // "pages/a?k=1%262".
        val qb = Uri.Builder()
        query.forEach { (k, v) -> qb.appendQueryParameter(k, v) }
        return "$path?${qb.build().encodedQuery}"
    }
    /** launchOptions：path、query、scene 及可选的 referrerInfo。 */
    fun launchOptions(): JSONObject = JSONObject()
        .put("path", path)
        .put("query", JSONObject(query as Map<*, *>))
        .put("scene", scene)
        .also { if (referrerInfo != null) it.put("referrerInfo", referrerInfo) }

    companion object {
        /** 去掉首尾 '/'，拆出 path 和 query Map；处理 path 里夹带的 `?a=1&b=2` 形态。 */
        @JvmStatic
        fun splitPath(raw: String): Pair<String, Map<String, String>> {
            val cleanPath = raw.trim('/')
            val q = cleanPath.indexOf('?')
            if (q < 0) return cleanPath to emptyMap()
            // The placeholder scheme and host let Uri read the tail as a query, so
            // "/pages/a?x=1&y=2/" trims to "pages/a?x=1&y=2" and splits into "pages/a" and {x=1,
            // y=2}.
            val uri = Uri.parse("x://x?${cleanPath.substring(q + 1)}")
            val cp = cleanPath.substring(0, q)
            return cp to uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        }
    }
}
