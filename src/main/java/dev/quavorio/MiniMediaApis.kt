/*
 * Handles the host's media and file calls by sending the user to the system camera, photo picker
 * or document picker, writing files into the system album, or opening a sandbox file in another
 * app. handle wraps the reply and calls route, which builds an Intent and passes it to launch.
 * launch hands the Intent and an optional permission to MiniMediaActivity and waits for an
 * outcome. On success, the import work runs on the single io thread, and background posts the
 * result back to the main thread. Any Fail thrown along the way becomes a "<api>:fail <reason>"
 * reply. The busy flag is shared by launch and the permission path of saveToAlbum, so only one of
 * these requests can be pending at a time.
 */
package dev.quavorio

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * App 自己带的 chooseImage / chooseMedia / chooseVideo / saveImageToPhotosAlbum /
 * saveVideoToPhotosAlbum / openDocument / chooseMessageFile。引擎只给
 * [MiniHostCall.tempDir] 一个落盘目录，App 用系统相机、系统相册或系统文件
 * 管理器完成。
 *
 * 同一时刻只接一件事：上一次选择还没结束时直接报 busy。
 */
class MiniMediaApis(context: Context) {

    /**
     * Uses the application context, so the instance does not depend on the Activity passed to any
     * single handle call.
     */
    private val ctx = context.applicationContext
    /**
     * background posts every asynchronous result through this handler, so reply callbacks run on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * With one worker thread, imports and album writes run one at a time, in the order they were
     * submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val import = MediaImport(ctx)
    /**
     * Set just before MiniMediaActivity.launch and cleared at the start of its outcome callback.
     * While it is set, new requests fail with busy.
     */
    private var busy = false

    /**
     * code selects the reply text in reason; message is optional detail that some codes append.
     */
    class Fail(val code: String, message: String? = null) : Exception(message)

    /**
     * A success sends the JSON object unchanged. A failure sends "<api>:fail <reason>"; for
     * example, Fail("not_found") from saveImageToPhotosAlbum becomes "saveImageToPhotosAlbum:fail
     * file not found".
     */
    fun handle(activity: Activity?, call: MiniHostCall, reply: MiniHostReply) {
        val finish: (Result<JSONObject>) -> Unit = { result -> handleReply(reply, call, this, result) }
        /**
         * Synchronous throws from route, such as busy, a bad path or an unknown API, are reported
         * the same way as asynchronous failures.
         */
        try {
            route(activity, call, finish)
        } catch (e: Exception) {
            finish(Result.failure(e))
        }
    }

    private fun route(
        activity: Activity?, call: MiniHostCall,
        reply: (Result<JSONObject>) -> Unit,
    ) {
        val args = call.args
        // Each branch either throws synchronously or replies later through the callback. API names
        // not listed here throw io.
        when (call.api) {
            "chooseImage" -> pickMedia(
                activity, call, type = "image",
                limit = args.optInt("count", 9),
                compressed = onlyCompressed(args), reply = reply,
            ) { items -> buildTempFilePathsResult(items) }

            "chooseMedia" -> {
                // mediaType 里有 image 或 mix 就要图，有 video 或 mix 就要视频；
                // 两样都要时走 mix。
                val types = strings(args.opt("mediaType"))
                // Example: ["image","video"] sets both flags and gives mix; ["video"] gives video;
                // a missing or empty mediaType gives image.
                val wantsImage = "image" in types || "mix" in types
                val wantsVideo = "video" in types || "mix" in types
                val type = when {
                    wantsImage && wantsVideo -> "mix"
                    wantsVideo -> "video"
                    else -> "image"
                }
                pickMedia(
                    activity, call, type = type,
                    limit = args.optInt("count", 9),
                    compressed = onlyCompressed(args), reply = reply,
                ) { items -> buildMediaResult(items) }
            }

            "chooseVideo" -> pickMedia(
                activity, call, type = "video", limit = 1,
                compressed = args.optBoolean("compressed", true),
                reply = reply,
            ) { items -> buildSingleVideoResult(items) }

            "saveImageToPhotosAlbum", "saveVideoToPhotosAlbum" -> {
                // A path that cannot be resolved fails with not_found before any permission
                // request.
                val file = localPath(call)
                val type = if (call.api == "saveVideoToPhotosAlbum") "video" else "image"
                saveToAlbum(activity, file, type, reply)
            }

            "openDocument" -> {
                // 把小程序沙箱里的文件交给系统里能打开它的应用。
                val file = localPath(call)
                // optString gives "" when fileType is missing, and openDocument then falls back to
                // the file's own extension.
                val fileType = args.optString("fileType")
                openDocument(activity, file, fileType, reply)
            }

            "chooseMessageFile" -> pickFiles(activity, call, reply)

            else -> throw Fail("io", "SDK 没有内置这个 API")
        }
    }

    /**
     * True only when compressed is listed without original. ["compressed"] gives true;
     * ["compressed","original"] or a missing sizeType gives false.
     */
    private fun onlyCompressed(args: JSONObject): Boolean {
        val sizeType = strings(args.opt("sizeType"))
        return "compressed" in sizeType && "original" !in sizeType
    }

    /**
     * 相机或相册取图/视频：sourceType 里没有 album 就走系统相机，否则走相册
     * 选择器。[build] 把导入后的素材拼成各 API 的返回结构。
     */
    private fun pickMedia(
        activity: Activity?, call: MiniHostCall, type: String, limit: Int,
        compressed: Boolean,
        reply: (Result<JSONObject>) -> Unit,
        build: (List<Map<String, Any?>>) -> JSONObject,
    ) {
        val args = call.args
        val tempDir = tempDir(call)
        // A count of 0 or below becomes 1.
        val count = if (limit < 1) 1 else limit

        // 相机拍的文件先落到缓存目录
        val capture: File? = if ("album" !in strings(args.opt("sourceType"))) {
            // Camera output goes to a fixed subdirectory of the cache, created on demand.
            val cacheDir = File(ctx.cacheDir, "mini-render-capture").apply { mkdirs() }
            val ext = if (type == "video") "mp4" else "jpg"
            MediaImport.newFile(cacheDir, ext)
        } else {
            null
        }
        // A non-null capture file marks the camera path; otherwise the album picker is used.
        val intent = if (capture != null) {
            captureIntent(capture, type, args, compressed)
        } else {
            albumIntent(type, count)
        }
        // CAMERA is requested only on the camera path, and only when MiniMediaActivity.declares
        // returns true for it.
        val permissionWanted: String? =
            if (capture != null && MiniMediaActivity.declares(ctx, Manifest.permission.CAMERA)) {
                Manifest.permission.CAMERA
            } else {
                null
            }

        // On any failure of the camera path, the pre-created capture file is deleted before
        // replying.
        launch(activity, permissionWanted, intent, { r ->
            if (r.isFailure && capture != null) capture.delete()
            reply(r)
        }) { data ->
            val sources = if (capture != null) {
                // A zero-length capture file means the camera returned without writing anything,
                // and this is reported as cancel.
                if (capture.length() == 0L) throw Fail("cancel")
                listOf(MediaImport.Source.Shot(capture))
            } else {
                // Selections beyond count are dropped; for example, 12 picked with count 9 keeps
                // the first 9.
                val picked = picked(data).take(count).map { MediaImport.Source.Picked(it) }
                if (picked.isEmpty()) throw Fail("cancel")
                picked
            }
            // Runs inside the then block, which launch executes on the io thread.
            val items = import.media(sources, tempDir, compressed)
            if (items.isEmpty()) throw Fail("cancel")
            build(items)
        }
    }

    /** chooseMessageFile：用 OPEN_DOCUMENT 让用户选文件，按 type / extension 收窄 MIME。 */
    private fun pickFiles(activity: Activity?, call: MiniHostCall, reply: (Result<JSONObject>) -> Unit) {
        val args = call.args
        val tempDir = tempDir(call)
        // A count of 0 or below becomes 1, as in pickMedia.
        val limit = args.optInt("count", 1).let { if (it < 1) 1 else it }
        val type = args.optString("type", "all")
        // Extensions are lowercased for the MIME lookup and passed on to import.files.
        val extensions = strings(args.opt("extension")).map { it.lowercase() }

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The base type accepts everything; narrowing happens only through EXTRA_MIME_TYPES
            // below.
            this.type = "*/*"
            // 扩展名映射不齐 MIME 就不加这条过滤，回退到 */*。
            val mimes: List<String>? = when (type) {
                "image" -> listOf("image/*")
                "video" -> listOf("video/*")
                "file" -> extensions.map {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
                }.let { if (it.isEmpty() || it.any { m -> m == null }) null else it.filterNotNull() }
                else -> null
            }
            if (mimes != null) putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
            // Multiple selection is offered only when more than one file may be returned.
            if (limit > 1) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // No permission is needed here, so only the picker is shown.
        launch(activity, null, intent, reply) { data -> handleMediaResult(this, limit, tempDir, type, ArrayList(extensions), data) }
    }

    private fun albumIntent(type: String, limit: Int): Intent {
        // Uses the system photo picker when it is available; otherwise falls back to GET_CONTENT.
        if (photoPickerAvailable()) return Intent(MediaStore.ACTION_PICK_IMAGES).apply {
            // mix 不设 type，系统选择器图片和视频都给
            when (type) {
                "image" -> this.type = "image/*"
                "video" -> this.type = "video/*"
            }
            // The requested count is capped at the picker's own maximum. With limit 1 no extra is
            // set, and the picker stays single-select.
            if (limit > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, minOf(
                limit, MediaStore.getPickImagesMaxLimit(),
            ))
        }
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // mix 用 */* 再以 MIME_TYPES 收窄到图片和视频
            this.type = when (type) { "image" -> "image/*"; "video" -> "video/*"; else -> "*/*" }
            // Only mix adds the image/video MIME list; image and video are narrowed by the base
            // type alone.
            if (type == "mix") putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            if (limit > 1) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
    }

    /**
     * True on API 33+, or on API 30–32 when the R extension version is at least 2.
     */
    private fun photoPickerAvailable(): Boolean {
        if (Build.VERSION.SDK_INT >= 33) return true
        return Build.VERSION.SDK_INT >= 30 &&
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2
    }

    private fun captureIntent(file: File, type: String, args: JSONObject, compressed: Boolean): Intent {
        // The camera app writes to this uri instead of the File path.
        val uri = MiniFileProvider.uriFor(ctx, file)
        return Intent(
            if (type == "video") MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
        ).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // 通过 ClipData 把 uri 的读写权限授给相机应用
            clipData = ClipData.newRawUri("", uri)
            // Grants the camera app read and write access to the output uri.
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (type == "video") {
                // maxDuration is in seconds and defaults to 60.
                putExtra(MediaStore.EXTRA_DURATION_LIMIT, args.optInt("maxDuration", 60))
                // Compressed requests ask for low video quality (0); all others ask for high
                // quality (1).
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (compressed) 0 else 1)
            }
            // 前置摄像头：各家相机认的 extra 不同，三个都带上
            if (args.optString("camera") == "front") {
                // These extras are set only when camera is "front"; otherwise the camera app's
                // default facing applies.
                putExtra("android.intent.extras.CAMERA_FACING", 1)
                putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            }
        }
    }

    /**
     * Multi-select results come back in ClipData and single results in data. A null Intent gives
     * an empty list, and clip items without a uri are skipped.
     */
    private fun picked(data: Intent?): List<Uri> {
        val clip = data?.clipData
        if (clip != null && clip.itemCount > 0) {
            return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        }
        return listOfNotNull(data?.data)
    }

    /** 写系统相册。API 29+ 直接写；29 以下要 WRITE_EXTERNAL_STORAGE，没授权就先请求。 */
    private fun saveToAlbum(
        activity: Activity?, file: File, type: String,
        reply: (Result<JSONObject>) -> Unit,
    ) {
        // Checked before any permission request, so a missing file fails with not_found
        // immediately.
        if (!file.isFile) throw Fail("not_found")
        // Deferred, because it runs on three paths: API 29+, an already granted permission, or a
        // permission granted later.
        val write = { saveToAlbumAsync(this, reply, file, type) }
        // On API 29+ the album is written without requesting storage permission.
        if (Build.VERSION.SDK_INT >= 29) {
            write()
            return
        }
        // If the manifest lacks the permission, it could never be granted, so the call fails with
        // denied immediately.
        if (!MiniMediaActivity.declares(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            throw Fail("denied", "宿主清单没有声明 android.permission.WRITE_EXTERNAL_STORAGE")
        }
        if (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            write()
            return
        }
        // Shares the busy flag with launch, so a pending picker also blocks this permission
        // request.
        if (busy) throw Fail("busy", "上一次选择还没结束")
        busy = true
        // The Request has no Intent, only a permission. A Result outcome with RESULT_OK is taken
        // as permission granted.
        MiniMediaActivity.launch(
            ctx, activity,
            MiniMediaActivity.Request(Manifest.permission.WRITE_EXTERNAL_STORAGE, null) { outcome, close ->
                onSaveToAlbumOutcome(this, write, reply, outcome, close)
            },
        )
    }

    private fun openDocument(
        activity: Activity?, file: File, fileType: String,
        reply: (Result<JSONObject>) -> Unit,
    ) {
        // Fails with not_found unless the path is an existing regular file.
        if (!file.isFile) throw Fail("not_found")
        // If uriFor rejects the path, the file is copied into the cache share directory and that
        // copy is shared instead.
        val uri = try {
            MiniFileProvider.uriFor(ctx, file)
        } catch (e: IllegalArgumentException) {
            // uriFor 不接受这个路径时，先复制到缓存目录再分享
            val shareDir = File(ctx.cacheDir, "mini-render-share").apply { mkdirs() }
            val copy = File(shareDir, file.name)
            // The copy is named after the source file, so two files with the same name overwrite
            // each other's copy.
            file.copyTo(copy, overwrite = true)
            MiniFileProvider.uriFor(ctx, copy)
        }
        val extension = fileType.ifEmpty { file.extension }
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase(Locale.ROOT)) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // Without an Activity, the call starts from the application context and so needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Success is reported once the viewer has been started, not when the user leaves it.
            reply(Result.success(JSONObject()))
        } catch (e: ActivityNotFoundException) {
            // This is thrown synchronously, so handle's catch turns it into the fail reply.
            throw Fail("io", "没有能打开 .$extension 的应用")
        }
    }

    private fun localPath(call: MiniHostCall): File {
        // filePath 先查 files 表，查不到再认 tempDir 下的 file:// 和绝对路径
        val path = call.args.optString("filePath")
        val mapped = call.files[path]
        if (mapped != null) return File(mapped)
        val resolved = when {
            path.startsWith("file://") -> path.substring(7)
            path.startsWith("/") -> path
            else -> null
        } ?: throw Fail("not_found", "file not found")
        // With no tempDir there is no base to check against, so every unmapped path fails.
        if (call.tempDir.isEmpty()) throw Fail("not_found", "file not found")
        val base = File(call.tempDir).canonicalFile
        val file = File(resolved).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw Fail("not_found", "file not found")
        }
        return file
    }

    /**
     * Creates the directory if needed. The io failure explains that the engine did not supply
     * tempDir.
     */
    private fun tempDir(call: MiniHostCall): File {
        if (call.tempDir.isEmpty()) throw Fail("io", "引擎没有给 tempDir（引擎库太旧）")
        return File(call.tempDir).apply { mkdirs() }
    }

    private fun launch(
        activity: Activity?, permission: String?, intent: Intent?,
        reply: (Result<JSONObject>) -> Unit,
        then: (Intent?) -> JSONObject,
    ) {
        // Checked and set synchronously. A second call before the outcome arrives throws busy,
        // which handle reports.
        if (busy) throw Fail("busy", "上一次选择还没结束")
        busy = true
        // Every outcome calls close. For a successful result, close runs only after the import
        // finishes on the io thread.
        MiniMediaActivity.launch(ctx, activity, MiniMediaActivity.Request(permission, intent) { outcome, close ->
            onLaunchOutcome(this, reply, then, outcome, close)
        })
    }

    /**
     * Exceptions thrown by block, including Fail from then, become failure results. The result is
     * then posted to the main thread.
     */
    private fun background(reply: (Result<JSONObject>) -> Unit, block: () -> JSONObject) {
        io.execute { runInBackground(block, this, reply) }
    }

    /**
     * Text for non-Fail exceptions comes from their message, or from toString when there is none.
     * For example, Fail("denied","camera") gives "auth deny（camera）", and Fail("cancel") gives
     * "cancel".
     */
    private fun reason(cause: Throwable): String {
        if (cause !is Fail) return cause.message ?: cause.toString()
        return when (cause.code) {
            "cancel" -> "cancel"
            "denied" -> "auth deny" + (cause.message?.let { "（$it）" } ?: "")
            "not_found" -> "file not found"
            else -> cause.message ?: cause.code
        }
    }

    /**
     * A single string is wrapped in a list, so sourceType "album" and ["album"] match the same
     * way. JSONArray items are converted with toString, and any other value gives an empty list.
     */
    private fun strings(value: Any?): List<String> = when (value) {
        is JSONArray -> (0 until value.length()).map { value.opt(it).toString() }
        is String -> listOf(value)
        else -> emptyList()
    }

    /**
     * NAMES lists exactly the API names that route handles.
     */
    companion object {
        /** background's io step: run the block, post its result (or failure) to main. */
        @JvmStatic fun runInBackground(block: () -> JSONObject, apis: MiniMediaApis, reply: (Result<JSONObject>) -> Unit) {
            val result = try {
                Result.success(block())
            } catch (e: Exception) {
                Result.failure(e)
            }
            apis.main.post { reply(result) }
        }

        /** background's result, posted to the main thread. */
        @JvmStatic fun postBackgroundResult(reply: (Any?) -> Unit, result: Any) = reply(result)

        /** 本类处理的 API 名。 */
        val NAMES = listOf(
            "chooseImage", "chooseMedia", "chooseVideo", "chooseMessageFile",
            "saveImageToPhotosAlbum", "saveVideoToPhotosAlbum", "openDocument",
        )

        // Blocks of launch, pickMedia and saveToAlbum for the Java dispatchers (ApiInvoker,
        // OutcomeBiFunction, TripleArgSupplier); r is a boxed kotlin.Result.

        /** launch's import answer: close the window, then reply. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun onLaunchResult(close: () -> Unit, reply: (Result<JSONObject>) -> Unit, r: Any): Any {
            close()
            return reply(r as Result<JSONObject>)
        }

        /** pickMedia's answer: a failed camera path deletes its capture file first. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun onPickMediaResult(capture: File?, reply: (Result<JSONObject>) -> Unit, r: Any): Any {
            val result = r as Result<JSONObject>
            if (result.isFailure && capture != null) capture.delete()
            return reply(result)
        }

        /** handle's finish (ReplyAdapter): a success sends the object, a failure "<api>:fail <reason>". */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun handleReply(reply: MiniHostReply, call: MiniHostCall, apis: MiniMediaApis, r: Any): Any {
            val result = r as Result<JSONObject>
            val e = result.exceptionOrNull() ?: return reply.success(result.getOrThrow())
            return reply.fail("${call.api}:fail ${apis.reason(e)}")
        }

        /** launch's io block for a RESULT_OK outcome: then gets the result's data. */
        @JvmStatic fun invokeWithOutcomeData(then: (Intent?) -> JSONObject, outcome: MiniMediaActivity.Outcome): JSONObject =
            then((outcome as MiniMediaActivity.Outcome.Result).data)

        /** launch's outcome callback. */
        @JvmStatic fun onLaunchOutcome(
            apis: MiniMediaApis, reply: (Result<JSONObject>) -> Unit, then: (Intent?) -> JSONObject,
            outcome: MiniMediaActivity.Outcome, close: () -> Unit,
        ): Any {
            apis.busy = false
            when (outcome) {
                is MiniMediaActivity.Outcome.Denied -> {
                    close()
                    // Every denial is reported as "camera", whichever permission was requested.
                    reply(Result.failure(Fail("denied", "camera")))
                }
                is MiniMediaActivity.Outcome.NoApp -> {
                    close()
                    reply(Result.failure(Fail("io", "系统里没有能处理的应用（${outcome.action}）")))
                }
                is MiniMediaActivity.Outcome.Result -> {
                    // Any result code other than RESULT_OK, including a picker dismissed by the
                    // user, is reported as cancel.
                    if (outcome.code != Activity.RESULT_OK) {
                        close()
                        reply(Result.failure(Fail("cancel")))
                    } else {
                        // 导入放到 io 线程，结果回主线程
                        apis.background({ r ->
                            close()
                            reply(r)
                        }) { then(outcome.data) }
                    }
                }
            }
            return Unit
        }

        /** chooseImage's result: tempFilePaths and tempFiles (MappingDispatchCallback). */
        @JvmStatic fun buildTempFilePathsResult(items: List<Map<String, Any?>>): JSONObject =
            JSONObject()
                .put("tempFilePaths", JSONArray(items.map { it["path"] }))
                .put("tempFiles", JSONArray(items.map {
                    // A missing size is reported as 0, so the JSON field is always present.
                    JSONObject().put("path", it["path"]).put("size", it["size"] ?: 0)
                }))

        /** chooseMedia's result (MappingDispatchCallback). */
        @JvmStatic fun buildMediaResult(items: List<Map<String, Any?>>): JSONObject =
            JSONObject().put("tempFiles", JSONArray(items.map { item ->
                val entry = JSONObject()
                    .put("tempFilePath", item["path"])
                    .put("size", item["size"] ?: 0)
                    .put("width", item["width"] ?: 0)
                    .put("height", item["height"] ?: 0)
                    .put("fileType", item["fileType"] ?: "image")
                // Only video entries get duration and thumbTempFilePath; image entries
                // leave them out.
                if (item["fileType"] == "video") {
                    entry.put("duration", item["duration"] ?: 0)
                        .put("thumbTempFilePath", item["thumb"] ?: "")
                }
                entry
            }))

        /** chooseVideo's result (MappingDispatchCallback). */
        @JvmStatic fun buildSingleVideoResult(items: List<Map<String, Any?>>): JSONObject {
            val item = items.first()
            // limit is 1 here, and pickMedia throws cancel on an empty import before calling
            // build, so items.first() always has an element.
            return JSONObject()
                .put("tempFilePath", item["path"])
                .put("duration", item["duration"] ?: 0)
                .put("size", item["size"] ?: 0)
                .put("width", item["width"] ?: 0)
                .put("height", item["height"] ?: 0)
                .apply {
                    // thumbTempFilePath is added only when the import produced a non-empty
                    // thumb path.
                    if ((item["thumb"] ?: "").toString().isNotEmpty()) {
                        put("thumbTempFilePath", item["thumb"])
                    }
                }
        }

        /** pickFiles' io block: import the picked files (MiniAppCallbackAdapter). */
        @JvmStatic fun handleMediaResult(
            apis: MiniMediaApis, limit: Int, tempDir: File, type: String, extensions: ArrayList<String>, data: Intent?,
        ): JSONObject {
            val picked = apis.picked(data).take(limit)
            if (picked.isEmpty()) throw Fail("cancel")
            val items = apis.import.files(picked, tempDir, type, extensions)
            if (items.isEmpty()) throw Fail("cancel")
            // The import's fileType is reported as type, with defaults so every field is present.
            return JSONObject().put("tempFiles", JSONArray(items.map { item ->
                JSONObject()
                    .put("path", item["path"])
                    .put("size", item["size"] ?: 0)
                    .put("name", item["name"] ?: "")
                    .put("type", item["fileType"] ?: "file")
                    .put("time", item["time"] ?: 0)
            }))
        }

        /** saveToAlbum's storage permission outcome: granted runs write. */
        @JvmStatic fun onSaveToAlbumOutcome(
            apis: MiniMediaApis, write: () -> Any?, reply: (Result<JSONObject>) -> Unit,
            outcome: MiniMediaActivity.Outcome, close: () -> Unit,
        ): Any {
            apis.busy = false
            close()
            if (outcome is MiniMediaActivity.Outcome.Result && outcome.code == Activity.RESULT_OK) {
                write()
            } else {
                reply(Result.failure(
                    if (outcome is MiniMediaActivity.Outcome.Denied) Fail("denied", "storage")
                    else Fail("cancel")
                ))
            }
            return Unit
        }

        /** saveToAlbum's background block. */
        @JvmStatic fun saveToAlbumJson(apis: MiniMediaApis, file: File, type: String): JSONObject {
            apis.import.saveToAlbum(file, type)
            return JSONObject()
        }

        /** saveToAlbum's write: the album save on the io thread, answered on main (ContainerTask). */
        @JvmStatic fun saveToAlbumAsync(apis: MiniMediaApis, reply: (Result<JSONObject>) -> Unit, file: File, type: String): Any =
            apis.background(reply) { saveToAlbumJson(apis, file, type) }
    }
}
