/*
 * Bridges a Flutter method channel to at most one live EngineHost at a time. Picker and sheet
 * calls are served directly, and lifecycle calls (create, init/dispose, park/unpark,
 * disposeParked) swap or release hosts. Every other call is forwarded to the live host. Parked
 * hosts wait in a map under increasing integer ids until they are resumed or disposed. The current
 * activity is tracked through the ActivityAware callbacks and read lazily by the sheets and the
 * game view factory.
 */
package dev.quavorio.flutter

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import dev.quavorio.MiniGame
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * quavorio Android 插件：MethodChannel 桥 + PlatformView。
 *
 * 一个进程同一时刻最多一个小程序。
 * park/unpark 可把当前小程序暂存起来，稍后再恢复。
 */
class QuavoRioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    companion object {
        const val VIEW_TYPE = "dev.quavorio/engine-view"
        const val GAME_VIEW_TYPE = "dev.quavorio/game-view"

        /** The park answer: the new park id, or -1 when parking failed or h is no longer current. */
        @JvmStatic fun parkHost(plugin: QuavoRioPlugin, h: EngineHost, result: MethodChannel.Result, ok: Boolean): Any = with(plugin) {
            if (ok && host === h) {
                val id = nextParkId++; parked[id] = h; host = null; result.success(id)
            } else result.success(-1)
        }
        @JvmStatic fun sendEvents(plugin: QuavoRioPlugin, events: List<String>): Any = plugin.channel.invokeMethod("events", events)
        @JvmStatic fun sendTexture(plugin: QuavoRioPlugin, info: Map<String, Any?>): Any = plugin.channel.invokeMethod("texture", info)
        @JvmStatic fun readActivity(plugin: QuavoRioPlugin): Activity? = plugin.activity
        @JvmStatic fun getHost(plugin: QuavoRioPlugin): EngineHost? = plugin.host
        @JvmStatic fun getActivity(plugin: QuavoRioPlugin): Activity? = plugin.activity
        /** A failed create lets go of h only while it is still the current host. */
        @JvmStatic fun releaseHost(plugin: QuavoRioPlugin, h: EngineHost): Any { if (plugin.host === h) plugin.host = null; return Unit }
    }

    private lateinit var binding: FlutterPlugin.FlutterPluginBinding
    private lateinit var channel: MethodChannel
    private lateinit var picker: MediaPicker
    private lateinit var sheets: HostSheets
    private var host: EngineHost? = null
    /**
     * Keys come from nextParkId, which starts at 1 and only grows, so an id is never reused while
     * the plugin lives; -1 is the failure answer and is never a key.
     */
    private val parked = mutableMapOf<Int, EngineHost>()
    private var nextParkId = 1
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterBinding: FlutterPlugin.FlutterPluginBinding) {
        binding = flutterBinding
        picker = MediaPicker(flutterBinding.applicationContext)
        channel = MethodChannel(flutterBinding.binaryMessenger, "dev.quavorio/engine")
        channel.setMethodCallHandler(this)
        sheets = HostSheets(channel, { activity })
        // The lambda reads the host field each time the factory calls it, so views see whichever
        // host is current then, not the one at registration.
        flutterBinding.platformViewRegistry.registerViewFactory(VIEW_TYPE, EngineViewFactory { host })
        flutterBinding.platformViewRegistry.registerViewFactory(
            GAME_VIEW_TYPE, GameViewFactory(flutterBinding.binaryMessenger) { activity }
        )
    }

    override fun onDetachedFromEngine(flutterBinding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        host?.dispose()
        host = null
        // Parked hosts are disposed too, so none outlive the engine they were created for.
        parked.values.forEach { it.dispose() }
        parked.clear()
    }

    override fun onAttachedToActivity(activityBinding: ActivityPluginBinding) {
        activity = activityBinding.activity
        picker.attach(activityBinding)
    }
    override fun onDetachedFromActivity() { activity = null; picker.detach() }
    /**
     * A configuration change detaches and then reattaches, so the same attach path refreshes both
     * the activity and the picker.
     */
    override fun onReattachedToActivityForConfigChanges(activityBinding: ActivityPluginBinding) {
        onAttachedToActivity(activityBinding)
    }
    override fun onDetachedFromActivityForConfigChanges() { activity = null; picker.detach() }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The sheets get the first chance at every call; once they claim it, nothing below runs.
        if (sheets.handle(call, result)) return
        when (call.method) {
            // 插件自己处理的能力（不依赖活动小程序）：
            "pickFiles", "pickMedia", "openDocument", "saveToAlbum" -> picker.handle(call, result)
            "create" -> create(call, result)
            "init", "dispose" -> {
                host?.dispose(); host = null
                // Both init and dispose drop the active host, but only init also throws away every
                // parked host.
                if (call.method == "init") { parked.values.forEach { it.dispose() }; parked.clear() }
                result.success(null)
            }
            "park" -> {
                val h = host
                if (h == null) { result.success(-1); return }
                // Parking finishes asynchronously, so the callback checks that h is still current
                // before storing it. Clearing host afterwards lets a later create succeed. For
                // example, two successful parks answer 1 and then 2.
                h.park { ok -> parkHost(this, h, result, ok) }
            }
            "unpark" -> {
                // A missing id becomes -1, which never matches a key, so the answer is false.
                val h = parked.remove(call.argument<Int>("id") ?: -1)
                if (h == null) { result.success(false); return }
                // Any running host is disposed first, keeping the one-live-host rule when the
                // parked host comes back.
                host?.dispose()
                host = h
                h.unpark(call.argument("enter"))
                result.success(true)
            }
            "disposeParked" -> {
                parked.remove(call.argument<Int>("id") ?: -1)?.dispose()
                result.success(null)
            }
            "paths" -> {
                val ctx = binding.applicationContext
                result.success(mapOf(
                    "files" to ctx.filesDir.absolutePath,
                    "cache" to ctx.cacheDir.absolutePath,
                    "external" to (ctx.getExternalFilesDir(null)?.absolutePath ?: ""),
                ))
            }
            "precompileGame" -> {
                val dir = call.argument<String>("dir") ?: ""
                // Unlike create, an empty dataDir string here also falls back to files/game-data,
                // and that directory is created if missing.
                val dataDir = call.argument<String>("dataDir")?.takeIf { it.isNotEmpty() }
                    ?: File(binding.applicationContext.filesDir, "game-data").also { it.mkdirs() }.absolutePath
                // With no dir, nothing is compiled, but the call still answers success.
                if (dir.isNotEmpty()) {
                    MiniGame.precompileAsync(dir, dataDir)
                }
                result.success(null)
            }
            else -> {
                val h = host
                // With no host, "back" answers false and every other forwarded method answers
                // null.
                if (h == null) { result.success(if (call.method == "back") false else null); return }
                h.handle(call, result)
            }
        }
    }

    private fun create(call: MethodCall, result: MethodChannel.Result) {
        // Parked hosts do not count, because park clears host.
        if (host != null) { result.error("ALREADY_RUNNING", "同一进程同时只能有一个小程序（先 dispose 上一个）", null); return }
        val appDir = call.argument<String>("appDir").orEmpty()
        if (appDir.isEmpty()) { result.error("BAD_ARGS", "appDir 不能为空", null); return }
        // An empty dataDir string is passed through as is; only a missing one falls back to
        // files/mini-render.
        val dataDir = call.argument<String>("dataDir") ?: File(binding.applicationContext.filesDir, "mini-render")
            .also { it.mkdirs() }.absolutePath

        DiagProps.apply()

        // Any presentation other than "texture", including none, passes true. Host events and
        // texture messages go back to Dart over this same channel.
        val h = EngineHost(
            binding.applicationContext, binding.textureRegistry,
            { channel.invokeMethod("events", it) },
            { channel.invokeMethod("texture", it) },
            call.argument<String>("presentation") != "texture",
            builtinMap = call.argument<Boolean>("builtinMap") ?: false,
            builtinWebView = call.argument<Boolean>("builtinWebView") ?: false,
            builtinCamera = call.argument<List<String>>("builtinCamera") ?: emptyList(),
        )
        // host is set before h.create runs, so a second create arriving meanwhile gets
        // ALREADY_RUNNING. Sizes arrive as Number, so Int or Double from Dart both work. Width,
        // height and dpr default to 1 and backend defaults to 0.
        host = h
        // 结束回调：仍是当前 host 时才清空。
        h.create(
            appDir = appDir, dataDir = dataDir,
            route = call.argument<String>("route"),
            w = call.argument<Number>("width")?.toInt() ?: 1,
            h = call.argument<Number>("height")?.toInt() ?: 1,
            dpr = call.argument<Number>("dpr")?.toFloat() ?: 1f,
            optionsJson = withDeviceFields(call.argument<String>("options") ?: "{}"),
            kind = call.argument<Number>("backend")?.toInt() ?: 0,
            dev = deviceInfo(), result = result,
        ) { if (host === h) host = null }
    }

    private fun deviceInfo(): EngineHost.DeviceInfo {
        val ctx = binding.applicationContext
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the service lookup fails, MemoryInfo keeps its defaults, so totalMem is 0 and the
        // low-RAM flag is false.
        val mi = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        return EngineHost.DeviceInfo(mi.totalMem, am?.isLowRamDevice ?: false, Build.VERSION.SDK_INT)
    }

    /** systemInfo 补一份设备信息。 */
    private fun withDeviceFields(optionsJson: String): String =
        try {
            // Caller-supplied fields win; only missing keys are added. For example,
            // {"systemInfo":{"brand":"X"}} keeps brand X and gains system and model. A systemInfo
            // value that is not an object is replaced. Text that fails to parse is returned
            // unchanged.
            org.json.JSONObject(optionsJson).also { root ->
                val sys = root.optJSONObject("systemInfo") ?: org.json.JSONObject().also { root.put("systemInfo", it) }
                if (!sys.has("system")) sys.put("system", "Android ${Build.VERSION.RELEASE}")
                if (!sys.has("brand")) sys.put("brand", Build.BRAND)
                if (!sys.has("model")) sys.put("model", Build.MODEL)
            }.toString()
        } catch (_: org.json.JSONException) { optionsJson }
}
