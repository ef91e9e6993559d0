/*
 * Holds a mini program's about data, builds from JSON and formats it into a dialog title and a
 * multi-line message.
 */
package dev.quavorio

import org.json.JSONObject

/**
 * 小程序的"关于"信息。
 */
data class MiniProgramAbout(
    val name: String,
    val appId: String,
    val description: String,
    val entryPage: String,
    val pageCount: Int,
    val engine: String
) {
    /** 对话框标题：有小程序名时带上名字。 */
    val dialogTitle: String
        get() = if (name.isEmpty()) {
            "关于小程序"
        } else {
            "关于$name"
        }

    /** 对话框正文：描述 + 几行说明。 */
    val dialogMessage: String
        get() {
            val lines = ArrayList<String>(10)
            if (description.isNotEmpty()) lines.add(description)
            // An empty appId is shown with a placeholder instead of a blank value.
            lines.add("AppID：${appId.ifEmpty { "未设置" }}")
            lines.add("入口：$entryPage（共 $pageCount 页）")
            lines.add("引擎：$engine")
            // With an empty description the message has exactly three lines: AppID, entry with
            // page count, and engine.
            return lines.joinToString("\n")
        }

    companion object {
        /**
         * A null object gives empty strings and pageCount 0; for missing keys, optString already
         * returns an empty string and optInt returns 0.
         */
        fun fromJson(j: JSONObject?) = MiniProgramAbout(
            name = j?.optString("name").orEmpty(),
            appId = j?.optString("appId").orEmpty(),
            description = j?.optString("description").orEmpty(),
            entryPage = j?.optString("entryPage").orEmpty(),
            pageCount = j?.optInt("pageCount") ?: 0,
            engine = j?.optString("engine").orEmpty()
        )
    }
}
