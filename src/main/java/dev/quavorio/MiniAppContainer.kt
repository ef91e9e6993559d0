/*
 * Hosts mini programs inside a FrameLayout. load() fetches a package through the loader in the
 * background behind a loading cover, then opens it in a MiniProgramView, or in a MiniGameContainer
 * on top when the package is a game. navigateTo and backToReferrer keep a back stack: each entry
 * holds either a hidden, parked view that is restored as it is, or a screenshot shown on the cover
 * while the package is loaded again. Every asynchronous step captures generation first and
 * compares it when its main-thread callback arrives, so results that belong to replaced content
 * are dropped. The fields _view, opened and current are always changed together by freshView,
 * openDir and backToReferrer.
 */
package dev.quavorio

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import java.io.File
import org.json.JSONObject
import tasks.runInBackground

/**
 * 小程序宿主容器。业务只配 [loader]，其余开关默认开着。
 */
class MiniAppContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** 业务的装包器。没设就打开会抛 IllegalStateException */
    var loader: MiniAppLoader? = null

    /** 小程序 view 创建后回调一次。不设就是裸的 view */
    var onCreateView: ((MiniProgramView) -> Unit)? = null

    /** 游戏实例创建后回调一次。不设就是裸的游戏 view */
    var onCreateGame: ((MiniGameContainer, MiniAppPackage) -> Unit)? = null

    /** 装出来的是小游戏时由它接管；不设就由容器自己开 */
    var onGame: ((MiniAppPackage, MiniAppRequest) -> Unit)? = null

    /** 没有来路可退时调用。不设就 finish 宿主 Activity */
    var onExit: (() -> Unit)? = null

    /** 打开成功后回调；第二个参数表示是不是从挂起原样恢复的 */
    var onOpened: ((Entry, Boolean) -> Unit)? = null

    /** 胶囊开关。默认开 */
    var showCapsule: Boolean = true

    /** 跳转前弹确认框。默认开 */
    var confirmNavigate: Boolean = true

    /**
     * The last element is the most recent referrer. Parked views in it stay children of this
     * layout with visibility GONE, so clearBack has to close and remove them.
     */
    private val back = ArrayDeque<Back>()

    /** 当前打开的小程序；没有就是 null */
    var current: Entry? = null
        private set

    /** 当前所在页面路径；没有就是 null */
    var currentRoute: String? = null
        private set
    /**
     * Background work posts its results and progress through this handler so they run on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /** 每次换内容自增；延后到来的回调比对它，过期的丢掉 */
    private var generation = 0
    /**
     * Backing field for view. It is swapped whenever a fresh or parked view becomes the active
     * one.
     */
    private var _view: MiniProgramView? = null

    /** 当前开着的游戏容器；没在开游戏是 null */
    var game: MiniGameContainer? = null
        private set
    /**
     * The visible loading cover. It is cleared when a "page" event arrives, when openDir runs, or
     * when a game takes over.
     */
    private var cover: MiniLoadingCover? = null
    /** 当前 view 是否已经 open 过 */
    private var opened = false

    /** 返回栈深度 */
    val backDepth: Int get() = back.size

    /**
     * Created on first access and inserted at index 0, so the cover and any game view added later
     * sit above it.
     */
    val view: MiniProgramView
        get() = _view ?: newView().also { _view = it; addView(it, 0) }

    /** 返回键用：有游戏就退游戏，否则先让页面后退，再退回来路 */
    fun goBack(): Boolean {
        // The game's onExit, set in openGame, removes the game and then falls back to exit() or a
        // caller-supplied handler.
        game?.let { it.exit(); return true }
        // Page history goes first. Only when the page cannot go back is the back stack popped,
        // with no extraData.
        return view.goBack() || backToReferrer(null)
    }

    // ---- 入口 ----

    /** 开一个小程序，清空返回栈 */
    fun open(request: MiniAppRequest) {
        // Clearing first closes any parked views left over from an earlier navigation chain.
        clearBack()
        load(request)
    }

    /**
     * 开一个现成的产物目录（宿主自备包，不走 [MiniAppLoader]）。
     */
    @JvmOverloads
    fun openDirectory(
        dir: File,
        route: String? = null,
        identity: MiniAppIdentity = MiniAppIdentity("", "小程序"),
        options: JSONObject? = null,
    ) {
        clearBack()
        // A null request marks a directory opening, so relaunch and backToReferrer reopen it with
        // openDir instead of going through the loader.
        openDir(Entry(null, MiniAppPackage(dir, identity), route), options)
    }

    /**
     * 退到上一个小程序；返回栈空时交给 [onExit]，没设就 finish 宿主 Activity。
     */
    fun exit() {
        // backToReferrer returns false only when the back stack is empty.
        if (!backToReferrer(null)) {
            val onExit = onExit
            if (onExit != null) {
                onExit()
                return
            }
            // If no Activity is found in the context chain, nothing happens.
            activity()?.finish()
        }
    }

    /**
     * 重开当前小程序。没有当前小程序就什么都不做。
     */
    fun relaunch() {
        val e = current ?: return
        // 有请求就重新走装包，本地目录打开的就原样重开那个目录
        val request = e.request
        if (request != null) {
            // Reloading shows the cover again and bumps generation, which invalidates any load
            // still running.
            load(request)
        } else {
            openDir(e)
        }
    }

    /**
     * 跳到另一个小程序，把当前的压进返回栈：挂得起就挂着，挂不起就截图后关掉。
     */
    private fun navigateTo(options: JSONObject) {
        // The path is split into route and query. Forward navigation tags the request with scene
        // 1037, while returns in backToReferrer use 1038.
        val (route, query) = MiniAppRequest.splitPath(options.optString("path"))
        val request = MiniAppRequest(options.optString("appId"), route, query, 1037,
            referrer(options.opt("extraData")))
        val leaving = current
        val leavingRoute = currentRoute
        // If another open or return happens before park answers, generation will differ and the
        // result is discarded.
        val me = generation
        val v = view
        val t0 = SystemClock.uptimeMillis()
        // park answers asynchronously with whether the view could be parked.
        v.park { parked ->
            val act = activity()
            // A stale or destroyed case undoes a successful park, so no parked view is left
            // without a back-stack entry.
            if ((act != null && act.isDestroyed) || me != generation) {
                if (parked) {
                    v.unpark()
                }
                return@park
            }
            Log.i(TAG, "[来路] 挂起 ${leaving?.appId ?: "?"} ${if (parked) "ok" else "没挂上，改为关掉"} ${SystemClock.uptimeMillis() - t0}ms")
            if (parked) {
                // 挂着的 view 进返回栈，换个新 view 打开目标
                if (leaving != null) {
                    // When nothing was open, leaving is null: nothing is pushed, but navigation
                    // still proceeds.
                    back.addLast(Back(leaving, null, v, leavingRoute))
                }
                v.visibility = GONE
                val nv = newView()
                addView(nv, 0)
                _view = nv
                // opened=false together with the fresh view stops load's freshView from closing
                // it, and the parked view is no longer _view, so it survives.
                opened = false
                current = null
                load(request)
                return@park
            }
            // The shot is taken before load, whose freshView closes and replaces this still-opened
            // view.
            v.snapshot { shot -> loadAfterPush(me, this, leaving, request, leavingRoute, shot) }
        }
    }

    /**
     * 退回返回栈顶的小程序，[extraData] 作 `referrerInfo.extraData` 带回。
     * 返回栈空就返回 false。
     */
    private fun backToReferrer(extraData: Any?): Boolean {
        val from = back.removeLastOrNull() ?: return false
        // Built before current changes, so the appId is that of the app being returned from.
        val info = referrer(extraData)
        val parked = from.parked
        if (parked != null) {
            // 挂着的原样恢复，当前的关掉
            val t0 = SystemClock.uptimeMillis()
            // Bumping generation makes pending load and park callbacks of the app being left drop
            // their results.
            generation++
            cover?.let { removeView(it) }
            cover = null
            view.close()
            removeView(view)
            _view = parked
            // The parked view was opened earlier, so opened=true lets the next freshView close it
            // normally.
            opened = true
            current = from.entry
            currentRoute = from.route
            // The restored view gets launch options with its saved route, an empty query, scene
            // 1038 and the referrer info.
            parked.unpark(JSONObject()
                .put("path", from.route ?: "")
                .put("query", JSONObject())
                .put("scene", 1038)
                .put("referrerInfo", info))
            parked.visibility = VISIBLE
            Log.i(TAG, "[来路] 回到 ${from.entry.appId}（挂起的，原样恢复）${SystemClock.uptimeMillis() - t0}ms")
            // true tells the listener the app was resumed from parked state rather than reopened.
            onOpened?.invoke(from.entry, true)
            return true
        }
        // 没挂着的重新打开：有请求就带截图重新装包，本地目录就重开目录
        val request = from.entry.request
        if (request != null) {
            // resume=true and the saved screenshot reach showCover, so the cover can show the
            // previous look while reloading.
            load(request.copy(scene = 1038, referrerInfo = info, resume = true), from.shot)
        } else {
            // Mirrors the options sent to a parked view, but the directory is opened again from
            // scratch.
            val options = JSONObject().put("path", from.route ?: "").put("query", JSONObject())
                .put("scene", 1038).put("referrerInfo", info)
            openDir(from.entry, options)
        }
        return true
    }

    /**
     * Only parked entries own views. Screenshot entries are just dropped with the list.
     */
    private fun clearBack() {
        for (b in back) {
            b.parked?.let { it.close(); removeView(it) }
        }
        back.clear()
    }

    // ---- 内部 ----

    private fun freshView() {
        // Any running game is removed and closed before new content opens.
        game?.let { removeView(it); it.close(); game = null }
        // An unopened view is reused as it is. Only an opened one is closed and replaced by a new
        // view at index 0.
        if (opened) {
            opened = false
            current = null
            view.close()
            removeView(view)
            val nv = newView()
            addView(nv, 0)
            _view = nv
        }
    }

    /**
     * 后台装包：先显示封面，装好回主线程打开；失败在封面上给重试。
     */
    private fun load(request: MiniAppRequest, screenshot: Bitmap? = null) {
        // Throws IllegalStateException when loader is unset, before any state is touched.
        val loader = checkNotNull(this.loader) { "MiniAppContainer.loader 没设" }
        // me identifies this load. Every later callback checks it against generation.
        val me = ++generation
        freshView()
        // Falls back to an identity with the raw appId and a default name when peek returns null.
        val c = showCover(
            loader.peek(request.appId) ?: MiniAppIdentity(request.appId, "小程序"),
            request.resume, screenshot
        )
        runInBackground("mini-app-load") {
            // runCatching turns any exception from loader.load into a failed result, which is
            // shown on the cover.
            val result = runCatching {
                // Progress text is posted to the main thread and ignored once another load has
                // started.
                loader.load(request) { text -> loadProgress(me, this, c, text) }
            }
            main.post {
                if (me != generation) {
                    return@post
                }
                val act = activity()
                // A destroyed Activity drops the result without opening anything.
                if (act != null && act.isDestroyed) {
                    return@post
                }
                result.onFailure { e ->
                    Log.e(TAG, "打不开 ${request.appId}", e)
                    // The retry calls load again with resume=false and no screenshot, so the retry
                    // cover uses the plain appearance.
                    c.error("打不开：" + (e.message ?: e.javaClass.simpleName)) {
                        load(request.copy(resume = false))
                    }
                    return@post
                }
                val p = result.getOrThrow()
                if (p.isGame) {
                    // When onGame is set, it receives the package and request, and openGame is not
                    // called; the loading cover is lifted as openGame would.
                    onGame?.invoke(p, request)?.also { removeView(c); if (cover === c) cover = null }
                        ?: openGame(p, request, c)
                    return@post
                }
                val route = request.route
                val entry = Entry(request, p, route)
                // The cover stays up until the view reports its first "page" event.
                current = entry
                c.identity(p.identity)
                // Launch options must be set before open so the page can read them on startup.
                view.setLaunchOptions(request.launchOptions())
                view.open(p.dir, route)
                opened = true
                onOpened?.invoke(entry, false)
            }
        }
    }

    /**
     * 新建页面 view，挂上跳转/返回小程序的接口和事件。
     */
    private fun newView(): MiniProgramView =
        MiniProgramView(context).also { v ->
            onCreateView?.invoke(v)
            // Only forces the capsule off. When showCapsule is true, whatever onCreateView chose
            // is kept.
            if (!showCapsule) {
                v.showCapsule = false
            }
            // 业务已经挂了同名接口就不覆盖
            v.hostApis.putIfAbsent("navigateToMiniProgram", MiniHostApi(::navigateApi))
            v.hostApis.putIfAbsent("navigateBackMiniProgram", MiniHostApi(::navigateBackApi))
            // 业务自挂的 onClose 不覆盖
            if (v.onClose == null) {
                v.onClose = { exitContainer(this) }
            }
            // The previous handler still receives every event first.
            val prev = v.onEvent
            v.onEvent = { ev -> onViewEvent(prev, v, this, ev) }
        }

    /**
     * Answers navigateToMiniProgram: validates appId, optionally asks the user, checks the target
     * in the background, then navigates.
     */
    private fun navigateApi(call: MiniHostCall, reply: MiniHostReply) {
        val appId = call.args.optString("appId")
        if (appId.isEmpty()) {
            reply.fail("navigateToMiniProgram:fail appId 不能为空")
            return
        }
        val go: () -> Unit = { startNavigateCheck(this, appId, reply, call) }
        // The dialog is skipped when confirmation is off or when no Activity is found to host it.
        if (!confirmNavigate) {
            go()
            return
        }
        val act = activity()
        if (act == null) {
            go()
            return
        }
        // 点了允许先记下，等对话框关掉再答复
        var allowed = false
        val path = call.args.optString("path")
        AlertDialog.Builder(act).setTitle("打开小程序")
            .setMessage("即将打开 $appId\n路径 ${path.ifEmpty { "首页" }}")
            .setNegativeButton("取消", null)
            .setPositiveButton("允许") { _, _ -> allowed = true }
            .setOnDismissListener {
                if (allowed) {
                    go()
                } else {
                    reply.fail("navigateToMiniProgram:fail cancel")
                }
            }
            .show()
    }

    /**
     * Answers navigateBackMiniProgram. It fails when this app was not opened from another mini
     * program.
     */
    private fun navigateBackApi(call: MiniHostCall, reply: MiniHostReply) {
        if (back.isEmpty()) {
            reply.fail("navigateBackMiniProgram:fail 当前小程序不是由其它小程序打开的")
            return
        }
        // 先答成功，稍后再退
        reply.success()
        // A JSON null extraData is treated as absent.
        val extra = call.args.opt("extraData")?.takeIf { it != JSONObject.NULL }
        main.postDelayed({ backFromCall(this, extra) }, 50)
    }

    private fun openDir(entry: Entry, options: JSONObject? = null) {
        // Bumping generation cancels pending loads. The cover is removed directly because there is
        // nothing to wait for.
        generation++
        freshView()
        cover?.let { removeView(it) }
        cover = null
        current = entry
        view.setLaunchOptions(options)
        view.open(entry.pkg.dir, entry.route)
        opened = true
        onOpened?.invoke(entry, false)
    }

    /**
     * Opens a game over the page view and removes the loading cover c.
     */
    private fun openGame(pkg: MiniAppPackage, request: MiniAppRequest, c: MiniLoadingCover) {
        // 记下原来的屏幕方向，游戏退出时还原
        val act = activity()
        // The current orientation is recorded so the game's onExit can put it back.
        val restore = act?.requestedOrientation
        val game = MiniGameContainer(context)
        onCreateGame?.invoke(game, pkg)
        if (!showCapsule) {
            game.showCapsule = false
        }
        // A handler set by onCreateGame is kept and called after cleanup. Only when none was set
        // does exit() run.
        val onExit = game.onExit
        game.onExit = { closeGame(this, game, restore, onExit, act) }
        // Added last at full size, so the game covers the page view.
        addView(game, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        this.game = game
        removeView(c)
        // cover is cleared only if it is still c, not a cover from a newer load.
        if (cover === c) {
            cover = null
        }
        game.open(pkg.dir, pkg.identity,
            JSONObject().put("launchOptions", request.launchOptions()))
        val entry = Entry(request, pkg, request.route)
        current = entry
        onOpened?.invoke(entry, false)
    }

    /**
     * 跳转/回退时的 `referrerInfo`：当前小程序的 appId 与透传数据。
     */
    private fun referrer(extraData: Any?): JSONObject {
        // Uses an empty appId when nothing is open.
        val info = JSONObject().put("appId", current?.appId ?: "")
        val data = extraData?.takeIf { it != JSONObject.NULL }
        if (data != null) {
            info.put("extraData", data)
        }
        return info
    }

    /**
     * Any earlier cover is removed first, so at most one cover is attached. The cover's callback
     * leads to exit().
     */
    private fun showCover(identity: MiniAppIdentity, resume: Boolean, tracking: Bitmap?): MiniLoadingCover {
        cover?.let { removeView(it) }
        val cover = MiniLoadingCover(context, identity, resume, tracking) { exitOnCoverClose(this) }
        addView(cover)
        this.cover = cover
        return cover
    }

    /**
     * Walks the ContextWrapper chain to the first Activity, or returns null when there is none.
     */
    private fun activity(): Activity? {
        var ctx = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }

    /** 返回栈的一项：挂着的 view，或没挂上时的截图 */
    class Back(val entry: Entry, val shot: Bitmap?, val parked: MiniProgramView?, val route: String?)

    /** 一次打开：请求（本地目录打开时没有）、包、路径 */
    class Entry(val request: MiniAppRequest?, val pkg: MiniAppPackage, val route: String?) {
        /**
         * Taken from the package identity, so directory openings report whatever identity was
         * passed in.
         */
        val appId: String get() = pkg.identity.appId
    }

    /**
     * TAG is the log tag used for load failures and navigation timings.
     */
    companion object {
        private const val TAG = "mini-app"

        /** The page view's events: "page" records the route and lifts the cover; the previous handler sees each first. */
        @JvmStatic fun onViewEvent(prev: ((JSONObject) -> Unit)?, v: MiniProgramView, c: MiniAppContainer, ev: JSONObject): Any {
            prev?.invoke(ev)
            if (v === c.view) {
                when (ev.optString("type")) {
                    "page" -> {
                        // An empty route becomes null.
                        c.currentRoute = ev.optString("route").ifEmpty { null }
                        // 页面出来了就拿掉封面
                        c.cover?.let { c.cover = null; it.hide() }
                    }
                    "exitMiniProgram" -> c.main.post { c.exit() }
                }
            }
            return Unit
        }

        /** onViewEvent's "exitMiniProgram", posted to main. */
        @JvmStatic fun exitAfterEvent(c: MiniAppContainer) = c.exit()

        /** 先在后台确认目标能打开，再答复并跳转 */
        @JvmStatic fun startNavigateCheck(c: MiniAppContainer, appId: String, reply: MiniHostReply, call: MiniHostCall): Any {
            val loader = c.loader
            return runInBackground("mini-app-check") { checkNavigate(loader, c, appId, reply, call) }
        }

        @JvmStatic fun checkNavigate(loader: MiniAppLoader?, c: MiniAppContainer, appId: String, reply: MiniHostReply, call: MiniHostCall): Any {
            // A null msg means the target can be opened. A non-null message or a thrown
            // exception becomes the failure text.
            val msg = if (loader == null) {
                "宿主没设 MiniAppContainer.loader"
            } else {
                runCatching { loader.check(appId) }.getOrElse { e -> e.message ?: e.toString() }
            }
            Log.i(TAG, "[来路] 跳转前检查 $appId → ${msg ?: "能打开"}")
            return c.main.post { finishNavigateCheck(c, msg, reply, call) }
        }

        /** The check's answer on main: fail with its message, or answer success and navigate 50 ms later. */
        @JvmStatic fun finishNavigateCheck(c: MiniAppContainer, msg: String?, reply: MiniHostReply, call: MiniHostCall) {
            if (msg != null) {
                reply.fail("navigateToMiniProgram:fail $msg")
                return
            }
            // 先答成功，稍后再跳
            reply.success()
            c.main.postDelayed(DispatchRunnable(12, c, call), 50)
        }

        /** navigateToMiniProgram after its check passed. */
        @JvmStatic fun navigateToFromCall(c: MiniAppContainer, call: MiniHostCall) = c.navigateTo(call.args)

        /** navigateBackMiniProgram, after its success answer. */
        @JvmStatic fun backFromCall(c: MiniAppContainer, extra: Any?) = c.backToReferrer(extra)

        /** The game's onExit: removes and closes it, puts the orientation back, then the earlier handler or exit(). */
        @JvmStatic fun closeGame(c: MiniAppContainer, game: MiniGameContainer, restore: Int?, onExit: (() -> Unit)?, act: Activity?): Any {
            c.removeView(game)
            game.close()
            if (c.game === game) {
                c.game = null
            }
            if (restore != null) {
                act?.requestedOrientation = restore
            }
            return onExit?.invoke() ?: c.exit()
        }

        /** Snapshot taken for a view that could not be parked: push it with the leaving entry, then load. */
        @JvmStatic fun loadAfterPush(me: Int, c: MiniAppContainer, leaving: Entry?, request: MiniAppRequest, leavingRoute: String?, shot: Bitmap?): Any {
            if (me != c.generation) {
                return Unit
            }
            if (leaving != null) {
                c.back.addLast(Back(leaving, shot, null, leavingRoute))
            }
            return c.load(request)
        }

        /** The load failure's retry on the cover: load again with resume=false and no screenshot. */
        @JvmStatic fun reloadRequest(c: MiniAppContainer, request: MiniAppRequest): Any = c.load(request.copy(resume = false))

        /** Progress text is posted to the main thread and ignored once another load has started. */
        @JvmStatic @JvmName("loadProgress")
        internal fun loadProgress(me: Int, c: MiniAppContainer, cover: MiniLoadingCover, text: String?): Any =
            c.main.post { if (me == c.generation) cover.progress(text ?: "") }

        @JvmStatic fun exitOnCoverClose(c: MiniAppContainer): Any = c.exit()

        @JvmStatic fun exitContainer(c: MiniAppContainer): Any = c.exit()
    }
}
