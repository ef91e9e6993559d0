/*
 * Answers Flutter method-channel calls that need native UI on the current Activity: a capsule
 * menu, an AlertDialog and a short Toast. handle picks by method name and returns false, leaving
 * the result untouched, for any other method. The capsule menu completes its result at once and
 * reports choices later by invoking capsuleMenuPick with the call's token and the picked id. The
 * alert instead holds its result until a button or a dismissal answers it.
 */
package dev.quavorio.flutter

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import dev.quavorio.MiniCapsuleMenu
import dev.quavorio.MiniMenuItem
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * 处理原生 UI 调用：胶囊菜单、alert、toast。胶囊菜单调用带 `token`，选中项经 channel 的 `capsuleMenuPick` 回传。
 */
class HostSheets(
    private val channel: MethodChannel,
    private val activityOf: () -> Activity?,
) {
    /** 处理 UI 调用；命中返回 true，否则返回 false。 */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method) {
            "capsuleMenu" -> capsule(call, result)
            "alert" -> alert(call, result)
            "toast" -> {
                // The call succeeds even when no Activity is available and no toast is shown.
                activityOf()?.let {
                    Toast.makeText(it, (call.argument<String>("text") ?: ""), Toast.LENGTH_SHORT).show()
                }
                result.success(null)
            }
            else -> return false
        }
        return true
    }

    private fun capsule(call: MethodCall, result: MethodChannel.Result) {
        val activity = activityOf()?.takeIf { !it.isFinishing }
        // Without a live Activity the caller gets notImplemented rather than success.
        if (activity == null) { result.notImplemented(); return }

        // A missing token becomes 0, so picks from such a menu are reported with token 0.
        val token = call.argument<Number>("token")?.toInt() ?: 0
        val report: (String) -> Unit = { id -> notifyCapsuleMenuPick(this, token, id) }
        val menu = MiniCapsuleMenu(activity)
        menu.title = call.argument<String>("title") ?: ""
        menu.subtitle = call.argument<String>("subtitle") ?: ""
        menu.icon = icon(activity, call, menu.title)
        // The header reports the reserved id "header" and is only clickable when the flag is true.
        if (call.argument<Boolean>("header") == true) menu.onHeader = { report("header") }
        for ((key, target) in listOf("top" to menu.top, "bottom" to menu.bottom)) {
            val items = call.argument<List<Map<String, Any>>>(key) ?: emptyList<Map<String, Any>>()
            for (m in items) {
                // Items without a string id are skipped silently.
                val id = m["id"] as? String ?: continue
                target.add(MiniMenuItem(
                    id = id,
                    glyph = (m["glyph"] as? String) ?: "•",
                    label = (m["label"] as? String) ?: "",
                    enabled = (m["enabled"] as? Boolean) ?: true,
                    active = (m["active"] as? Boolean) ?: false,
                    onClick = { report(id) },
                ))
            }
        }
        menu.show()
        // Success is sent right after showing, before any pick; picks arrive later through report.
        result.success(null)
    }

    /**
     * Stacks a circular image over an initial-letter icon of the same size, e.g. 60×60 px at
     * density 2.0, so the initial stays visible until an image loads or if none does.
     */
    private fun icon(activity: Activity, call: MethodCall, title: String): View {
        // Used only when iconColor is not passed.
        val textColor = call.argument<Number>("iconColor")?.toInt() ?: 0xFF07C160.toInt()
        val side = (30f * activity.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(side, side)
            addView(MiniCapsuleMenu.initialIcon(activity, title, 30f, textColor), FrameLayout.LayoutParams(side, side))
        }
        val img = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
            }
            clipToOutline = true
        }
        val bytes = call.argument<ByteArray>("iconBytes")
        val path = call.argument<String>("iconPath")
        val url = call.argument<String>("iconUrl")
        // Sources are tried in order: bytes, then an existing file path, then a non-empty URL;
        // data that fails to decode leaves the ImageView empty over the initial.
        when {
            bytes != null -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { img.setImageBitmap(it) }
            path != null && File(path).isFile -> BitmapFactory.decodeFile(path)?.let { img.setImageBitmap(it) }
            !url.isNullOrEmpty() -> Thread { loadIconFromUrl(this, activity, url, img) }.start()
            else -> return frame
        }
        frame.addView(img, FrameLayout.LayoutParams(side, side))
        return frame
    }

    private fun alert(call: MethodCall, result: MethodChannel.Result) {
        val act = activityOf()?.takeIf { !it.isFinishing }
        // With no usable Activity the call answers null, the same as a dismissal.
        if (act == null) { result.success(null); return }

        val answered = Ref.BooleanRef()
        // The dismiss listener also fires after a button click, so this flag keeps the result from
        // being completed twice.
        val reply: (Int?) -> Unit = { v -> answer(answered, result, v) }
        // A missing or empty list falls back to one default button.
        val buttons = call.argument<List<String>>("buttons")?.takeIf { it.isNotEmpty() } ?: listOf("确定")
        AlertDialog.Builder(act)
            .setTitle(call.argument<String>("title") ?: "")
            .setMessage(call.argument<String>("message") ?: "")
            .setOnDismissListener { reply(null) }
            .setPositiveButton(buttons.last(), HostSheetClickListener(buttons, answered, result, 0))
            .apply {
                if (buttons.size >= 2) {
                    setNeutralButton(buttons[buttons.size - 2], HostSheetClickListener(buttons, answered, result, 1))
                }
            }
            .show()
    }

    internal companion object {
        /** 后台下载图标，成功后回到 UI 线程设置 */
        @JvmStatic fun loadIconFromUrl(sheets: HostSheets, activity: Activity, url: String, img: ImageView) {
            val bitmap = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull() ?: return
            // Views may only be touched on the UI thread, hence the hop back.
            activity.runOnUiThread { setIconBitmap(img, bitmap) }
        }

        @JvmStatic fun setIconBitmap(img: ImageView, bitmap: Bitmap) = img.setImageBitmap(bitmap)

        /** A capsule-menu pick goes back to Dart with the menu's token. */
        @JvmStatic fun notifyCapsuleMenuPick(sheets: HostSheets, token: Int, id: String): Any =
            sheets.channel.invokeMethod("capsuleMenuPick", mapOf("token" to token, "id" to id))

        /** A menu item's click reports its id. */
        @JvmStatic fun notifyItemPicked(report: IdCallback, id: String): Any? = report.invoke(id)

        /** 只回一次：按钮与关闭都走这里。 */
        fun answer(answered: Ref.BooleanRef, result: MethodChannel.Result, v: Int?) {
            if (!answered.element) { answered.element = true; result.success(v) }
        }

        /** 正按钮是最后一个按钮。 */
        fun onPositiveButtonClick(choices: List<*>, answered: Ref.BooleanRef, result: MethodChannel.Result, di: DialogInterface, which: Int) =
            answer(answered, result, choices.size - 1)

        /** 中性按钮是倒数第二个。 */
        fun onNeutralButtonClick(choices: List<*>, answered: Ref.BooleanRef, result: MethodChannel.Result, di: DialogInterface, which: Int) =
            answer(answered, result, choices.size - 2)
    }
}
