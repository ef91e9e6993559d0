/*
 * Describes capsule buttons and converts lists of them to and from JSON. Lists first go through
 * normalize, which drops empty and repeated ids, keeps at most four and falls back to menu plus
 * close. toEngineOptions then writes each icon to a PNG in the given directory and emits either a
 * bare id or an object with the file path. fromOptions reads only ids back from an options string,
 * so icons, tint and labels are not restored.
 */
package dev.quavorio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 胶囊按钮：[id]、可选图标、是否着色及标签。
 */
class MiniCapsuleButton @JvmOverloads constructor(
    val id: String,
    val icon: Bitmap? = null,
    /** 是否给图标着色；只在有 icon 时写入引擎配置。 */
    val tint: Boolean = true,
    val label: String = defaultLabel(id),
) {
    companion object {
        const val MENU = "menu"
        const val CLOSE = "close"
        @JvmStatic
        fun menu() = MiniCapsuleButton(MENU)
        @JvmStatic
        fun close() = MiniCapsuleButton(CLOSE)
        @JvmField
        val DEFAULT = listOf(menu(), close())

        /**
         * Only the constructor uses this default; fromDrawable passes its own label, which
         * defaults to the raw id.
         */
        private fun defaultLabel(id: String) = when (id) {
            MENU -> "更多"
            CLOSE -> "关闭"
            else -> id
        }

        /** 把 Drawable 画成 size×size 的位图按钮。 */
        @JvmStatic
        @JvmOverloads
        fun fromDrawable(
            id: String,
            drawable: Drawable,
            label: String = id,
            tint: Boolean = true,
            size: Int = 72,
        ): MiniCapsuleButton {
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // mutate keeps the setBounds call from changing other drawables that share this one's
            // state.
            drawable.mutate().apply { setBounds(0, 0, size, size) }.draw(Canvas(bmp))
            return MiniCapsuleButton(id, bmp, tint, label)
        }

        /** 去掉空 id 和重复 id，最多 4 个；为空时回落到 [DEFAULT]。 */
        internal fun normalize(buttons: List<MiniCapsuleButton>): List<MiniCapsuleButton> {
            val out = ArrayList<MiniCapsuleButton>()
            for (b in buttons) {
                // The first button with a given id wins, so [menu, menu, close] becomes [menu,
                // close], and a fifth distinct id ends the loop.
                if (b.id.isEmpty() || out.any { it.id == b.id }) continue
                if (out.size == 4) break
                out += b
            }
            return out.ifEmpty { DEFAULT }
        }

        /** 默认的 menu + close 且都无图标时返回 null；有图标的按钮写成 PNG 并以对象形式给出。 */
        internal fun toEngineOptions(buttons: List<MiniCapsuleButton>, imageDir: File): JSONArray? {
            val list = normalize(buttons)
            // Order counts here, so [close, menu] without icons still produces an array.
            if (list.size == 2 && list[0].id == MENU && list[1].id == CLOSE && list.all { it.icon == null }) return null
            val arr = JSONArray()
            for (b in list) {
                // If the icon cannot be written, the button is emitted as its bare id.
                val path = b.icon?.let { writePng(it, imageDir) }
                arr.put(if (path == null) b.id
                else JSONObject().put("id", b.id).put("icon", path.absolutePath).put("tint", b.tint))
            }
            return arr
        }

        internal fun ids(buttons: List<MiniCapsuleButton>): JSONArray {
            val a = JSONArray()
            buttons.forEach { a.put(it.id) }
            return a
        }

        /**
         * Returns null when the string is not JSON, the key is missing, or no entry yields a
         * non-empty id.
         */
        internal fun fromOptions(options: String): List<MiniCapsuleButton>? = try {
            val arr = JSONObject(options).optJSONArray("capsuleButtons")
            if (arr == null) null else buildList {
                for (i in 0 until arr.length()) {
                    val id = when (val v = arr.opt(i)) {
                        is String -> v
                        is JSONObject -> v.optString("id")
                        else -> null
                    }
                    if (!id.isNullOrEmpty()) add(MiniCapsuleButton(id))
                }
            }.ifEmpty { null }
        } catch (_: Exception) {
            null
        }

        /** 图标 → 目录下按尺寸和像素哈希命名的 PNG；文件已存在时直接复用。 */
        private fun writePng(bitmap: Bitmap, imageDir: File): File? = try {
            imageDir.mkdirs()
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // Identical pixels at the same size give the same name, so a repeated icon reuses the
            // existing file.
            val f = File(imageDir, "icon-${bitmap.width}x${bitmap.height}-${pixels.contentHashCode().toUInt().toString(16)}.png")
            if (!f.isFile) {
                // Writing to a temporary file first means the final name only appears after
                // compress has finished.
                val tmp = File(imageDir, "${f.name}.tmp")
                FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                tmp.renameTo(f)
            }
            f
        } catch (e: Exception) {
            Log.w("mini-render", "胶囊图标写不出：$e")
            null
        }
    }
}
