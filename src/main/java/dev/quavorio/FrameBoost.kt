/*
 * Raises the calling thread's priority and, from API 31, wraps an Adpf session whose target is
 * half the display period. Without a session, impl is null, so report and close do nothing.
 */
package dev.quavorio

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Process
import android.util.Log
import android.view.Display

/**
 * 帧性能提示：当前线程提优先级；API 31 起再建 ADPF 会话（目标 = 半个刷新周期），每帧报实际工期。
 */
internal class FrameBoost private constructor(private val impl: Impl?) {

    internal interface Impl {
        fun report(workNanos: Long)
        fun close()
    }

    /** 报一帧实际工期（纳秒），非正数不报。 */
    fun report(workNanos: Long) {
        if (workNanos > 0) impl?.report(workNanos)
    }

    /** 关掉会话。 */
    fun close() = impl?.close()

    companion object {
        private const val TAG = "mini-render"

        /** 默认屏幕的刷新周期（纳秒），刷新率限在 30~240Hz，取不到按 60Hz。 */
        private fun periodNanos(context: Context): Long {
            val manager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val refreshRate = manager?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate ?: 60f
            // At 120 Hz this gives 8,333,333 ns; a 20 Hz rate is clamped to 30 Hz, giving
            // 33,333,333 ns.
            return (1_000_000_000.0 / refreshRate.coerceIn(30f, 240f)).toLong()
        }

        /** 为当前线程提优先级，能建 ADPF 会话就建。 */
        fun forCurrentThread(context: Context): FrameBoost {
            // If the system refuses the priority change, the failure is ignored.
            runCatching {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
            }
            val api = Build.VERSION.SDK_INT
            if (api < Build.VERSION_CODES.S) {
                Log.i(TAG, "⚡ ADPF 不可用（API $api < 31），只调了线程优先级")
                return FrameBoost(null)
            }

            val period = periodNanos(context)

            val session = runCatching {
                // The session is created for this thread's id; an exception leaves session null.
                Adpf.create(context, Process.myTid(), period / 2)
            }.getOrNull()

            // At 120 Hz the note reads a target of 4166µs with a period of 8333µs.
            val note = if (session != null) {
                "⚡ ADPF 会话已建：目标 " + (period / 2 / 1000) + "µs" +
                "（刷新周期 " + (period / 1000) + "µs）"
            } else {
                "⚡ ADPF 系统没给会话，只调了线程优先级"
            }
            Log.i(TAG, note)
            return FrameBoost(session)
        }
    }
}
