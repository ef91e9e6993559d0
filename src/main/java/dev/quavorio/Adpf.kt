/*
 * The ADPF performance hint session that FrameBoost wraps from API 31: one session for the engine
 * thread, told its target work duration and each frame's actual duration.
 */
package dev.quavorio

import android.content.Context
import android.os.PerformanceHintManager

/** ADPF 会话：目标工期 + 每帧实际工期。 */
internal class Adpf private constructor(private val session: PerformanceHintManager.Session) : FrameBoost.Impl {

    override fun report(workNanos: Long) = session.reportActualWorkDuration(workNanos)

    override fun close() = session.close()

    companion object {
        /** Closes the hint session (BackgroundRunnable). */
        @JvmStatic fun closeSession(a: Adpf) = a.close()

        /** A no-argument hint step with nothing to report outside a session (ModuleSupplier mode 0; no caller builds it). */
        @JvmStatic fun hintHandler(): Any = Unit

        /** 为线程 [tid] 建会话；系统不给就返回 null。 */
        fun create(context: Context, tid: Int, targetNanos: Long): Adpf? {
            val manager = context.getSystemService(PerformanceHintManager::class.java) ?: return null
            return manager.createHintSession(intArrayOf(tid), targetNanos)?.let { Adpf(it) }
        }
    }
}
