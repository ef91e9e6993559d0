/*
 * Reads the Android system properties named debug.mini.* once by running getprop, and turns them
 * into process environment variables and a few fields. apply() matches each output line with a
 * regex and maps registered keys through KEYS to MINI_* names, which it sets with Os.setenv.
 * native_lag becomes a Double field instead of a variable, and fps and pace also raise Boolean
 * flags. The fields are volatile with private setters, so other threads see what apply last wrote.
 */
package dev.quavorio.flutter

import android.system.Os
import android.util.Log

/**
 * **调试开关统一读 `debug.mini.*` 系统属性**。
 *
 * 启动时读一次 `getprop` 输出：KEYS 里登记过的属性值设成对应的环境变量；
 * `debug.mini.native_lag` 单独解析成 [nativeLag]；设了 fps/pace 时另记到同名字段。
 *
 * **没设 / 设空串 = 没开调试**（＝生产表现）；不主动 unsetenv。属性读不到 → 全静默。
 */
object DiagProps {

    // 属性名（debug.mini.<键>）→ 环境变量名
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
        "no_keep_canvas" to "MINI_NO_KEEP_CANVAS",
        "layout_verify" to "MINI_LAYOUT_VERIFY",
        "mem_log" to "MINI_MEM_LOG",
        "scroll_log" to "MINI_SCROLL_LOG",
        "layout_log" to "MINI_LAYOUT_LOG",
        "input_log" to "MINI_INPUT_LOG",
        "backend" to "MINI_BACKEND",
        "mem_tier" to "MINI_MEM_TIER",
        "canvas2d" to "MINI_2D",
        "game_slow_ms" to "MINI_GAME_SLOW_MS",
        "no_resample" to "MINI_NO_RESAMPLE",
        "pace" to "MINI_PACE",
        "cpu_pin" to "MINI_CPU_PIN",
        "blit_threads" to "MINI_BLIT_THREADS",
        "blit_simd" to "MINI_BLIT_SIMD",
        "draw_log" to "MINI_DRAW_LOG",
        "img_log" to "MINI_IMG_LOG",
        "no_prefetch" to "MINI_NO_PREFETCH",
        "js_system_alloc" to "MINI_JS_SYSTEM_ALLOC",
        "js_no_ic" to "MINI_JS_NO_IC",
        "gl_slow_call" to "MINI_GL_SLOW_CALL",
        "no_js_cache" to "MINI_NO_JS_CACHE"
    )

    /** 设了 debug.mini.pace / debug.mini.fps（非空）= true；未设 = false */
    @Volatile var pace: Boolean = false
        private set
    @Volatile var fps: Boolean = false
        private set
    /** debug.mini.native_lag 的数值；未设或不是数字 = null */
    @Volatile var nativeLag: Double? = null
        private set

    /** 读 getprop 输出 → 把登记过的开关落成环境变量 */
    fun apply() {
        // If exec or the read throws, apply returns before anything is set, so the fields keep
        // their prior values.
        val props = try {
            val p = Runtime.getRuntime().exec(arrayOf("getprop"))
            p.inputStream.bufferedReader().use { it.readText() }.also { p.destroy() }
        } catch (e: Exception) { return }   // 调试属性不可读 → 全静默（零副作用）
        // Example: the line "[debug.mini.fps]: [1]" gives key "fps" and value "1"; keys allow only
        // lowercase letters, digits and underscores, and the value may be empty.
        val re = Regex("""^\[debug\.mini\.([a-z0-9_]+)]: \[(.*)]$""")
        // nativeLag 不走环境变量，单独存到字段
        nativeLag = null
        for (line in props.lineSequence()) {
            val m = re.find(line.trim()) ?: continue
            val key = m.groupValues[1]
            val v = m.groupValues[2]
            if (key == "native_lag") {
                // A value such as "abc" parses to null and is not logged.
                nativeLag = v.trim().toDoubleOrNull()
                if (nativeLag != null) Log.i("mini-render", "诊断开关 nativeLag=$v（来自 debug.mini.native_lag）")
                continue
            }
            val env = KEYS[key] ?: continue
            // Skipping leaves any variable already in the environment untouched, since nothing is
            // unset.
            if (v.isEmpty()) continue            // 空串 = 静默跳过（＝生产）
            // The overwrite flag is true, so an existing value of the same name is replaced.
            Os.setenv(env, v, true)
            if (env == "MINI_FPS") fps = true
            if (env == "MINI_PACE") pace = true
            Log.i("mini-render", "诊断开关 $env=$v（来自 debug.mini.$key）")
        }
    }
}
