/*
 * Checks MiniFileProvider's URI mapping and serving. A file under filesDir gets a content URI that
 * reads back with a MIME type, a file outside the roots is refused, and a path that escapes its
 * root fails to open.
 */
package dev.quavorio

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class MiniFileProviderTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun servesAFileUnderFilesDirByContentUri() {
        Robolectric.setupContentProvider(MiniFileProvider::class.java, MiniFileProvider.authority(ctx))
        val f = File(ctx.filesDir, "img/a b.txt").apply { parentFile!!.mkdirs(); writeText("hi") }
        val uri = MiniFileProvider.uriFor(ctx, f)
        // filesDir maps to the files segment, and the space is percent-encoded as %20.
        assertEquals("content://dev.talrivan.ide.quavorio.sdkfiles/files/img/a%20b.txt", uri.toString())
        ctx.contentResolver.openInputStream(uri)!!.use { assertEquals("hi", it.readBytes().decodeToString()) }
        // The type follows the .txt extension.
        assertEquals("text/plain", ctx.contentResolver.getType(uri))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesAFileOutsideTheRoots() {
        MiniFileProvider.uriFor(ctx, File("/tmp/x.txt"))
    }

    @Test(expected = FileNotFoundException::class)
    fun refusesAPathThatLeavesItsRoot() {
        Robolectric.setupContentProvider(MiniFileProvider::class.java, MiniFileProvider.authority(ctx))
        // Once decoded, the encoded ../ steps would leave filesDir, so opening must throw.
        ctx.contentResolver.openInputStream(android.net.Uri.parse("content://dev.talrivan.ide.quavorio.sdkfiles/files/..%2F..%2Fetc%2Fpasswd"))
    }
}
