/*
 * Caches map tile bitmaps in three layers: a byte-sized memory LRU, files in the app cache
 * directory, and a second LRU of resized copies. get returns a memory hit at once. On a miss it
 * returns null and queues fetch on a shared four-thread pool. fetch reads the disk file or
 * downloads the tile. Results are posted to the main thread, which updates the loading and failed
 * state and calls the listener so the caller can redraw and ask again. parent offers a coarser
 * cached tile meanwhile, and icons reuse the same pool with their own cache.
 */
package dev.quavorio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 在线地图瓦片 / 图标的内存 + 盘上缓存
 */
class MapTiles(
    context: Context,
    private val source: () -> MiniMapTileSource,
) {
    private val disk = File(context.cacheDir, "mini-map-tiles").apply { mkdirs() }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Capacity is in bytes because sizeOf returns byteCount; for example a 256x256 ARGB_8888
     * bitmap costs 262144 bytes.
     */
    private val mem = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * Keys with a fetch in flight, so repeated get calls for one tile queue only one job until its
     * result is posted.
     */
    private val loading = HashSet<String>()
    /**
     * Key to the wall-clock time of its last failed fetch.
     */
    private val failed = HashMap<String, Long>()
    private val scaled = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private var listener: (() -> Unit)? = null

    /** 瓦片加载完成后的回调 */
    fun onLoaded(l: () -> Unit) {
        listener = l
    }

    /** 读缓存或异步拉取;未命中时返回 null */
    fun get(x: Int, y: Int, zoom: Int, satellite: Boolean): Bitmap? {
        // n is the tile count per axis, e.g. 8 at zoom 3. A y outside 0..n-1 has no tile, while x
        // wraps: x=-1 gives ((-1%8)+8)%8 = 7.
        val n = 1 shl zoom
        if (y !in 0 until n) return null
        val wx = ((x % n) + n) % n
        // The layer prefix keeps satellite and road tiles apart; the same key also names the disk
        // file.
        val key = "${if (satellite) "s" else "r"}/$zoom/$wx/$y"
        mem[key]?.let { return it }
        if (key in loading) return null
        // A failure less than RETRY_MS ago returns null without refetching; after that the key is
        // tried again.
        failed[key]?.let { if (System.currentTimeMillis() - it < RETRY_MS) return null }
        loading.add(key)
        val url = source().url(wx, y, zoom, satellite)
        pool.execute { fetchAndPost(this, key, url) }
        // Null means pending, so callers should redraw when the listener fires.
        return null
    }

    /** get + 按 size 缩放缓存;与原图同尺寸则直接返回原图 */
    fun getScaled(x: Int, y: Int, zoom: Int, satellite: Boolean, size: Int): Bitmap? {
        // A miss here also starts the fetch through get.
        val raw = get(x, y, zoom, satellite) ?: return null
        // A tile already at the requested width is returned as is and never stored in scaled.
        if (raw.width == size) return raw
        val n = 1 shl zoom
        val wx = ((x % n) + n) % n
        // The @size suffix keeps one scaled copy per requested size, always square.
        val key = "${if (satellite) "s" else "r"}/$zoom/$wx/$y@$size"
        return scaled[key] ?: Bitmap.createScaledBitmap(raw, size, size, true)
            .apply { setHasAlpha(false) }.also { scaled.put(key, it) }
    }

    /** 最近已缓存的父层瓦片及其回溯层数;最多回溯 4 层 */
    fun parent(x: Int, y: Int, zoom: Int, satellite: Boolean): Pair<Bitmap, Int>? {
        var px = x
        var py = y
        var pz = zoom
        var levels = 0
        // Each step halves x and y with floorDiv, so (5,3) at zoom 4 becomes (2,1) at zoom 3. It
        // returns the first memory hit with its step count, stops at zoom 0 or after four steps,
        // and fetches nothing.
        while (pz > 0 && levels < 4) {
            pz--; levels++
            px = px.floorDiv(2)
            py = py.floorDiv(2)
            val n = 1 shl pz
            val wx = ((px % n) + n) % n
            val key = "${if (satellite) "s" else "r"}/$pz/$wx/$py"
            mem[key]?.let { return it to levels }
        }
        return null
    }

    private fun fetch(key: String, url: String): Bitmap? {
        // A disk hit is tried first; an empty or undecodable file falls through to the network.
        val file = File(disk, key.replace('/', '_') + ".img")
        if (file.isFile && file.length() > 0) {
            BitmapFactory.decodeFile(file.path, OPAQUE)?.let {
                it.setHasAlpha(false)
                return it
            }
        }
        // Any exception, such as a timeout, is logged and yields null, which get records as a
        // failure.
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "mini-render-map/1.0")
            try {
                if (conn.responseCode != 200) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, OPAQUE) ?: return null
                bitmap.setHasAlpha(false)
                // A failed disk write is ignored, and the decoded bitmap is still returned.
                runCatching { FileOutputStream(file).use { it.write(bytes) } }
                bitmap
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("mini-render", "🗺 瓦片下载失败 $url：$e")
            null
        }
    }

    companion object {
        private const val RETRY_MS = 5000L

        // 固定 sRGB ARGB_8888 解码
        private val OPAQUE = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // Keeps the decoded size equal to the image's pixel size regardless of screen density.
            inScaled = false
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                inPreferredColorSpace = android.graphics.ColorSpace.get(
                    android.graphics.ColorSpace.Named.SRGB,
                )
            }
        }
        /**
         * Shared by every instance and by icon loading; daemon threads do not keep the process
         * alive.
         */
        private val pool = Executors.newFixedThreadPool(4, MapTileThreadFactory())

        @JvmStatic
        fun newDaemonThread(task: Runnable) = Thread(task, "mini-map-tile").apply { isDaemon = true }
        /**
         * Counts entries, not bytes, because sizeOf is not overridden, so it holds at most 64
         * icons.
         */
        private val icons = LruCache<String, Bitmap>(64)
        private val iconLoading = HashSet<String>()
        /** 图标异步加载（本地文件或 http(s) 图标），完成后回调 done */
        fun icon(path: String, file: File?, done: () -> Unit): Bitmap? {
            icons[path]?.let { return it }
            // Without a file, only paths starting with "http" are fetched; any other path returns
            // null and done is never called.
            if (file == null && !path.startsWith("http")) return null
            // If the path is already loading, only the first caller's done will be invoked.
            if (!iconLoading.add(path)) return null
            pool.execute { loadIcon(file, path, done) }
            return null
        }

        /** icon's pool step: decode the local file or fetch the http(s) icon. */
        @JvmStatic fun loadIcon(file: File?, path: String, done: () -> Unit) {
            val bitmap = try {
                if (file != null) BitmapFactory.decodeFile(file.path, OPAQUE)
                else URL(path).openStream().use { BitmapFactory.decodeStream(it, null, OPAQUE) }
            } catch (e: Exception) {
                null
            }
            // A failed load leaves nothing cached, so a later call retries.
            Handler(Looper.getMainLooper()).post { deliverIcon(path, bitmap, done) }
        }

        /** icon's main-thread step: cache and notify on success. */
        @JvmStatic fun deliverIcon(path: String, bitmap: Bitmap?, done: () -> Unit) {
            iconLoading.remove(path)
            if (bitmap != null) {
                icons.put(path, bitmap)
                done()
            }
        }

        /** get's pool step: fetch the tile, then settle it on main. */
        @JvmStatic fun fetchAndPost(tiles: MapTiles, key: String, url: String) {
            val bitmap = tiles.fetch(key, url)
            tiles.main.post { onTileLoaded(tiles, key, bitmap) }
        }

        /** The key leaves loading whether or not the fetch succeeded; only success is cached and notifies the listener. */
        @JvmStatic fun onTileLoaded(tiles: MapTiles, key: String, bitmap: Bitmap?) {
            tiles.loading.remove(key)
            if (bitmap != null) {
                tiles.mem.put(key, bitmap)
                tiles.listener?.invoke()
            } else {
                tiles.failed[key] = System.currentTimeMillis()
            }
        }
    }
}
