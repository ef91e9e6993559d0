// Example: run one mini-game in a MiniGameContainer under Robolectric.
// Run: mvn -q test -Dtest=MiniGameContainerExample -Dsurefire.failIfNoSpecifiedTests=false
package examples.minigame

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import dev.quavorio.MiniAppIdentity
import dev.quavorio.MiniGameContainer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniGameContainerExample {
    @Test
    fun run() {
        // a tiny game package: game.json + game.js
        val dir = Files.createTempDirectory("mini-game").toFile()
        File(dir, "game.json").writeText("""{"deviceOrientation":"portrait"}""")
        File(dir, "game.js").writeText("wx.onTouchStart(() => console.log('tap'))")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = MiniGameContainer(activity)
        container.onHostEvent = { event, data -> println("game → host: $event $data") }
        container.onExit = { println("game asked to exit") }
        activity.setContentView(container)
        container.open(dir, MiniAppIdentity("wxexample", "Example game"))
        container.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 720, 1280)
        println("mode: ${container.game!!.javaClass.simpleName}")
        idle(300)
        val t = SystemClock.uptimeMillis()
        container.game!!.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 200f, 0))
        idle(300)
        container.close()
        println("closed; game = ${container.game}")
    }

    private fun idle(ms: Long) {
        repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }
}
