// Example: open a mini-program package in a MiniAppContainer under Robolectric.
// Run: mvn -q test -Dtest=MiniAppContainerExample -Dsurefire.failIfNoSpecifiedTests=false
package examples.miniapp

import android.app.Activity
import android.os.Looper
import dev.quavorio.MiniAppContainer
import dev.quavorio.MiniAppLoader
import dev.quavorio.MiniAppRequest
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniAppContainerExample {
    @Test
    fun run() {
        // two tiny app packages, root/<appId>/app.json with pages
        val root = Files.createTempDirectory("mini-apps").toFile()
        File(root, "wxhome").apply { mkdirs() }.resolve("app.json").writeText("""{"name":"Home","pages":["pages/index","pages/detail"]}""")
        File(root, "wxother").apply { mkdirs() }.resolve("app.json").writeText("""{"name":"Other","pages":["pages/index"]}""")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = MiniAppContainer(activity)
        container.loader = MiniAppLoader.Directory(root)
        container.confirmNavigate = false
        container.onOpened = { entry, resumed -> println("opened ${entry.appId} (${entry.pkg.identity.name}), resumed=$resumed") }
        container.onExit = { println("container exit") }
        activity.setContentView(container)

        container.open(MiniAppRequest("wxhome"))
        until { container.currentRoute != null }
        println("page: ${container.currentRoute}")
        container.view.navigate("pages/detail")
        until { container.currentRoute == "pages/detail" }
        println("page: ${container.currentRoute}")
        println("goBack (page): ${container.goBack()}")

        // the page asks to open another mini program; the current one is parked on the back stack
        container.view.onEvents(listOf("""{"type":"hostCall","id":1,"api":"navigateToMiniProgram","args":{"appId":"wxother"}}"""))
        until { container.current?.appId == "wxother" && container.currentRoute != null }
        println("now ${container.current?.appId}, back stack ${container.backDepth}")
        println("goBack (to referrer): ${container.goBack()}")
        until { container.current?.appId == "wxhome" }
        println("now ${container.current?.appId}, back stack ${container.backDepth}")
        // nothing left to go back to: exit goes to onExit
        container.exit()
    }

    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
        }
    }
}
