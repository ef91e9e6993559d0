/*
 * Acts as the Dart end of the engine method channel. send invokes a method and returns a reader
 * that stays Unit until the plugin answers; await idles the main looper until that value changes,
 * so a null answer can be told apart from no answer yet. The tests cover path queries, the create,
 * resize, park and dispose life cycle, argument errors, the document picker's cancel path, a game
 * view's own channel, and the toast and alert sheets. Calls the plugin makes back to Dart are
 * recorded in fromPlugin.
 */
package dev.quavorio.flutter

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import dev.talrivan.ide.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Plays the Dart side of "dev.quavorio/engine" against a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class QuavoRioPluginTest {
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = MethodChannel(act.flutterEngine.dartExecutor, "dev.quavorio/engine")
    private val fromPlugin = mutableListOf<String>()

    /**
     * Every call from the plugin towards Dart is logged by method name and answered with null.
     */
    init { dart.setMethodCallHandler { c, r -> fromPlugin += c.method; r.success(null) } }

    /** Sends [method]; the answer is the value, "error CODE" or "notImplemented", read by [await]. */
    private fun send(method: String, args: Any? = null): () -> Any? {
        // Unit, not null, marks "no answer yet", because null is a valid success value.
        var out: Any? = Unit
        dart.invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(r: Any?) { out = r }
            override fun error(code: String, msg: String?, d: Any?) { out = "error $code" }
            override fun notImplemented() { out = "notImplemented" }
        })
        return { out }
    }

    private fun await(answer: () -> Any?): Any? {
        val end = System.currentTimeMillis() + 5000
        // Times out after 5 s with "no answer". The value is read once more after the loop, so a
        // late change is returned too.
        while (answer() == Unit) {
            check(System.currentTimeMillis() < end) { "no answer" }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return answer()
    }

    private fun call(method: String, args: Any? = null) = await(send(method, args))

    @Test
    fun mainActivityRegistersThePluginAndAnswersPaths() {
        val paths = call("paths") as Map<*, *>
        assertEquals(act.filesDir.absolutePath, paths["files"])
        assertEquals(act.cacheDir.absolutePath, paths["cache"])
    }

    @Test
    fun createForwardsCallsToTheEngineAndDisposes() {
        val app = File(act.filesDir, "app").apply { mkdirs(); File(this, "app.json").writeText("""{"pages":["index"]}""") }
        // Width, height and dpr are sent to create; the reply reports whether a view exists and
        // the resulting pixel sizes.
        val info = call("create", mapOf("appDir" to app.path, "width" to 100, "height" to 200, "dpr" to 2.0)) as Map<*, *>
        assertEquals(true, info["view"])
        assertEquals(100, info["pixelWidth"])
        // A second create while the first engine runs is refused with ALREADY_RUNNING.
        assertEquals("error ALREADY_RUNNING", call("create", mapOf("appDir" to app.path)))
        assertEquals(60, (call("resize", mapOf("width" to 50, "height" to 60, "dpr" to 1)) as Map<*, *>)["pixelHeight"])
        call("setDebugMode", mapOf("on" to true))
        assertEquals(true, call("debugMode"))
        // Parking returns id 1 here, and unparking that id succeeds.
        assertEquals(1, call("park"))
        assertEquals(true, call("unpark", mapOf("id" to 1)))
        // Follows await's Unit rule to wait until the plugin has called "events" on the Dart side.
        await { if ("events" in fromPlugin) true else Unit }
        assertEquals(null, call("dispose"))
        // After dispose no engine is left, so back answers false.
        assertEquals(false, call("back"))
    }

    @Test
    fun badInputIsRefused() {
        assertEquals("error BAD_ARGS", call("create", mapOf("appDir" to "")))
        // With no engine created, park gives -1 and unpark of an unknown id gives false.
        assertEquals(-1, call("park"))
        assertEquals(false, call("unpark", mapOf("id" to 3)))
    }

    @Test
    fun pickFilesAnswersCancelWhenThePickerIsClosed() {
        // Without a dir argument the picker is not started and the call fails with code io.
        assertEquals("error io", call("pickFiles"))  // no dir
        val answer = send("pickFiles", mapOf("count" to 2, "dir" to File(act.cacheDir, "picked").path))
        val started = Shadows.shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Closing the picker with RESULT_CANCELED, and no data, must answer the pending call with
        // error cancel.
        Shadows.shadowOf(act).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("error cancel", await(answer))
    }

    @Test
    fun gameViewAnswersItsOwnChannel() {
        val game = File(act.filesDir, "game").apply { mkdirs(); File(this, "game.js").writeText("") }
        // View id 7 makes the game view listen on "dev.quavorio/game_7".
        val view = act.flutterEngine.platformViewRegistry.create(act, QuavoRioPlugin.GAME_VIEW_TYPE, 7, mapOf("dir" to game.path))
        val channel = MethodChannel(act.flutterEngine.dartExecutor, "dev.quavorio/game_7")
        var allowed: Any? = null
        channel.invokeMethod("debugAllowed", null, object : MethodChannel.Result {
            override fun success(r: Any?) { allowed = r }
            override fun error(code: String, msg: String?, d: Any?) {}
            override fun notImplemented() {}
        })
        // The value is read right after invokeMethod, with no looper idling in between.
        assertEquals(true, allowed)
        view.dispose()
    }

    @Test
    fun sheetsShowToastAndAnswerAlertButtons() {
        assertEquals(null, call("toast", mapOf("text" to "hi")))
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        val answer = send("alert", mapOf("title" to "T", "buttons" to listOf("No", "Yes")))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(1, await(answer))
        // Sheets answer only through their own call results and invoke nothing on the Dart side.
        assertTrue(fromPlugin.isEmpty())
    }
}
