/*
 * Start example: plays the Dart side of channel "dev.quavorio/engine" against the app's
 * MainActivity, started under Robolectric. Each input line `method {json-args}` (from the file named
 * by -Dstart.calls, default examples/start/calls.txt) goes over the channel; each
 * reply and each call that the plugin makes back (events, texture, capsuleMenuPick) is printed.
 * Run: mvn -q test -Dtest=StartExample [-Dstart.calls=FILE]
 */
package start

import dev.talrivan.ide.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = MethodChannel(act.flutterEngine.dartExecutor, "dev.quavorio/engine")
        dart.setMethodCallHandler { call, result -> println("<= plugin calls ${call.method} ${call.arguments}"); result.success(null) }
        val calls = System.getProperty("start.calls") ?: "examples/start/calls.txt"
        for (line in File(calls).bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            var answer: String? = null
            println("=> $line")
            dart.invokeMethod(method, if (json.isEmpty()) null else plain(JSONObject(json)), object : MethodChannel.Result {
                override fun success(r: Any?) { answer = "success $r" }
                override fun error(code: String, message: String?, details: Any?) { answer = "error $code $message" }
                override fun notImplemented() { answer = "notImplemented" }
            })
            val end = System.currentTimeMillis() + 10_000
            while (answer == null && System.currentTimeMillis() < end) idle()
            println("<- ${answer ?: "no answer in 10 s"}")
        }
        repeat(10) { idle() }  // let late engine events through
    }

    private fun idle() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }

    /** JSON as the values Flutter's codec hands over: maps, lists, strings, numbers, booleans. */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
