/*
 * Hosts one mini game at a time inside a FrameLayout, with a loading cover over the game view
 * until the first frame arrives. open stores a Launch and calls start, which closes any running
 * game, builds the engine options from the launch plus the container's switches, creates the game
 * through MiniGameMode.create and adds its view. Events from the game go through onEvent, which
 * ignores any instance other than the current one. Host API calls are routed to hostApis, and each
 * call gets one reply. On attach the container can hide the system bars and follow the host
 * Activity's lifecycle, and it stops following it on detach.
 */
package dev.quavorio

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * **小游戏容器** —— 想把小游戏嵌进任意 View 层级，就把它放进一个
 * [MiniGameContainer] 就行。它负责：创建小游戏视图、跟随宿主生命周期、全屏沉浸、加载封面、
 * 胶囊菜单，以及把小游戏事件转给宿主。
 *
 * ```kotlin
 * val view = MiniGameContainer(context).apply {
 *     open(dir, identity, options)
 *     onExit = { finish() }
 * }
 * setContentView(view)
 * ```
 *
 * 要点：
 *  - 需要隐藏胶囊时用 [showCapsule]。
 *  - **宿主 API**：小游戏发来的 `hostCall` 按 api 名路由到 [hostApis] 里注册的实现。
 */
class MiniGameContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    companion object {
        const val RELAUNCH = "relaunch"
        private const val TAG = "mini-game"

        // The blocks the Java dispatchers run (GameContainerSupplier, GameContainerTask, ActionTask,
        // PairDispatchFunction, TargetDispatchSupplier).
        /** The host Activity came back to the foreground. */
        @JvmStatic fun resumeGame(c: MiniGameContainer): Any { c.foreground = true; c.game?.onResume(); return Unit }
        /** The host Activity went to the background. */
        @JvmStatic fun pauseGame(c: MiniGameContainer): Any { c.foreground = false; c.game?.onPause(); return Unit }
        /** The host Activity was destroyed. */
        @JvmStatic fun closeFromWindow(c: MiniGameContainer): Any { c.close(); return Unit }
        /** The menu's relaunch item. */
        @JvmStatic fun relaunchFromMenu(c: MiniGameContainer): Any { c.relaunch(); return Unit }
        /** Close on the loading cover. */
        @JvmStatic fun exitGame(c: MiniGameContainer): Any { c.exit(); return Unit }
        /** HostLifecycle's trim-memory callback: the container keeps nothing to trim (MappingDispatchCallback). */
        @JvmStatic fun ignoreInt(level: Int): Any = Unit
        @JvmStatic fun hideSystemBarsOf(c: MiniGameContainer) = c.hideSystemBars()
        /** The game's "restart" event. */
        @JvmStatic fun relaunchFromEvent(c: MiniGameContainer) = c.relaunch()
        /** The game's events, tagged with the game that sent them. */
        @JvmStatic fun forwardEvent(c: MiniGameContainer, origin: MiniGameHosting, event: String, data: JSONObject): Any {
            c.onEvent(origin, event, data); return Unit
        }
        /** First frame (or the 10 s fallback): lift the cover if it is still this launch's. */
        @JvmStatic fun hideCoverIfCurrent(c: MiniGameContainer, cover: View): Any {
            if (c.cover === cover) { c.cover = null; (cover as MiniLoadingCover).hideNow() }
            return Unit
        }
        /** start's 10 s fallback: run the reveal (BackgroundRunnable). */
        @JvmStatic fun runStartAction(reveal: () -> Any?) { reveal() }
        /** The menu's about item: run the header's open-about action. */
        @JvmStatic fun runMenuAction(openAbout: () -> Any?): Any { openAbout(); return Unit }
        /** The menu's debug item: flips the mode read as [on] when the menu was built on game g (DebugToggleAction). */
        @JvmStatic fun toggleDebug(g: MiniGameHosting, on: Boolean, act: Activity): Any {
            g.debugMode = !on
            return MiniCapsuleMenu.toast(act, if (on) "已关闭调试" else "已打开调试：点右下角「调试」查看日志")
        }
        /** The menu header / about item: who the game is. */
        @JvmStatic fun showInfoDialog(act: Activity, id: MiniAppIdentity): Any =
            AlertDialog.Builder(act)
                .setTitle(id.name)
                .setMessage("小游戏 · ${id.appId.ifEmpty { "未设置 AppID" }}\n由 mini-render 引擎运行")
                .setPositiveButton("确定", null)
                .show()
    }

    /**
     * 一次启动的参数，[relaunch] 会原样复用。
     *
     * - [dir]：小游戏目录。
     * - [identity]：小游戏身份（名称/图标/AppID），标题、封面、菜单都从它读。
     * - [options]：宿主 → 小游戏的初始化负载。
     * - [dataDir]：小游戏数据目录。
     */
    class Launch(
        val dir: File,
        val identity: MiniAppIdentity,
        val options: JSONObject,
        val dataDir: File,
    )

    // region —— 对外可调属性（都有默认值）----------------------------------------------

    /**
     * 自定义宿主 API：小游戏的 `hostCall` 按 api 名路由到这里。每次启动时，这些名字会与
     * `options` 里声明的 `hostApis` 去重合并后传给小游戏。
     */
    val hostApis: MutableMap<String, MiniHostApi> = mutableMapOf()

    /** 小游戏运行模式。默认 [MiniGameMode.AUTO]。 */
    var mode: MiniGameMode = MiniGameMode.AUTO

    /** 胶囊按钮配置，创建小游戏时传给引擎。默认 [MiniCapsuleButton.DEFAULT]。 */
    var capsuleButtons: List<MiniCapsuleButton> = MiniCapsuleButton.DEFAULT

    /** 是否显示胶囊按钮；false 时向小游戏 options 写入 `menuButton: false`。默认 **true**。 */
    var showCapsule: Boolean = true

    /** 全屏沉浸：附着到窗口时隐藏状态栏与导航栏。默认 **true**。 */
    var immersive: Boolean = true

    /** 附着时是否跟随宿主 Activity 的生命周期自动恢复 / 暂停 / 关闭小游戏。默认 true。 */
    var autoLifecycle: Boolean = true

    /** 总开关：false 时向 options 写入 `debugAllowed: false`，菜单也不显示调试项。默认 true。 */
    var debugAllowed: Boolean = true
        set(value) {
            // The new value also goes straight to the running game, while start writes it into the
            // options of every later launch.
            field = value; game?.debugAllowed = value
        }

    /** 读/写当前游戏的调试打印状态（无活动游戏时读作 false）。 */
    var debugMode: Boolean
        get() = game?.debugMode ?: false
        set(value) {
            // With no running game the write is dropped and the getter returns false.
            game?.debugMode = value
        }

    // region —— 事件回调 --------------------------------------

    /**
     * 胶囊上除 `"close"` / `"menu"` 之外的按钮被点时调用，参数是按钮的 action；未设置时只打日志。
     */
    var onCapsuleButton: ((action: String) -> Unit)? = null

    /** 胶囊菜单弹出前调用，可增删、改动菜单项。 */
    var onCapsuleMenu: ((menu: MiniCapsuleMenu) -> Unit)? = null

    /** 容器自己不处理的其它小游戏 → 宿主事件。 */
    var onHostEvent: ((event: String, data: JSONObject) -> Unit)? = null

    /** 退出小游戏时调用；未设置时直接 finish 宿主 Activity。 */
    var onExit: (() -> Unit)? = null

    // endregion -------------------------------------------------------------

    var game: MiniGameHosting? = null
        private set
    var identity: MiniAppIdentity? = null
        private set
    private var cover: MiniLoadingCover? = null
    private var lifecycle: HostLifecycle? = null
    private var last: Launch? = null
    /**
     * Posts to the main looper, both for the 10-second cover fallback and for the deferred
     * relaunch on "restart".
     */
    private val main = Handler(Looper.getMainLooper())
    /** 宿主是否在前台；后台时 [start] 会把新起的游戏直接暂停。 */
    private var foreground = true

    /**
     * 绑定一个小游戏目录，用**宿主给的** identity。全部参数见 [Launch]。
     */
    @JvmOverloads
    fun open(
        dir: File,
        identity: MiniAppIdentity,
        options: JSONObject = JSONObject(),
        dataDir: File = File(context.filesDir, "game-data"),
    ) {
        // The Launch is kept in last so relaunch and the menu's relaunch item can restart with
        // exactly these arguments.
        val launch = Launch(dir, identity, options, dataDir)
        last = launch; start(launch)
    }

    /** 用上次 open 的参数重开当前游戏。 */
    fun relaunch() { last?.let { start(it) } }

    /**
     * Calls close first, so the old game is disposed and its view and cover are removed before the
     * new one is created.
     */
    private fun start(launch: Launch) {
        close()
        identity = launch.identity
        // Round-tripping through a string gives a separate copy, so the caller's options object is
        // never modified and relaunch starts again from the original.
        val opts = JSONObject(launch.options.toString())
        // 注入 AppID；options 里已有就不覆盖。
        if (!opts.has("appId") && launch.identity.appId.isNotEmpty()) {
            opts.put("appId", launch.identity.appId)
        }
        // 屏幕方向：options 没给时取包里 game.json 的 deviceOrientation。
        if (!opts.has("deviceOrientation")) opts.putOpt("deviceOrientation",
            runCatching { JSONObject(File(launch.dir, "game.json").readText()).optString("deviceOrientation").ifEmpty { null } }.getOrNull())
        // 容器的总开关只能把游戏锁得更紧。
        if (!debugAllowed) opts.put("debugAllowed", false)
        // Like debugAllowed, this only ever writes false. It never turns on something the caller's
        // options turned off.
        if (!showCapsule) opts.put("menuButton", false)
        // options 声明的宿主 API 与容器已注册的做并集（去重、保序）。
        val ids = opts.optJSONArray("hostApis")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            .orEmpty() + hostApis.keys
        // The LinkedHashSet removes duplicates but keeps first-seen order. For example, options
        // ["a","b"] and registered keys {"b","c"} give ["a","b","c"]. When the merged list is
        // empty, options are left as they were.
        val merged = LinkedHashSet(ids).toList()
        if (merged.isNotEmpty()) opts.put("hostApis", JSONArray(merged))
        val dirPath = launch.dir.absolutePath
        // The data directory is created before its path is handed to the engine.
        val dataPath = launch.dataDir.absolutePath.also { launch.dataDir.mkdirs() }
        val starting = MiniGameMode.create(context, dirPath, dataPath, opts.toString(), mode, capsuleButtons)
        // The lambda captures this instance, so onEvent can tell its events apart from those of a
        // game that has since been replaced.
        starting.onHostEvent = { type: Any?, ev: Any? -> onEvent(starting, type as String, ev as JSONObject) }
        game = starting
        // Index 0 places the game view beneath every other child, so the cover added next sits on
        // top of it.
        addView(starting.view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // 加载封面盖在游戏视图之上；在封面上关闭即退出小游戏。
        val c = MiniLoadingCover(context, launch.identity, onClose = { exit() })
        c.alpha = 0.99f
        addView(c)
        cover = c
        // 首帧到来时揭开封面；首帧迟迟不来时 10 秒后兜底揭开。
        val reveal: () -> Unit = { hideCoverIfCurrent(this, c) }
        starting.onFirstFrame = reveal
        // This is the fallback after 10,000 ms. After it, start also pauses the new game at once
        // if the host was last reported in the background.
        main.postDelayed({ reveal() }, 10_000L)

        // 宿主处于后台时新起的游戏立即暂停，直至宿主回前台。
        if (!foreground) starting.onPause()
    }

    /** 销毁当前游戏，并移除它的视图和封面。 */
    fun close() {
        // The game is disposed before its view is removed. The cover is removed as well, so a
        // later reveal finds cover already null.
        game?.let { it.dispose(); removeView(it.view) }
        game = null
        cover?.let { removeView(it) }; cover = null
    }

    /** 把一个带 JSON 数据的事件推给当前小游戏。 */
    fun dispatchEvent(name: String, json: JSONObject) { game?.dispatchEvent(name, json.toString()) }

    /** 退出小游戏：优先交给 [onExit]，否则 finish 宿主 Activity。 */
    fun exit() { onExit?.invoke() ?: activity()?.finish() }

    // region —— 内部 ------------------------------------------------------

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Hiding is deferred with post instead of running inside the attach callback.
        if (immersive) post(GameContainerTask(this, 0))
        val host = activity() ?: return
        // The null check keeps a second attach from registering twice. The callbacks update
        // foreground before resuming or pausing the game, so start can tell whether a new game
        // must begin paused, and the last callback closes the game.
        if (autoLifecycle && lifecycle == null) {
            lifecycle = HostLifecycle(
                host,
                { foreground = true; game?.onResume() },
                { foreground = false; game?.onPause() },
                { ignoreInt(it) },
                { close() },
            ).also { it.register() }
        }
    }

    override fun onDetachedFromWindow() {
        // Clearing lifecycle lets the next attach register a fresh HostLifecycle.
        lifecycle?.unregister(); lifecycle = null
        super.onDetachedFromWindow()
    }

    private fun activity(): Activity? {
        var c: Context? = context
        // Unwraps ContextWrapper layers until an Activity is found, and returns null if the chain
        // ends without one. exit, the menu and system-bar hiding then do nothing.
        while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
        return null
    }

    /** 隐藏状态栏 + 导航栏，滑动时临时显示。 */
    private fun hideSystemBars() {
        val window = activity()?.window ?: return
        // From API 30 the WindowInsetsController is used, and older versions fall back to the
        // deprecated systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController ?: return
            controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun onEvent(origin: MiniGameHosting, event: String, data: JSONObject) {
        // Drops events from a game that is no longer current, such as one already replaced by
        // relaunch.
        if (origin !== game) return
        when (event) {
            "hostCall" -> hostCall(origin, data)
            "menuButton" -> when (val action = data.optString("action")) {
                "close" -> exit()
                "menu" -> showMenu()
                else -> onCapsuleButton?.invoke(action)
                    ?: Log.w(TAG, "胶囊「$action」被点了，宿主没设 onCapsuleButton")
            }
            "exit" -> exit()
            "restart" -> main.post(GameContainerTask(this, 1))
            else -> onHostEvent?.invoke(event, data)
        }
    }

    /** 把小游戏的宿主 API 调用路由到 [hostApis]，并把结果回给发起的游戏。 */
    private fun hostCall(g: MiniGameHosting, json: JSONObject) {
        // The reply object captures the originating game g, so the answer goes back to the caller
        // even if game has changed since.
        val call = MiniHostCall.fromJson(json)
        val reply = object : MiniHostReply {
            @Volatile
            private var done = false

            // 只回复一次，之后的回复都忽略。
            private fun send(ok: Boolean, result: JSONObject) {
                // The first success or fail wins, and every later reply for the same call is
                // ignored.
                if (done) return
                done = true
                g.hostReply(call.id, ok, result.toString())
            }

            override fun success(result: JSONObject) {
                send(true, result)
            }

            override fun fail(errMsg: String, extra: JSONObject?) {
                // extra is copied rather than modified. errMsg is put last, so it replaces any
                // errMsg key already in extra.
                send(false, JSONObject(extra?.toString() ?: "{}").put("errMsg", errMsg))
            }
        }
        val apiHandler = hostApis[call.api]
        // An api name with no registered handler fails at once, with an errMsg of the form
        // "<api>:fail …".
        if (apiHandler == null) {
            reply.fail("${call.api}:fail 宿主没有实现")
        } else {
            try {
                apiHandler.handle(call, reply)
            } catch (e: Exception) {
                Log.w(TAG, "hostApis[${call.api}] 抛了异常：$e")
                // If the handler already replied before throwing, this fail is dropped by the done
                // flag.
                reply.fail("${call.api}:fail ${e.message ?: e}")
            }
        }
    }

    /**
     * 胶囊的「⋯」菜单：**身份 header**（点开「关于」）→「重新进入小游戏」→ 调试开关 → 关于。
     * 弹出前交给 [onCapsuleMenu] 改动。
     */
    private fun showMenu() {
        // With no Activity in the context chain, or before any open, the menu is not shown.
        val act = activity() ?: return
        val id = identity ?: return
        val openAbout: () -> Unit = { showInfoDialog(act, id) }
        val menu = MiniCapsuleMenu(act).apply {
            icon = id.iconView(act, 30f)
            title = id.name
            subtitle = "小游戏"
            onHeader = openAbout
            bottom.add(MiniMenuItem("relaunch", "↻", "重新进入\n小游戏") {
                relaunch()
            })
            // 容器和小游戏都允许调试时才显示调试入口。
            val g = game
            // The debug item appears only when both the running game and the container allow
            // debugging.
            if (g != null && g.debugAllowed && debugAllowed) {
                val on = g.debugMode
                bottom.add(MiniMenuItem("debug", "🐞", if (on) "关闭调试" else "打开调试", active = on) {
                    // on was read when the menu was built, so the item toggles against that
                    // snapshot on the captured game g.
                    toggleDebug(g, on, act)
                })
            }
            bottom.add(
                MiniMenuItem(
                    "about",
                    "ⓘ",
                    "关于",
                    onClick = { openAbout() }
                )
            )
        }
        // The host hook runs after all built-in items are added and before show, so it can remove
        // or change any of them.
        onCapsuleMenu?.invoke(menu)
        menu.show()
    }

    // endregion ----------------------------------------------------------
}
