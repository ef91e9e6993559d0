/*
 * Hands off between engine lifetimes through one shared latch: begin installs a fresh latch, done
 * releases it after destruction on the engine thread, and awaitPrevious blocks creation of the
 * next engine on it.
 */
package dev.quavorio

import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 引擎销毁接力：新引擎创建前，先等上一个引擎在引擎线程上销毁完。
 */
internal object EngineTeardown {
    @Volatile
    private var pending: CountDownLatch? = null

    /** 等上一个引擎销毁完，最多 3 秒，超时照常建新的；等了 1ms 以上就打日志。 */
    fun awaitPrevious() {
        val latch = pending ?: return
        val before = System.nanoTime()
        if (!latch.await(3, TimeUnit.SECONDS)) {
            Log.w("mini-render", "[生命周期] 上一个引擎 3 秒还没销毁完，照常建新的")
        }
        // For example, 2,500,000 ns of waiting gives 2.5 and is logged, while 400,000 ns gives 0.4
        // and is not.
        val waitMs = (System.nanoTime() - before) / 1e6
        if (waitMs >= 1.0) {
            Log.i("mini-render", "[生命周期] 新引擎等上一个销毁完 ${"%.1f".format(waitMs)}ms")
        }
    }

    /** 返回这一轮的 latch，销毁完后在 done() 里 countDown 放行下一个。 */
    fun begin(teardownStart: Long): CountDownLatch {
        val latch = CountDownLatch(1)
        pending = latch
        Log.i("mini-render", "[生命周期] 关闭：主线程等放手 Surface ${"%.1f".format((System.nanoTime() - teardownStart) / 1e6)}ms，销毁转到引擎线程")
        return latch
    }

    /** 引擎线程销毁完引擎后调用：打日志并放行。 */
    fun done(l: CountDownLatch, teardownStart: Long) {
        Log.i("mini-render", "[生命周期] 引擎线程上销毁引擎 ${"%.1f".format((System.nanoTime() - teardownStart) / 1e6)}ms")
        l.countDown()
    }
}
