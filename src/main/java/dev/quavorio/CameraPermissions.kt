/*
 * Checks a runtime permission and requests it when needed. Answers for a permission that is
 * already granted, or one the host manifest does not declare, are posted to the main thread
 * without showing any UI. Otherwise, a request is launched through MiniMediaActivity, and
 * requesting stays true from launch until 600 ms after its window is closed.
 */
package dev.quavorio

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

/**
 * 📷 运行时权限申请：已授权就直接回调成功；宿主清单里没声明就直接回调失败；
 * 否则拉起 [MiniMediaActivity] 向用户申请。回调都在主线程上。
 */
object CameraPermissions {

    private val main = Handler(Looper.getMainLooper())

    /**
     * 📡 正在向用户申请权限。申请窗口关掉后还要再过一会儿才清掉。
     */
    @Volatile
    var requesting = false
        private set

    fun ensure(ctx: Context, permission: String, onDone: (Boolean, String?) -> Unit) {
        // Even immediate answers are posted, so onDone never runs inside ensure itself.
        if (granted(ctx, permission)) { main.post { onDone(true, null) }; return }
        // 清单里没声明的权限没法向用户申请
        if (!MiniMediaActivity.declares(ctx, permission)) {
            main.post { onDone(false, "宿主清单里没有声明 $permission") }
            return
        }
        main.post { launchRequest(ctx, permission, onDone) }
    }

    /** ensure's answer for a permission the manifest does not declare (DispatchRunnable). */
    @JvmStatic fun denyUndeclared(onDone: (Boolean, String?) -> Unit, permission: String) =
        onDone(false, "宿主清单里没有声明 $permission")

    /** ensure's answer for a permission already granted (BackgroundRunnable). */
    @JvmStatic fun grantImmediately(onDone: (Boolean, String?) -> Unit) = onDone(true, null)

    private fun launchRequest(ctx: Context, permission: String, onDone: (Boolean, String?) -> Unit) {
        requesting = true
        MiniMediaActivity.launch(ctx, activityOf(ctx), MiniMediaActivity.Request(permission, null) { outcome, close ->
            finishRequest(ctx, permission, onDone, outcome, close)
        })
    }

    @JvmStatic fun finishRequest(ctx: Context, permission: String, onDone: (Boolean, String?) -> Unit,
                              outcome: MiniMediaActivity.Outcome, close: () -> Unit): Any {
        close()
        // 窗口关掉后再过一会儿才清掉申请标志
        main.postDelayed(::clearRequesting, 600)
        // Success needs a Result outcome and a fresh grant check; any other outcome reports
        // failure.
        val ok = outcome is MiniMediaActivity.Outcome.Result && granted(ctx, permission)
        return onDone(ok, if (ok) null else "用户没有授权 $permission")
    }

    @JvmStatic fun clearRequesting() { requesting = false }

    /**
     * 该权限是否已授予
     */
    fun granted(ctx: Context, permission: String): Boolean =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Unwraps the baseContext chain until it reaches an Activity, returning null for contexts with
     * none, such as the application context.
     */
    fun activityOf(ctx: Context): Activity? {
        var context: Context? = ctx
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }
}
