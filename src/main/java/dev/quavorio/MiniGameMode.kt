/*
 * Picks how a mini-game is hosted and builds the matching view. create() runs resolve(), where the
 * debug.mini.game_mode property overrides the requested mode. AUTO then becomes a concrete mode by
 * scanning the package for wasm files. MiniWebGame.nativeSupport decides whether the package can
 * stay on the WebView path, and any nonzero answer forces STANDARD. Both high-performance modes
 * produce a MiniWebGameView that differs only in a boolean flag, and every other result produces a
 * MiniGameView.
 */
package dev.quavorio

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 小游戏运行模式：
 * - [STANDARD]             ：普通模式，QuickJS。
 * - [HIGH_PERFORMANCE]     ：高性能模式，系统 WebView（V8）跑小游戏 js。
 * - [HIGH_PERFORMANCE_PLUS]：高性能+ 模式，系统 WebView 的 V8 + 引擎上屏。
 * - [AUTO]                 ：按小游戏包内容自动选 —— 含 `.wasm` / `.wasm.br` → [HIGH_PERFORMANCE]；
 *   否则 → [STANDARD]。
 *
 * 优先级：debug.mini.game_mode（"native"=普通 / "web"=高性能 / "plus"=高性能+）→ 入参 / AUTO。
 * 高性能模式不被支持时（如用了开放数据域）回落到普通模式。
 */
enum class MiniGameMode {
    AUTO, STANDARD, HIGH_PERFORMANCE, HIGH_PERFORMANCE_PLUS;

    companion object {
        /** AUTO 判定：目录（及至多 3 层子目录）下有 `.wasm` 或 `.wasm.br` 文件 → true。 */
        private fun usesWasm(dir: File, depth: Int = 0): Boolean {
            // A missing or unreadable directory yields null here, so AUTO then resolves to
            // STANDARD.
            val files = dir.listFiles() ?: return false
            for (f in files) {
                val n = f.isFile && (f.name.endsWith(".wasm") || f.name.endsWith(".wasm.br"))
                if (n) return true
            }
            // Each level's files are checked before descending, and depth starts at 0, so
            // dir/a/b/c/x.wasm is found at depth 3 while dir/a/b/c/d/x.wasm is never reached.
            if (depth >= 3) return false
            for (f in files) {
                if (f.isDirectory && usesWasm(f, depth + 1)) return true
            }
            return false
        }

        /** 便捷调用：按参数 / AUTO + 属性覆盖选实现。 */
        fun create(
            context: Context, dir: String, dataDir: String, options: String,
        ): MiniGameHosting = create(context, dir, dataDir, options, AUTO, null)

        fun create(
            context: Context, dir: String, dataDir: String, options: String,
            mode: MiniGameMode,
        ): MiniGameHosting = create(context, dir, dataDir, options, mode, null)

        fun resolve(mode: MiniGameMode, dir: String): MiniGameMode {
            var m = mode
            // A recognised property value wins even over an explicit mode argument; absent or
            // unrecognised values fall through to the argument, and only AUTO triggers the wasm
            // scan.
            m =
                when (MiniGameView.SystemProperties_get("debug.mini.game_mode")) {
                    "native" -> STANDARD
                    "web" -> HIGH_PERFORMANCE
                    "plus" -> HIGH_PERFORMANCE_PLUS
                    else -> if (m == AUTO) if (usesWasm(File(dir))) HIGH_PERFORMANCE else STANDARD else m
                }
            // Both high-performance modes are checked here, including one forced by the property;
            // code 0 keeps the mode and every other code falls back to STANDARD.
            if (m != STANDARD && m != AUTO) {
                when (MiniWebGame.INSTANCE.nativeSupport(dir)) {
                    0 -> {}
                    1 -> {
                        Log.i("mini-game", "用了开放数据域，高性能模式不支持，走普通模式")
                        m = STANDARD
                    }
                    else -> m = STANDARD
                }
            }
            return m
        }

        /** 选模式建小游戏视图。 */
        fun create(
            context: Context, dir: String, dataDir: String, options: String,
            mode: MiniGameMode, tabBar: List<MiniCapsuleButton>?,
        ): MiniGameHosting {
            val resolved = resolve(mode, dir)
            val label =
                when (resolved) {
                    HIGH_PERFORMANCE_PLUS -> "高性能+（系统 WebView 的 V8 + 引擎上屏）"
                    HIGH_PERFORMANCE -> "高性能（系统 WebView，V8）"
                    else -> "普通（QuickJS）"
                }
            Log.i("mini-game", "运行模式：$label")
            return when (resolved) {
                HIGH_PERFORMANCE, HIGH_PERFORMANCE_PLUS ->
                    MiniWebGameView(
                        context, dir, dataDir, options, resolved == HIGH_PERFORMANCE_PLUS,
                        tabBar,
                    )
                else -> MiniGameView(context, dir, dataDir, options, tabBar)
            }
        }
    }
}
