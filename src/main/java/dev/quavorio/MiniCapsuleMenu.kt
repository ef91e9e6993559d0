/*
 * Builds and shows a bottom-sheet dialog with a header row, up to two horizontally scrolling rows
 * of icon-and-label cells taken from top and bottom, and a cancel row. Callers set title,
 * subtitle, icon, onHeader and the lists before calling show, which reads them only while
 * building, so later changes appear on the next show. forMiniProgram prefills an about item and,
 * when the view allows it, a debug toggle. Each enabled cell, a clickable header and the cancel
 * row dismiss the dialog before running their action.
 */
package dev.quavorio

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.max

/** Bottom-sheet menu for a mini program: a header row, item rows and a cancel button. */
class MiniCapsuleMenu(private val activity: Activity) {
    var title: String = ""
    var subtitle: String = ""
    /**
     * When null, show draws initialIcon from the title instead.
     */
    var icon: View? = null
    /**
     * When set, the header shows a "›" and becomes clickable; when null the header is inert.
     */
    var onHeader: (() -> Unit)? = null
    val top = mutableListOf<MiniMenuItem>()
    val bottom = mutableListOf<MiniMenuItem>()
    /**
     * Overwritten on every show and never cleared, so dismiss acts on the dialog from the latest
     * show.
     */
    private var dialog: Dialog? = null

    companion object {
        private const val SHEET_BG = 0xFFF7F7F7.toInt()
        private const val GOLD = 0xFFFFB400.toInt()

        internal fun forMiniProgram(a: Activity, about: MiniProgramAbout, view: MiniProgramView): MiniCapsuleMenu = MiniCapsuleMenu(a).apply {
            title = about.name.ifEmpty { "小程序" }
            subtitle = "小程序"
            val header: () -> Unit = { aboutDialog(a, about) }
            onHeader = header
            if (view.debugAllowed) {
                // The state is captured when the menu is built: with debugMode false the label
                // reads "打开调试" and a tap sets it to true, whatever it became meanwhile.
                val enabled = view.debugMode
                bottom += MiniMenuItem("debug", "🐞", if (enabled) "关闭调试" else "打开调试", active = enabled) {
                    debugModeOf(view, enabled, a)
                }
            }
            // Shares the header lambda, so the about item and a header tap open the same dialog.
            bottom += MiniMenuItem("about", "ⓘ", "关于") { header() }
        }

        /** The debug item's action: flips the mode captured as [enabled] and says so. */
        fun debugModeOf(view: MiniProgramView, enabled: Boolean, a: Activity): Any {
            view.debugMode = !enabled
            return toast(a, if (enabled) "已关闭调试" else "已打开调试：点右下角「调试」查看日志")
        }

        /** 菜单底部的取消键（ClickListener 第 1 类）。 */
        @JvmStatic fun dismissDialog(menu: Dialog, v: View) = menu.dismiss()
        @JvmStatic fun isItemWithIdAlt(id: String, item: MiniMenuItem): Boolean = item.id == id
        @JvmStatic fun isItemWithId(id: String, item: MiniMenuItem): Boolean = item.id == id

        @JvmStatic
        fun aboutDialog(a: Activity, about: MiniProgramAbout) {
            AlertDialog.Builder(a)
                .setTitle(about.dialogTitle)
                .setMessage(about.dialogMessage)
                .setPositiveButton("确定", null)
                .show()
        }

        /** forMiniProgram's header action (ActionTask). */
        @JvmStatic fun showAboutDialog(a: Activity, about: MiniProgramAbout): Any { aboutDialog(a, about); return Unit }
        /** forMiniProgram's about item: runs the header action. */
        @JvmStatic fun invokeHeaderAction(header: () -> Any?): Any { header(); return Unit }

        @JvmStatic
        fun toast(a: Context, s: String) = Toast.makeText(a, s, Toast.LENGTH_SHORT).show()

        /**
         * A horizontal scroller lets rows with many cells scroll rather than wrap.
         */
        private fun row(activity: Activity, menu: Dialog, items: List<MiniMenuItem>): HorizontalScrollView = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(activity).apply {
                setPadding(activity.dp(12f), activity.dp(16f), activity.dp(12f), activity.dp(14f))
                items.forEach { addView(cell(activity, menu, it)) }
            })
        }

        private fun cell(activity: Activity, menu: Dialog, item: MiniMenuItem): LinearLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isEnabled = item.enabled
            // Labels may span two lines, so newlines are dropped for the spoken description.
            contentDescription = item.label.replace("\n", "")
            addView(TextView(activity).apply {
                text = item.glyph
                gravity = Gravity.CENTER
                textSize = 22f
                // Disabled grey takes precedence over the active gold.
                setTextColor(if (!item.enabled) 0x42000000 else if (item.active) GOLD else 0xDE000000.toInt())
                background = GradientDrawable().apply { cornerRadius = activity.dp(12f).toFloat(); setColor(Color.WHITE) }
                // Children are hidden from accessibility so only the cell's contentDescription is
                // announced.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(activity.dp(52f), activity.dp(52f)))
            addView(text(activity, item.label, 11f, if (item.enabled) 0x8A000000.toInt() else 0x42000000).apply {
                gravity = Gravity.CENTER
                maxLines = 2
                setLineSpacing(0f, 1.15f)
                setPadding(0, activity.dp(8f), 0, 0)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            layoutParams = LinearLayout.LayoutParams(activity.dp(76f), ViewGroup.LayoutParams.WRAP_CONTENT)
            // Disabled cells get no listener, so tapping them does nothing.
            if (item.enabled) setOnClickListener { menu.dismiss(); item.onClick() }
        }

        // Listener bodies for DialogClickListener and BottomInsetListener.
        /** The header tap: close the sheet, then run the header action. */
        @JvmStatic fun dismissAndInvoke(menu: Dialog, off: () -> Unit, v: View) { menu.dismiss(); off() }
        /** An enabled cell's tap. */
        @JvmStatic fun dismissAndRunItem(menu: Dialog, item: MiniMenuItem, v: View) { menu.dismiss(); item.onClick() }
        /** Keep the sheet content above the navigation bar. */
        @JvmStatic fun applyBottomInset(v: View, i: WindowInsets): WindowInsets { v.setPadding(0, 0, 0, i.systemWindowInsetBottom); return i }

        private fun bottomDialog(activity: Activity, view: View) = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
            window?.apply {
                // A transparent window background with zero decor padding lets the column's
                // rounded top corners and full width show.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setGravity(Gravity.BOTTOM)
                // -1 is MATCH_PARENT, so the sheet spans the screen width.
                setLayout(-1, WindowManager.LayoutParams.WRAP_CONTENT)
                setWindowAnimations(android.R.style.Animation_InputMethod)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(.45f)
                decorView.setPadding(0, 0, 0, 0)
            }
        }

        private fun column(activity: Activity) = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // cornerRadii holds x/y pairs per corner starting top-left, so only the two top
            // corners are rounded.
            background = GradientDrawable().apply { setColor(SHEET_BG); val r = activity.dp(12f).toFloat(); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) }
            // Clips children such as the white cancel row to the rounded outline.
            clipToOutline = true
            // Keep the sheet content above the navigation bar.
            setOnApplyWindowInsetsListener { v, i: WindowInsets -> v.setPadding(0, 0, 0, i.systemWindowInsetBottom); i }
        }

        private fun divider(activity: Activity, inset: Float = 0f) = View(activity).apply {
            setBackgroundColor(0x1F000000)
            // The max keeps the line visible: at density 1, dp(.5f) truncates to 0 and becomes 1
            // pixel.
            layoutParams = LinearLayout.LayoutParams(-1, max(1, activity.dp(.5f))).apply { marginStart = activity.dp(inset); marginEnd = activity.dp(inset) }
        }

        private fun text(context: Context, value: String, sp: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
            text = value
            textSize = sp
            setTextColor(color)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

        @JvmStatic
        fun initialIcon(ctx: Context, name: String, size: Float, color: Int = 0xFF07C160.toInt()): TextView = TextView(ctx).apply {
            val szPx = ctx.dp(size)
            layoutParams = LinearLayout.LayoutParams(szPx, szPx)
            gravity = Gravity.CENTER
            // Takes the whole first code point so a surrogate-pair character is not split; an
            // empty name shows "?".
            text = name.takeIf(String::isNotEmpty)?.let { String(Character.toChars(it.codePointAt(0))) } ?: "?"
            setTextColor(Color.WHITE)
            // The glyph scales with the circle: size 30 gives 12.6sp text.
            textSize = size * .42f
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        /**
         * Truncates rather than rounds: 0.5 at density 2.75 gives 1.375, stored as 1.
         */
        private fun Context.dp(v: Float) = (v * resources.displayMetrics.density).toInt()
    }

    fun show() {
        // On a finishing activity nothing is built and dialog keeps its previous value.
        if (activity.isFinishing) return
        val root = column(activity)
        val menu = bottomDialog(activity, root)
        dialog = menu
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.dp(20f), activity.dp(16f), activity.dp(16f), activity.dp(14f))
            contentDescription = "关于${title}"
            // A view that already has a parent cannot be added again, so a reused icon is first
            // detached from its old parent.
            addView((icon ?: initialIcon(activity, title, 30f)).also { (it.parent as? ViewGroup)?.removeView(it) })
            addView(text(activity, title, 15f, Color.BLACK, true).apply { setPadding(activity.dp(10f), 0, activity.dp(2f), 0) })
            // The weighted chevron fills the free width, pushing the subtitle to the right edge;
            // an empty string keeps that layout when there is no handler.
            addView(text(activity, if (onHeader != null) "›" else "", 18f, 0x61000000), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(activity, subtitle, 12f, 0x61000000))
            onHeader?.let { off ->
                isClickable = true
                setBackgroundResource(android.R.drawable.list_selector_background)
                setOnClickListener { menu.dismiss(); off() }
            }
        })
        // Top renders above bottom, and an empty list adds neither divider nor row.
        listOf(top, bottom).forEach { section ->
            if (section.isEmpty()) return@forEach
            root.addView(divider(activity, 20f))
            root.addView(row(activity, menu, section))
        }
        // An 8dp gap that shows the sheet background between the rows and the cancel button.
        root.addView(View(activity), LinearLayout.LayoutParams(-1, activity.dp(8f)))
        root.addView(text(activity, "取消", 17f, 0xDE000000.toInt()).apply {
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            foreground = activity.getDrawable(android.R.drawable.list_selector_background)
            minHeight = activity.dp(56f)
            isClickable = true
            setOnClickListener(ClickListener(1, menu))
        })
        menu.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
    /**
     * Removes every item with that id from both lists; an open dialog is unaffected until the next
     * show.
     */
    fun remove(id: String) {
        top.removeAll { isItemWithIdAlt(id, it) }
        bottom.removeAll { isItemWithIdAlt(id, it) }
    }
    /**
     * Top is searched first, so with a duplicate id the top item wins; returns null when neither
     * list has it.
     */
    fun item(id: String): MiniMenuItem? = top.firstOrNull { isItemWithId(id, it) } ?: bottom.firstOrNull { isItemWithId(id, it) }
}
