/*
 * Checks that MediaImport.files copies content URIs into a target directory and describes each
 * copy with path, name, size and fileType. It also checks that files whose extension is not in the
 * allowed list are dropped, and that an unreadable URI throws.
 */
package dev.quavorio

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class MediaImportTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun copiesPickedContentIntoTheTempDir() {
        Robolectric.setupContentProvider(MiniFileProvider::class.java, MiniFileProvider.authority(ctx))
        val src = File(ctx.filesDir, "pick/notes.txt").apply { parentFile!!.mkdirs(); writeText("hello") }
        val dir = File(ctx.filesDir, "tmp")
        val items = MediaImport(ctx).files(listOf(MiniFileProvider.uriFor(ctx, src)), dir, "file", listOf("txt"))
        val out = File(items.single()["path"] as String)
        assertEquals(dir, out.parentFile)
        assertEquals("hello", out.readText())
        assertEquals("notes.txt", items.single()["name"])
        // Size comes back as a Long; "hello" is 5 bytes.
        assertEquals(5L, items.single()["size"])
        assertEquals("file", items.single()["fileType"])
        // an extension outside the list is left out
        assertTrue(MediaImport(ctx).files(listOf(MiniFileProvider.uriFor(ctx, src)), dir, "file", listOf("pdf")).isEmpty())
    }

    @Test(expected = FileNotFoundException::class)
    fun failsOnAnUnreadableUri() {
        Robolectric.setupContentProvider(MiniFileProvider::class.java, MiniFileProvider.authority(ctx))
        // The URI is built for a file that is never written, so opening it fails.
        val gone = File(ctx.filesDir, "pick/gone.txt")
        // The FileNotFoundException escapes even with the "all" kind and an empty extension list.
        MediaImport(ctx).files(listOf(MiniFileProvider.uriFor(ctx, gone)), File(ctx.filesDir, "tmp"), "all", emptyList())
    }
}
