/*
 * How MiniAppContainer gets app packages. peek gives the identity for the loading cover before
 * loading (null: unknown), load runs on a background thread, reports progress text and returns the
 * package or throws, check answers null when an app can be opened or else why not. Directory
 * serves packages already unpacked under a root folder: root/<appId>/ holding app.json (a mini
 * program, with a non-empty "pages" list) or game.json (a game); "name" names it.
 */
package dev.quavorio

import java.io.File
import java.io.IOException
import org.json.JSONObject

/** 业务的装包器：MiniAppContainer 经它取包。 */
interface MiniAppLoader {
    fun peek(appId: String): MiniAppIdentity? = null

    fun load(request: MiniAppRequest, progress: (String) -> Unit): MiniAppPackage

    fun check(appId: String): String? = null

    /** 根目录下按 appId 放好的解包目录。 */
    class Directory(private val root: File) : MiniAppLoader {
        override fun peek(appId: String): MiniAppIdentity? =
            manifest(appId)?.let { MiniAppIdentity(appId, it.optString("name").ifEmpty { "小程序" }) }

        override fun load(request: MiniAppRequest, progress: (String) -> Unit): MiniAppPackage {
            progress("正在读取 ${request.appId}")
            check(request.appId)?.let { throw IOException(it) }
            val dir = File(root, request.appId)
            val m = manifest(request.appId)!!
            return MiniAppPackage(dir, MiniAppIdentity(request.appId, m.optString("name").ifEmpty { "小程序" }),
                File(dir, "game.json").isFile)
        }

        override fun check(appId: String): String? {
            val dir = File(root, appId)
            if (!dir.isDirectory) return "没有这个小程序：$appId"
            val f = manifestFile(dir) ?: return "包里没有 app.json / game.json"
            val m = manifest(appId) ?: return "${f.name} 不是合法的 JSON"
            if (f.name == "app.json" && (m.optJSONArray("pages")?.length() ?: 0) == 0) return "app.json 没有 pages"
            return null
        }

        private fun manifestFile(dir: File): File? =
            listOf("game.json", "app.json").map { File(dir, it) }.firstOrNull { it.isFile }

        private fun manifest(appId: String): JSONObject? =
            manifestFile(File(root, appId))?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
    }
}
