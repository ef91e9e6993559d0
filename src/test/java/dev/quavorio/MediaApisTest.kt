/*
 * Feeds media host calls to a MiniProgramView as engine events and reads its hostReply events
 * back, covering image picking, saving to the album and opening documents. The picker step is
 * played by building the MiniMediaActivity the view started and answering the activity that one
 * starts for a result. Replies arrive asynchronously, so each is looked up by id while the main
 * looper is idled.
 */
package dev.quavorio

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The host's built-in media calls, fed to MiniProgramView as engine host calls. */
@RunWith(RobolectricTestRunner::class)
class MediaApisTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = MiniProgramView(act).also { act.setContentView(it) }
    private val events = mutableListOf<JSONObject>()
    private val tmp = File(act.cacheDir, "tmp").apply { mkdirs() }

    /**
     * Waits up to 5000 ms for the hostReply with this id, idling the main looper 16 ms per round.
     */
    private fun reply(id: Int): JSONObject {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            events.firstOrNull { it.optString("type") == "hostReply" && it.optInt("id") == id }?.let { return it }
            check(System.currentTimeMillis() < end) { "no reply $id; $events" }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(5)
        }
    }

    /**
     * Every call names tmp as tempDir, which is where imported files are expected to land.
     */
    private fun call(id: Int, api: String, args: String) = view.onEvents(listOf(
        """{"type":"hostCall","id":$id,"api":"$api","tempDir":"${tmp.path}","args":$args}"""))

    private fun payload(r: JSONObject) = JSONObject(r.getString("payload"))

    /** Answers the picker MiniMediaActivity starts with [code] / [data]. */
    private fun pick(code: Int, data: Intent?): Intent {
        // Consumes the next activity the host started, which must be MiniMediaActivity's intent.
        // The picker that activity starts for a result then receives code and data.
        val media = Robolectric.buildActivity(MiniMediaActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val picker = shadowOf(media).nextStartedActivityForResult
        shadowOf(media).receiveResult(picker.intent, code, data)
        return picker.intent
    }

    @Test
    fun chooseImageCancelsOrImportsThePick() {
        view.onEvent = { events += it }
        view.open(File(act.filesDir, "app").apply { mkdirs(); File(this, "app.json").writeText("""{"pages":["index"]}""") }, null)
        call(1, "chooseImage", """{"sourceType":["album"],"count":1}""")
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick(Activity.RESULT_CANCELED, null).action)
        assertEquals("chooseImage:fail cancel", payload(reply(1)).getString("errMsg"))

        // The provider must be registered so that the picked content URI can be opened and copied.
        Robolectric.setupContentProvider(MiniFileProvider::class.java, MiniFileProvider.authority(act))
        val src = File(act.filesDir, "pick/a.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
        call(2, "chooseImage", """{"sourceType":["album"]}""")
        pick(Activity.RESULT_OK, Intent().setData(MiniFileProvider.uriFor(act, src)))
        val path = payload(reply(2)).getJSONArray("tempFilePaths").getString(0)
        // The picked file is copied into tempDir with all 64 bytes.
        assertEquals(tmp, File(path).parentFile)
        assertEquals(64L, File(path).length())
        view.close()
    }

    @Test
    fun savesToTheAlbumAndOpensDocuments() {
        view.onEvent = { events += it }
        view.open(File(act.filesDir, "app").apply { mkdirs(); File(this, "app.json").writeText("""{"pages":["index"]}""") }, null)
        Robolectric.setupContentProvider(MiniFileProvider::class.java, MiniFileProvider.authority(act))
        val img = File(tmp, "p.jpg").apply { writeBytes(ByteArray(10)) }
        // A path with no file behind it fails with file not found.
        call(1, "saveImageToPhotosAlbum", """{"filePath":"${tmp.path}/gone.jpg"}""")
        assertEquals("saveImageToPhotosAlbum:fail file not found", payload(reply(1)).getString("errMsg"))
        call(2, "saveImageToPhotosAlbum", """{"filePath":"file://${img.path}"}""")
        // reply(2) is passed as the message so that a failure shows the whole reply.
        assertTrue(reply(2).toString(), reply(2).getBoolean("success"))
        call(3, "openDocument", """{"filePath":"${img.path}"}""")
        assertTrue(reply(3).getBoolean("success"))
        val viewer = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer gets a content URI rather than a file path, and the type image/jpeg for
        // p.jpg.
        assertEquals("content", viewer.data!!.scheme)
        assertEquals("image/jpeg", viewer.type)
        view.close()
    }
}
