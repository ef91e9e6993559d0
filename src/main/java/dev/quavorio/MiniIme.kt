/*
 * Bridges a game-drawn text field to the Android soft keyboard and to physical keys. The game
 * reports focus, value and blur through onFocus, onValue and onBlur, which load the field into the
 * local mirror Editable and start, update or dismiss the IME. create() fills EditorInfo and
 * returns a Connection that lets BaseInputConnection edit mirror directly. Each edit snapshots the
 * text first, and syncFrom turns the difference into backspace keys plus inserted text for the
 * game. Physical keys go through onKey, which edits mirror and sends key names itself.
 */
package dev.quavorio

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject

/**
 * 小游戏输入框与 Android IME 的桥接：本地 [mirror] 镜像当前输入框内容，
 * IME 的编辑以退格键与文本的形式同步给游戏。
 */
internal class MiniIme(
    private val view: View,
    private val sendText: (String) -> Unit,
    private val sendKey: (String) -> Unit,
) {
    /**
     * JSON of the focused field; null means no field is active, and then onKey, create and onValue
     * do nothing.
     */
    private var focus: JSONObject? = null
    /**
     * Local copy of the field text, carrying the selection and composing spans the IME works
     * against.
     */
    private val mirror: Editable = Editable.Factory.getInstance().newEditable("")

    private val imm get() = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    fun onFocus(ev: JSONObject) {
        val prevId = focus?.optString("id")
        val prevInputType = focus?.optString("inputType")
        focus = ev
        mirror.replace(0, mirror.length, ev.optString("value"))
        // 初始值来自游戏侧：清掉 IME 自带的组合态，光标放到游戏给的位置
        BaseInputConnection.removeComposingSpans(mirror)
        val len = mirror.length
        // A missing cursor defaults to the end and is clamped, so value "abc" with cursor 10 puts
        // the caret at 3.
        Selection.setSelection(mirror, ev.optInt("cursor", len).coerceIn(0, len))
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // 输入框或输入类型变了才 restart，让输入法重读 EditorInfo；否则只 show。
        val same = prevId == ev.optString("id") &&
            prevInputType == ev.optString("inputType")
        if (!same) imm?.restartInput(view)
        imm?.showSoftInput(view, 0)
    }

    fun onValue(ev: JSONObject) {
        if (focus?.optString("id") != ev.optString("id")) return
        val value = ev.optString("value")
        val cursor = ev.optInt("cursor", value.length).coerceIn(0, value.length)
        // The text is replaced only when it differs, so an echo of what the IME just typed keeps
        // its composing state.
        if (mirror.toString() != value) {
            BaseInputConnection.removeComposingSpans(mirror)
            mirror.replace(0, mirror.length, value)
        }
        Selection.setSelection(mirror, cursor)
        // Candidates of -1 tell the IME there is no composing region after the game moved the
        // caret.
        imm?.updateSelection(view, cursor, cursor, -1, -1)
    }

    fun onBlur() {
        if (focus == null) return
        focus = null
        mirror.clear()
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        // Restarting after hiding drops the old connection, and with focus cleared, create()
        // returns null for the next one.
        imm?.restartInput(view)
    }

    val active get() = focus != null

    /** 物理键盘键。返回 true 表示已处理。 */
    fun onKey(event: KeyEvent): Boolean {
        // Returning false lets the back key, and any key pressed with no focused field, go to
        // normal handling.
        if (focus == null || event.keyCode == KeyEvent.KEYCODE_BACK) return false
        var c = Selection.getSelectionStart(mirror).coerceIn(0, mirror.length)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DEL -> { // 光标左侧删一格（而非向右删）
                if (c > 0) mirror.delete(c - 1, c)
                // The key is sent even when c is 0 and nothing is deleted locally.
                sendKey("backspace")
            }
            KeyEvent.KEYCODE_FORWARD_DEL -> { // 向右删一格
                if (c < mirror.length) mirror.delete(c, c + 1)
                sendKey("delete")
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> sendKey("enter")
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                Selection.setSelection(mirror, (c - 1).coerceAtLeast(0))
                sendKey("left")
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                Selection.setSelection(mirror, (c + 1).coerceAtMost(mirror.length))
                sendKey("right")
            }
            else -> {
                val ch = event.unicodeChar
                // Keys with no Unicode character, such as modifiers, are left unhandled.
                if (ch == 0) return false
                val s = String(Character.toChars(ch))
                mirror.insert(c, s)
                sendText(s)
            }
        }
        return true
    }

    /**
     * 按当前焦点输入框填写 [EditorInfo] 并返回连接；无焦点时返回 null。
     */
    fun create(out: EditorInfo): InputConnection? {
        val f = focus ?: return null
        val pwd = f.optBoolean("password")
        val ta = f.optString("tag") == "textarea"
        out.inputType =
            (when (f.optString("inputType")) {
                "idcard" -> 524289 // 文本 + 不联想
                "number" -> 2 // 纯数字
                "digit" -> 8194 // 数字 + 小数点
                else -> 1 or (if (ta) 131072 else 0) // 完整键盘，textarea 多行
            }).let { it or if (!pwd) 0 else if (it and 15 == 2) 16 else 128 } // 数字类用数字密码变体
        out.imeOptions = (when (f.optString("confirmType")) {
            "send" -> 4 // IME_ACTION_SEND
            "search" -> 3 // IME_ACTION_SEARCH
            "go" -> 2 // IME_ACTION_GO
            "next" -> 5 // IME_ACTION_NEXT
            else -> if (ta) 1 else 6 // IME_ACTION_NONE / IME_ACTION_DONE
        }) or 0x2000000 // IME_FLAG_NO_FULLSCREEN
        // The selection getters give -1 when mirror has no selection span, so both ends are
        // clamped to 0.
        val sel = mirror.let(Selection::getSelectionStart)
        val selStart = if (sel < 0) 0 else sel
        out.initialSelStart = selStart
        val end = mirror.let(Selection::getSelectionEnd)
        val selEnd = if (end < 0) 0 else end
        out.initialSelEnd = selEnd
        out.initialCapsMode = 0
        return Connection()
    }

    /** 比较编辑前后的内容，把差异以退格键 + 新文本的形式发给游戏。 */
    private fun syncFrom(before: String) {
        val afterRaw = mirror.toString()
        if (before == afterRaw) return
        // i counts the common prefix and j the common suffix, bounded so the two never overlap.
        // For "hello" to "help", i is 3 and j is 0, so "lo" costs two backspaces and "p" is sent.
        var i = 0
        while (i < minOf(before.length, afterRaw.length) && before[i] == afterRaw[i]) i++
        var j = 0
        while (j < minOf(before.length - i, afterRaw.length - i) &&
            before[before.length - 1 - j] == afterRaw[afterRaw.length - 1 - j]
        ) {
            j++
        }
        val deleted = before.substring(i, before.length - j)
        val inserted = afterRaw.substring(i, afterRaw.length - j)
        // Backspaces are counted in code points, so removing a surrogate-pair character costs one
        // key, not two.
        repeat(deleted.codePointCount(0, deleted.length)) { sendKey("backspace") }
        if (inserted.isNotEmpty()) sendText(inserted)
    }

    /**
     * fullEditor true makes BaseInputConnection treat mirror from getEditable as a real editable,
     * so every super call below mutates mirror and syncFrom can diff it.
     */
    inner class Connection : BaseInputConnection(view, true) {
        override fun getEditable(): Editable = mirror

        override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean {
            val before = mirror.toString()
            val r = super.setComposingText(text, newCursorPosition)
            syncFrom(before)
            return r
        }

        override fun setComposingRegion(start: Int, end: Int): Boolean {
            val before = mirror.toString()
            val r = super.setComposingRegion(start, end)
            syncFrom(before)
            return r
        }

        override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
            // In a single-line field a committed newline becomes an enter key and is not inserted
            // into mirror.
            if (text.toString() == "\n" && focus?.optString("tag") != "textarea") {
                sendKey("enter")
                return true
            }
            val before = mirror.toString()
            val r = super.commitText(text, newCursorPosition)
            syncFrom(before)
            return r
        }

        override fun deleteSurroundingText(before: Int, after: Int): Boolean {
            val b = mirror.toString()
            val r = super.deleteSurroundingText(before, after)
            syncFrom(b)
            return r
        }

        override fun deleteSurroundingTextInCodePoints(before: Int, after: Int): Boolean {
            val b = mirror.toString()
            val r = super.deleteSurroundingTextInCodePoints(before, after)
            syncFrom(b)
            return r
        }

        override fun finishComposingText(): Boolean {
            val before = mirror.toString()
            val r = super.finishComposingText()
            syncFrom(before)
            return r
        }

        /**
         * Every editor action, whatever its code, reaches the game as enter.
         */
        override fun performEditorAction(actionCode: Int): Boolean {
            sendKey("enter")
            return true
        }

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Key-up and other actions are swallowed, so each key acts once.
            if (event.action != KeyEvent.ACTION_DOWN) return true
            when (event.keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    val before = mirror.toString()
                    val c = Selection.getSelectionStart(mirror)
                    // One character left of the caret is deleted only when one exists; unlike
                    // onKey, no backspace is sent at position 0 because syncFrom sees no change.
                    super.deleteSurroundingText(if (c > 0) 1 else 0, 0)
                    syncFrom(before)
                }
                KeyEvent.KEYCODE_FORWARD_DEL -> {
                    val before = mirror.toString()
                    super.deleteSurroundingText(0, 1)
                    syncFrom(before)
                }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> sendKey("enter")
                // onKey moves the mirror's caret along with the game's.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> onKey(event)
                else -> {
                    val ch = event.unicodeChar
                    if (ch != 0) {
                        val before = mirror.toString()
                        // Typed characters go through the base class commitText, bypassing the
                        // newline check in the override above.
                        super.commitText(String(Character.toChars(ch)), 1)
                        syncFrom(before)
                    }
                }
            }
            return true
        }
    }
}
