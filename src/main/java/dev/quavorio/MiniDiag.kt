/*
 * Copies diagnostic switches into process environment variables in two passes: keys the host
 * passes in are set to 1, then each debug.mini.* system property with a non-empty value, read from
 * getprop output, is written over them. The only state is the set of keys the host enabled last
 * time, which the next apply call uses to unset variables the host no longer asks for. Keys
 * missing from KEYS have no effect from either source.
 */
package dev.quavorio

import android.system.Os
import android.util.Log

/**
 * 诊断开关：把宿主打开的开关和 `debug.mini.<key>` 系统属性写进环境变量。
 *
 * [KEYS] 把属性键映射到环境变量名。`adb shell setprop debug.mini.<key> <value>` 打开，
 * 值为空时跳过。
 */
object MiniDiag {

    /** 属性键 ↦ 环境变量名。 */
    private val KEYS = mapOf(
        "fps" to "MINI_FPS",
        "damage_log" to "MINI_DAMAGE_LOG",
        "gpu_log" to "MINI_GPU_LOG",
        "no_damage" to "MINI_NO_DAMAGE",
        "no_style_memo" to "MINI_NO_STYLE_MEMO",
        "no_incremental_layout" to "MINI_NO_INCREMENTAL_LAYOUT",
        "no_scroll_tiles" to "MINI_NO_SCROLL_TILES",
        "no_tile_shift" to "MINI_NO_TILE_SHIFT",
        "tile_shift_verify" to "MINI_TILE_SHIFT_VERIFY",
        "xform_layers" to "MINI_XFORM_LAYERS",
        "swiper_layers" to "MINI_SWIPER_LAYERS",
        "no_keep_canvas" to "MINI_NO_KEEP_CANVAS",
        "layout_verify" to "MINI_LAYOUT_VERIFY",
        "mem_log" to "MINI_MEM_LOG",
        "scroll_log" to "MINI_SCROLL_LOG",
        "layout_log" to "MINI_LAYOUT_LOG",
        "input_log" to "MINI_INPUT_LOG",
        "backend" to "MINI_BACKEND",
        "gpu_shot" to "MINI_GPU_SHOT",
        "mem_tier" to "MINI_MEM_TIER",
        "mem_live" to "MINI_MEM_LIVE",
        "canvas2d" to "MINI_2D",
        "game_slow_ms" to "MINI_GAME_SLOW_MS",
        "game_dpr" to "MINI_GAME_DPR",
        "webgl_msaa" to "MINI_WEBGL_MSAA",
        "game_adaptive_fps" to "MINI_GAME_ADAPTIVE_FPS",
        "no_resample" to "MINI_NO_RESAMPLE",
        "no_frame_first" to "MINI_NO_FRAME_FIRST",
        "pace" to "MINI_PACE",
        "raf_log" to "MINI_RAF_LOG",
        "cpu_pin" to "MINI_CPU_PIN",
        "blit_threads" to "MINI_BLIT_THREADS",
        "blit_simd" to "MINI_BLIT_SIMD",
        "draw_log" to "MINI_DRAW_LOG",
        "img_log" to "MINI_IMG_LOG",
        "no_prefetch" to "MINI_NO_PREFETCH",
        "js_system_alloc" to "MINI_JS_SYSTEM_ALLOC",
        "js_no_ic" to "MINI_JS_NO_IC",
        "gl_slow_call" to "MINI_GL_SLOW_CALL",
        "no_js_cache" to "MINI_NO_JS_CACHE",
        "js_watchdog_ms" to "MINI_JS_WATCHDOG_MS",
        "js_memory_mb" to "MINI_JS_MEMORY_MB",
    )

    /** 上次由宿主打开的属性键（供下次 [apply] 清理用）。 */
    private var fromHost: Set<String> = emptySet()

    /**
     * 先清掉上次宿主打开、这次不再打开的开关，再把 [extra] 里的开关设为 `1`；
     * 然后读 `debug.mini.*` 系统属性，非空值写进对应环境变量，空值清掉宿主这次没打开的开关。
     * getprop 读取失败时直接返回。
     */
    fun apply(extra: Set<String> = emptySet()) {
        (fromHost - extra).forEach { key -> KEYS[key]?.let { Os.unsetenv(it) } }
        // A host key that is not in KEYS is skipped without a log line.
        extra.forEach { key ->
            val envKey = KEYS[key] ?: return@forEach
            Os.setenv(envKey, "1", true)
            Log.i("mini-render", "诊断开关 $envKey=1（宿主打开）")
        }
        // This is recorded before getprop runs, so the next call can still clear host switches
        // even if this call returns early on a property read failure.
        fromHost = extra
        val out = try {
            // With no arguments, getprop prints every system property, one "[name]: [value]" line
            // each.
            val getprop = Runtime.getRuntime().exec(arrayOf("getprop"))
            // Blocks until getprop closes its output; use closes the reader afterwards, and
            // destroy closes the process's other pipes.
            getprop.inputStream.bufferedReader().use { it.readText() }.also { getprop.destroy() }
        } catch (e: Exception) {
            // getprop 不可用时只丢掉属性开关
            return
        }
        for (line in out.lines()) {
            // Example: the line "[debug.mini.fps]: [1]" gives group 1 "fps" and group 2 "1", so
            // MINI_FPS becomes 1; names with uppercase letters or extra dots never match.
            val m = Regex("^\\[debug\\.mini\\.([a-z0-9_]+)]: \\[(.*)]$")
                .matchEntire(line.trim()) ?: continue
            // Properties whose key is not in KEYS are skipped silently.
            val envKey = KEYS[m.groupValues[1]] ?: continue
            val value = m.groupValues[2]
            // 关闭：宿主这次没打开的就清掉
            if (value.isEmpty()) { if (m.groupValues[1] !in extra) Os.unsetenv(envKey); continue }
            // Overwrite is true, so a property value replaces a 1 that a host switch set just
            // above.
            Os.setenv(envKey, value, true)
            Log.i("mini-render", "诊断开关 $envKey=$value（来自 debug.mini.${m.groupValues[1]}）")
        }
    }
}
