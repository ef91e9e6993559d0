/*
 * A trampoline activity runs one registered media request and hands the outcome back to the
 * caller. launch stores the Request in a shared map under a fresh integer id and starts the
 * activity with that id as an extra. onCreate looks the request up, asks for the permission if it
 * is missing, and proceed then starts the intent for a result. deliver removes the map entry
 * before invoking the callback, so each request is answered at most once. If the activity finishes
 * with the entry still present, onDestroy reports a cancel instead.
 */
package dev.quavorio

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 媒体请求的跳板 Activity：按需先申请权限，再起意图，最后把结果交还调用方。
 */
class MiniMediaActivity : Activity() {

    /** 跳进来要干的事：可选的权限、可选的意图，以及结果回调；回调的第二个参数用来收尾本 Activity。 */
    class Request(val permission: String?, val intent: Intent?, val done: (Outcome, () -> Unit) -> Unit)

    /** 结果三态：拿到结果、没有应用响应、权限被拒。 */
    sealed class Outcome {
        /** 拿到了结果；data 可能为 null（只有状态码）。 */
        class Result(val code: Int, val data: Intent?) : Outcome()
        class NoApp(val action: String?) : Outcome()
        object Denied : Outcome()
    }

    /**
     * Map key read from the launch extra; the first id launch issues is 1, so a missing extra
     * (default 0) finds no request.
     */
    private var id = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        id = intent.getIntExtra(EXTRA_ID, 0)
        val req = pending[id]
        // No request is registered, for example because it was already delivered, so close at
        // once.
        if (req == null) { finish(); return }
        // 重建（如旋转屏幕）时不再重复申请权限或跳转。
        if (state != null) return
        val perm = req.permission
        if (perm != null && checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(perm), REQ_PERMISSION)
        } else {
            proceed(req)
        }
    }

    /** 权限已满足后起意图；没有意图时直接按成功回报。 */
    private fun proceed(req: Request) {
        val intent = req.intent
        if (intent == null) {
            deliver(Outcome.Result(RESULT_OK, null))
            return
        }
        try {
            // The result comes back through onActivityResult with REQ_INTENT.
            startActivityForResult(intent, REQ_INTENT)
        } catch (_: ActivityNotFoundException) {
            deliver(Outcome.NoApp(intent.action))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored.
        if (requestCode == REQ_INTENT) deliver(Outcome.Result(resultCode, data))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode != REQ_PERMISSION) return
        val req = pending[id]
        if (req == null) {
            // 待办已不存在：没有回调可调，直接关掉。
            finish(); return
        }
        // An empty grantResults array, as when the permission dialog is interrupted, counts as
        // denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            proceed(req)
        } else {
            deliver(Outcome.Denied)
        }
    }

    /** 把结果交还给调用方；调用方通过第二个参数在 UI 线程上收尾本 Activity。 */
    private fun deliver(outcome: Outcome) {
        // Removing first means a later onDestroy finds no entry, and no second report (such as the
        // cancel) is made.
        val req = pending.remove(id)
        if (req == null) { close(); return }
        // The caller gets a close action instead of the activity closing itself; runOnUiThread
        // lets it be called from any thread.
        req.done.invoke(outcome) { runOnUiThread { close() } }
    }

    override fun onDestroy() {
        // 正在结束却还没交付结果：按取消回报给调用方。
        if (isFinishing) pending.remove(id)?.done?.invoke(Outcome.Result(Activity.RESULT_CANCELED, null)) { ignoreDestroy() }
        super.onDestroy()
    }

    private fun close() {
        // Prevents a second finish when close is reached from more than one path.
        if (!isFinishing && !isDestroyed) {
            finish()
            // 无过渡动画地退出。
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        private const val EXTRA_ID = "dev.quavorio.media.request"
        private const val REQ_INTENT = 28022
        private const val REQ_PERMISSION = 28023

        private val seq = AtomicInteger()
        /**
         * Shared by all instances and threads; each launch gets its own key, so concurrent
         * requests do not overwrite each other.
         */
        private val pending = ConcurrentHashMap<Int, Request>()

        /** deliver's close action on the UI thread (BackgroundRunnable). */
        @JvmStatic fun closeActivity(a: MiniMediaActivity) = a.close()
        /** deliver's close action handed to the caller: close on the UI thread. */
        @JvmStatic fun postDeliverToUi(a: MiniMediaActivity): Any { a.runOnUiThread { a.close() }; return Unit }
        /** onDestroy's close action: the activity is already finishing, nothing to close (ModuleSupplier). */
        @JvmStatic fun ignoreDestroy(): Any = Unit
        /** launch's close action when the activity never started: nothing to close (ModuleSupplier). */
        fun ignoreLaunch(): Any = Unit

        /**
         * 跳进来：登记请求后启动本 Activity，由它先确保权限、再起意图。
         */
        fun launch(ctx: Context, activity: Activity?, req: Request) {
            val id = seq.incrementAndGet()
            // Registered before starting, so onCreate can already find it.
            pending[id] = req
            val intent = Intent(ctx, MiniMediaActivity::class.java)
                .putExtra(EXTRA_ID, id)
            try {
                // A caller activity can start it inside its own task with the transition
                // suppressed; otherwise NEW_TASK is required to start from a non-activity context.
                if (activity != null) {
                    // 无过渡动画地进入。
                    activity.startActivity(intent); activity.overridePendingTransition(0, 0); return
                }
                // 没有 Activity 可借：以新任务启动。
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
                // 宿主 manifest 没声明本 Activity：告知调用方。
                pending.remove(id)?.done?.invoke(Outcome.NoApp("MiniMediaActivity（清单里没有声明）")) { ignoreLaunch() }
            }
        }

        /**
         * 该权限是否在本 App 的 manifest requestedPermissions 里；查不到包信息时按未声明处理。
         */
        fun declares(ctx: Context, perm: String): Boolean = try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
            val pi = ctx.packageManager.getPackageInfo(
                ctx.packageName, PackageManager.GET_PERMISSIONS
            )
            // A null array, meaning no permissions are requested, yields false.
            pi.requestedPermissions?.contains(perm) == true
        } catch (_: PackageManager.NameNotFoundException) { false }
    }
}
