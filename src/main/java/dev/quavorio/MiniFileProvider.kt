/*
 * Serves files from the app's cache and files directories through content URIs whose first path
 * segment names the root. uriFor turns a File into such a URI, and fileOf reverses it for each
 * incoming getType, openFile and query call, rejecting any path that resolves outside its root.
 * Both directions compare canonical paths, so symlinks and .. segments are resolved before the
 * prefix check. insert, delete and update return null or 0 and change nothing.
 */
package dev.quavorio

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * 把 app 自己 cache/files 目录下的文件以 `content://` URI 对外提供。
 *
 * 解析分三步：
 *  1. URI path 第一段是根短名（`cache` / `files`），映射到 cacheDir / filesDir；
 *  2. 剩余 path 段用 `/` 拼成相对路径；
 *  3. 规范化后的路径必须以对应根目录为前缀，否则抛 FileNotFoundException。
 */
class MiniFileProvider : ContentProvider() {

    companion object {
        /** 允许对外提供的根：短名 ↦ 目录。 */
        private fun roots(context: Context): List<Pair<String, File>> =
            listOf(
                "cache" to context.cacheDir,
                "files" to context.filesDir,
            )

        /** 本 provider 的 authority：包名加固定后缀。 */
        fun authority(ctx: Context): String = ctx.packageName + ".quavorio.sdkfiles"

        /** 把 cacheDir / filesDir 下的文件转成本 provider 的 URI。 */
        @Throws(IOException::class)
        fun uriFor(ctx: Context, file: File): Uri {
            // The canonical form resolves symlinks and .., so a link inside a root that points
            // outside it is refused.
            val absPath = file.canonicalPath
            for ((root, dir) in roots(ctx)) {
                val rootDir = dir.canonicalPath
                // The trailing slash stops a sibling directory whose name merely starts with the
                // root's name from matching, and excludes the root directory itself.
                if (absPath.startsWith("$rootDir/")) {
                    // Example: root /d/cache and file /d/cache/img/a b.png give the relative path
                    // img/a b.png.
                    val relPath = absPath.substring(rootDir.length + 1)
                    return Uri.Builder()
                        .scheme("content")
                        .authority(authority(ctx))
                        .appendPath(root)
                        .appendEncodedPath(Uri.encode(relPath, "/"))
                        .build()
                }
            }
            // Files outside both roots, and the roots themselves, are rejected with an unchecked
            // exception rather than the declared IOException.
            throw IllegalArgumentException("$absPath 不在 cacheDir / filesDir 下面")
        }
    }

    /** URI → File；不在允许根下、走出根（`../`）、segments 不足 → FileNotFoundException。 */
    private fun fileOf(uri: Uri): File {
        // The provider's context is null until the provider has been attached.
        val context = context ?: throw FileNotFoundException("没有 Context")
        val segs = uri.pathSegments
        val rootName = segs.firstOrNull()
        // An empty path gives a null root name, which matches no root and falls into the
        // unknown-root error.
        val rootDir = roots(context).firstOrNull { it.first == rootName }?.second
            ?: throw FileNotFoundException("不认识的根：$uri")
        // Path segments come back decoded, so joining them restores the relative path that uriFor
        // encoded.
        val relPath = segs.drop(1).joinToString("/")
        // Canonicalizing resolves .. and symlinks before the prefix check below.
        val target = File(rootDir, relPath).canonicalFile
        if (!target.path.startsWith(rootDir.canonicalPath + "/")) {
            throw FileNotFoundException("走出了根目录：$uri")
        }
        return target
    }

    /**
     * The extension is lowercased first, so a.PNG and a.png get the same type; unknown or missing
     * extensions fall back to the generic binary type.
     */
    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            fileOf(uri).extension.lowercase(),
        )
            ?: "application/octet-stream"

    /**
     * parseMode turns mode strings such as r, w, rw or wt into open flags and throws on strings it
     * does not know.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * 只支持 `_display_name` / `_size` 两列；未给 projection 时两列都返回。
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val file = fileOf(uri)
        // A null projection means both supported columns.
        val cols = projection
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Requested columns other than the two are dropped, so the cursor can end up with no
        // columns yet still one row.
        val supported = cols.filter {
            it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE
        }.toTypedArray()
        val cursor = MatrixCursor(supported, 1)
        cursor.addRow(supported.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> file.name
                // fileOf does not check existence, and length() gives 0 for a missing file, so
                // such a URI still yields a row.
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        })
        return cursor
    }

    /**
     * Nothing to set up; roots are looked up from the context on every call.
     */
    override fun onCreate(): Boolean = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

}
