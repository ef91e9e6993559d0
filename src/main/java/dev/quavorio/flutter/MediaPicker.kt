/*
 * Serves a Flutter method channel that lets Dart pick files or media, take a photo or video, open
 * a local file in another app and save media to the system album. Each call enters through handle.
 * Picking calls pass through ready, which refuses a new call while a picker or permission request
 * is outstanding; start then records a Pending and launches the system intent. onActivityResult
 * matches the request code, clears pending and hands the chosen URIs or the captured file to
 * MediaImport on one background thread, replying on the main thread. Permission prompts use the
 * onPermission slot, which onRequestPermissionsResult resolves.
 */
package dev.quavorio.flutter

import compat.SdkExtensionsCompat
import android.Manifest
import androidx.core.content.FileProvider
import dev.quavorio.MediaImport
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
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.concurrent.Executors

/**
 * 系统文件 / 媒体选择器：
 *   1. 系统拾取器（SAF / Photo Picker）—— startActivityForResult。
 *   2. 系统相机 [MediaStore.ACTION_IMAGE_CAPTURE] —— 拍出的落地到私有 cache + FileProvider。
 *
 * 这里**只**做选源 + 拿到本机文件，具体的导入 / 落盘在 io 线程里交给 `MediaImport`。
 */
internal class MediaPicker(private val ctx: Context) :
  PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

  /**
   * Set only between attach and detach. Every method that needs an Activity reads it from here and
   * replies "io" when it is null.
   */
  private var binding: ActivityPluginBinding? = null
  /**
   * A single worker thread, so imports and album writes run one after another and off the main
   * thread. Replies are posted back through main so the channel is always answered from the main
   * thread.
   */
  private val io = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private val mediaImport = MediaImport(ctx)


  /**
   * The one outstanding picker or camera request. It is non-null from start until onActivityResult
   * or detach takes it, and ready answers "busy" while it is set.
   */
  private var pending: Pending? = null

  /**
   * Carries what the result callback needs: req to match the request code, the original call so
   * its arguments can be reread, the reply handle and the output dir. shot is the capture target
   * file and is non-null only for camera requests.
   */
  class Pending(
    val req: Int, val call: MethodCall, val result: MethodChannel.Result,
    val dir: File, val shot: File? = null,
  )

  // ───────── 生命周期 ─────────
  fun attach(b: ActivityPluginBinding) {
    /**
     * Both listeners are registered here so this object receives the host Activity's result and
     * permission callbacks. detach removes the same pair.
     */
    binding = b
    b.addActivityResultListener(this)
    b.addRequestPermissionsResultListener(this)
  }

  fun detach() {
    binding?.removeActivityResultListener(this)
    binding?.removeRequestPermissionsResultListener(this)
    binding = null
    pending?.result?.error("cancel", null, null) // 还没答复的调用以 cancel 结束
    pending = null
    onPermission = null
  }

  // ───────── MethodChannel 入口 ─────────
  fun handle(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "pickFiles" -> pickFiles(call, result)
      "pickMedia" -> pickMedia(call, result)
      "openDocument" -> openDocument(call, result)
      "saveToAlbum" -> saveToAlbum(call, result)
      else -> result.notImplemented()
    }
  }

  /** 系统文件选择器（ACTION_OPEN_DOCUMENT）。 */
  private fun pickFiles(call: MethodCall, result: MethodChannel.Result) {
    val (act, dir) = ready(call, result) ?: return
    // count defaults to 1 and is clamped to at least 1, so 0 or a negative value behaves as a
    // single pick. Only values above 1 enable multiple selection.
    val n = (call.argument<Number>("count")?.toInt() ?: 1).coerceAtLeast(1)
    val type = call.argument<String>("type") ?: "all"
    val exts = call.argument<List<String>>("extension") ?: emptyList()

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      this.type = "*/*"
      // For "file", each extension is mapped to a MIME type. If the list is empty or any extension
      // has no known mapping, the whole filter is dropped: ["pdf", plus one unknown extension]
      // gives no filter at all. "all" and any other value also give no filter.
      val mimes = when (type) {
        "image" -> listOf("image/*")
        "video" -> listOf("video/*")
        "file" -> exts
          .map { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase()) }
          .takeIf { it.isNotEmpty() && null !in it }?.filterNotNull()
        else -> null
      }
      mimes?.let { putExtra(Intent.EXTRA_MIME_TYPES, it.toTypedArray()) }
      if (n > 1) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    start(act, intent, Pending(REQ_FILES, call, result, dir))
  }

  /**
   * 相册 / 相机。
   *
   *   - source=camera：系统相机拍照 / 录像；清单声明了 [Manifest.permission.CAMERA] 时先申请，
   *     拒绝 → denied。
   *   - 其它：系统带 Photo Picker 时走 `MediaStore.ACTION_PICK_IMAGES`，否则走 ACTION_GET_CONTENT。
   */
  private fun pickMedia(call: MethodCall, result: MethodChannel.Result) {
    val (act, dir) = ready(call, result) ?: return
    val kind = call.argument<String>("kind") ?: "image"
    val n = (call.argument<Number>("count")?.toInt() ?: 1).coerceAtLeast(1)

    if (call.argument<String>("source") == "camera") {
      // 用系统相机拍照 / 录像；只有清单声明了 CAMERA 才申请运行时权限，拒绝 → denied。
      withPermission(Manifest.permission.CAMERA, "camera", result) { capture(act, call, result, dir, kind) }
      return
    }

    val intent = if (photoPickerAvailable()) {
      // Photo Picker
      Intent(MediaStore.ACTION_PICK_IMAGES).apply {
        // Kinds other than image or video, such as mix, leave the intent type unset.
        when (kind) {
          "image" -> type = "image/*"
          "video" -> type = "video/*"
        }
        if (n > 1) {
          // 实际可选数 = min(n, MediaStore.getPickImagesMaxLimit())
          val max = MediaStore.getPickImagesMaxLimit()
          putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, if (n > max) max else n)
        }
      }
    } else {
      // 没有 Photo Picker 时的兼容路径
      Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = when (kind) { "image" -> "image/*"; "video" -> "video/*"; else -> "*/*" }
        if (kind == "mix") putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        if (n > 1) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      }
    }
    start(act, intent, Pending(REQ_PICK, call, result, dir))
  }


  // ───────── 文件操作 / 相册写入 ─────────

  /** 用系统里能处理的应用打开本地文件；FileProvider 授权不了的路径先复制进 cache。 */
  private fun openDocument(call: MethodCall, result: MethodChannel.Result) {
    val act = binding?.activity
    val path = call.argument<String>("path") ?: ""
    val file = File(path)
    if (act == null || !file.isFile) {
      result.error(if (act == null) "io" else "not_found", null, null); return
    }
    // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
    // roots. The fallback copies the file into cache/mini-render-share, overwriting an earlier
    // copy with the same name, and shares the copy instead.
    val uri = try {
      FileProvider.getUriForFile(ctx, authority(), file)
    } catch (e: IllegalArgumentException) {
      val dir = File(ctx.cacheDir, "mini-render-share").apply { mkdirs() }
      val copy = File(dir, file.name)
      file.copyTo(copy, overwrite = true)
      FileProvider.getUriForFile(ctx, authority(), copy)
    }
    val ext = (call.argument<String>("fileType") ?: file.extension).ifEmpty { file.extension }
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase()) ?: "*/*"
    val intent = Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, mime)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
      act.startActivity(intent)
      // Success only means a viewer was launched. Nothing reports back when that app closes.
      result.success(null)
    } catch (e: ActivityNotFoundException) {
      result.error("io", "没有能打开 .$ext 的应用", null)
    }
  }

  /**
   * 把一个本机媒体文件写入系统相册。写权限随 API 走：
   *   - API 29+：不申请运行时权限；
   *   - 更低版本：需 [Manifest.permission.WRITE_EXTERNAL_STORAGE]，未声明或拒绝 → denied。
   *
   * 文件写入走 io 线程，结果回主线程答复。
   */
  private fun saveToAlbum(call: MethodCall, result: MethodChannel.Result) {
    val file = File(call.argument<String>("path") ?: "")
    if (!file.isFile) { result.error("not_found", null, null); return }
    val kind = call.argument<String>("kind") ?: "image"
    // save is kept as a deferred action so the same write can run at once on API 29+, or later
    // from the permission callback on older versions.
    val save = { saveToAlbumAsync(this, file, kind, result) }
    if (Build.VERSION.SDK_INT >= 29) {
      save()
    } else {
      // required = true makes an undeclared WRITE_EXTERNAL_STORAGE an immediate denial instead of
      // an unguarded attempt.
      withPermission(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, "storage", result, required = true, action = { save() },
      )
    }
  }

  // ───────── 内部 ─────────

  /**
   * 拍照 / 录像（EXTRA_OUTPUT 进应用私有 cache、FileProvider 授权）。视频带时长上限和
   * EXTRA_VIDEO_QUALITY；前置摄像头偏好走各厂商约定 extra + USE_FRONT_CAMERA。
   */
  private fun capture(
    act: Activity, call: MethodCall, result: MethodChannel.Result, dir: File, kind: String,
  ) {
    val isVideo = kind == "video"
    // Each capture gets a new file under cache/mini-render-capture. It is deleted if the launch
    // fails or the result is cancelled or empty; otherwise it goes to MediaImport as a Shot.
    val shot = MediaImport.newFile(File(ctx.cacheDir, "mini-render-capture").apply { mkdirs() }, if (isVideo) "mp4" else "jpg")
    val uri = FileProvider.getUriForFile(ctx, authority(), shot)
    val intent = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE).apply {
      putExtra(MediaStore.EXTRA_OUTPUT, uri)
      // The output URI is also set as ClipData so the read/write grant flags below reach the
      // camera app that receives the intent.
      clipData = ClipData.newRawUri("", uri)
      addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      if (isVideo) {
        // 默认时长上限 60 秒；compressed=true → 低质量档
        putExtra(MediaStore.EXTRA_DURATION_LIMIT, (call.argument<Number>("maxDuration")?.toInt() ?: 60))
        val compressed = call.argument<Boolean>("compressed") == true
        // Any value other than true, including a missing argument, selects 1, the high-quality
        // setting.
        putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (compressed) 0 else 1)
      }
      if (call.argument<String>("camera") == "front") {
        // The front camera is only requested through these extras. Nothing checks which camera was
        // actually used.
        putExtra("android.intent.extras.CAMERA_FACING", 1)
        putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
        putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
      }
    }
    start(act, intent, Pending(REQ_CAPTURE, call, result, dir, shot))
  }

  /** FileProvider authority：[ctx.packageName] + `.quavorio.files`。 */
  private fun authority(): String = "${ctx.packageName}.quavorio.files"

  /** 系统是否自带 Photo Picker（API 33+，或 API 30+ 且扩展版本 ≥ 2）。 */
  private fun photoPickerAvailable(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        SdkExtensionsCompat.extensionVersion() >= 2)

  /**
   * 取 activity + dir（dir 会被建好）；同一时间只允许一个挂起的选择或权限申请。
   */
  private fun ready(call: MethodCall, result: MethodChannel.Result): Pair<Activity, File>? {
    val act = binding?.activity
    if (act == null) { result.error("io", "插件还没接上 Activity", null); return null }
    // A waiting permission callback also counts as busy, so a picker cannot start while a camera
    // permission dialog from an earlier call is open.
    if (pending != null || onPermission != null) {
      result.error("busy", "上一次选择还没结束", null); return null
    }
    val path = call.argument<String>("dir")
    if (path.isNullOrEmpty()) { result.error("io", "缺 dir", null); return null }
    // The directory is created here, before any UI appears, so later imports write into an
    // existing folder.
    return Pair(act, File(path).apply { mkdirs() })
  }

  /** 真正拉起系统拾取 / 相机 Intent。写 [pending] → ActivityResult 回调接手。 */
  private fun start(act: Activity, intent: Intent, pending: Pending) {
    try {
      // pending is written before launching so the result callback can find it. On
      // ActivityNotFoundException it is cleared and the capture file removed, so the next call is
      // not refused as busy.
      this.pending = pending
      act.startActivityForResult(intent, pending.req)
    } catch (e: ActivityNotFoundException) {
      this.pending = null
      pending.shot?.delete()
      // 没有能处理该 Intent 的应用（例如没有相机）
      pending.result.error("io", "系统里没有能处理的应用（${intent.action}）", null)
    }
  }

  /**
   * Continuation for the current runtime permission request. withPermission sets it, and
   * onRequestPermissionsResult consumes it once.
   */
  private var onPermission: ((Boolean) -> Unit)? = null

  /**
   * 运行时权限 gating：宿主清单没声明且非 [required] → 直接执行 [action]；
   * 没声明但 [required] → denied；声明了 → 已授权或确权后执行 [action]，拒绝 → denied。
   */
  private fun withPermission(
    permission: String, label: String, result: MethodChannel.Result,
    required: Boolean = false, action: () -> Unit,
  ) {
    val declared = declares(permission)
    // Example: pickMedia with source=camera and no CAMERA in the manifest goes straight to
    // capture. saveToAlbum below API 29 without WRITE_EXTERNAL_STORAGE declared answers denied.
    if (!declared && !required) { action.invoke(); return }
    if (!declared) {
      result.error("denied", "宿主清单没有声明 $permission", null)
      return
    }
    if (ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      action.invoke(); return
    }
    val act = binding?.activity
    if (act == null) { result.error("io", "插件还没接上 Activity", null); return }
    onPermission = { granted: Boolean -> permissionCallback(action, result, label, granted) }
    // The answer arrives asynchronously in onRequestPermissionsResult. label becomes the message
    // of the denied error.
    act.requestPermissions(arrayOf(permission), REQ_PERMISSION)
  }

  /** 本包是否在清单 `<uses-permission>` 里声明了 [permission]。 */
  private fun declares(permission: String): Boolean = try {
    @Suppress("DEPRECATION")
    val perms = ctx.packageManager
      .getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    perms != null && permission in perms
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }

  // ───────── 回调 ─────────
  override fun onActivityResult(req: Int, code: Int, data: Intent?): Boolean {
    // Returning false for a foreign request code leaves the result to other listeners on the same
    // Activity.
    val p = pending ?: return false
    if (req != p.req) return false
    pending = null
    val shot = p.shot
    // A camera that returns RESULT_OK but writes nothing leaves shot empty. That case is treated
    // as a cancel, and the file is deleted.
    if (code != Activity.RESULT_OK || (shot != null && shot.length() == 0L)) {
      shot?.delete()
      p.result.error("cancel", null, null); return true
    }
    // count is reread from the original call so that extra selections are cut off: count 2 with 5
    // items returned keeps the first 2.
    val n = (p.call.argument<Number>("count")?.toInt() ?: 1).coerceAtLeast(1)
    // 选中的 URI，最多取 count 个；拍照时用 shot
    val picked = if (shot != null) emptyList() else picked(data).take(n)
    if (shot == null && picked.isEmpty()) { p.result.error("cancel", null, null); return true }

    io.execute { processPicked(p, this, picked, shot) }
    return true
  }

  /** 从 ActivityResult 的 Intent 抽出所有选到的 URI（ClipData 优先，getData 兜底）。 */
  private fun picked(data: Intent?): List<Uri> {
    val clip = data?.clipData
    // ClipData is read first because multiple selections are returned there, and items without a
    // URI are skipped. getData is the fallback for a single item.
    if (clip != null && clip.itemCount > 0) {
      return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    }
    return data?.data?.let { listOf(it) } ?: emptyList()
  }

  override fun onRequestPermissionsResult(
    code: Int, permissions: Array<out String>, grantResults: IntArray,
  ): Boolean {
    if (code != REQ_PERMISSION) {
      return false
    }
    // Returning false when no callback is waiting leaves the result to other listeners.
    val v = onPermission ?: return false
    onPermission = null
    // An empty grantResults, which the platform returns when the request is interrupted, counts as
    // denied.
    val granted = grantResults.isNotEmpty() &&
      grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    v.invoke(granted)
    return true
  }

  /**
   * These request codes only need to differ from each other and from other listeners' codes on the
   * host Activity, because both callbacks filter on them.
   */
  internal companion object {
    const val REQ_PICK = 0x6D72 // PICK_IMAGES / GET_CONTENT 回调
    const val REQ_CAPTURE = 0x6D73 // 相机拍照 / 录像回调
    const val REQ_FILES = 0x6D74 // ACTION_OPEN_DOCUMENT 回调
    const val REQ_PERMISSION = 0x6D75 // 权限申请回调

    /** The permission answer: runs [action] when granted, else answers denied with [label]. */
    @JvmStatic fun permissionCallback(action: () -> Unit, result: MethodChannel.Result, label: String, granted: Boolean): Any =
      if (granted) action.invoke()
      else result.error("denied", label, null)

    /** On the io thread: imports what onActivityResult picked (or the camera shot) into p.dir. */
    @JvmStatic fun processPicked(p: Pending, picker: MediaPicker, picked: List<Uri>, shot: File?) = with(picker) {
      try {
        // REQ_FILES results go through files with the original type and lower-cased extensions.
        // REQ_PICK and REQ_CAPTURE both go through media, where a capture is a single Shot source.
        val out = if (p.req == REQ_FILES) {
          val type = p.call.argument<String>("type") ?: "all"
          val exts = (p.call.argument<List<String>>("extension") ?: emptyList()).map { it.lowercase() }
          mediaImport.files(picked, p.dir, type, exts)
        } else {
          val compressed = p.call.argument<Boolean>("compressed") == true
          val sources = if (shot != null) {
            listOf(MediaImport.Source.Shot(shot))
          } else {
            picked.map { MediaImport.Source.Picked(it) }
          }
          mediaImport.media(sources, p.dir, compressed)
        }
        main.post { replyPicked(out, p) }
      } catch (e: Exception) {
        main.post { replyIoError(p, e) }
      }
    }

    @JvmStatic fun replyPicked(out: List<*>, p: Pending) {
      // An empty import result is reported as cancel rather than as an empty list.
      if (out.isEmpty()) p.result.error("cancel", null, null)
      else p.result.success(out)
    }

    @JvmStatic fun replyIoError(p: Pending, e: Exception) = replyWithError(p.result, e)

    @JvmStatic fun replyWithError(result: MethodChannel.Result, e: Exception) =
      result.error("io", e.message ?: e.toString(), null)

    @JvmStatic fun replySuccess(result: MethodChannel.Result) = result.success(null)

    /** Queues the album write on the io thread. */
    @JvmStatic fun saveToAlbumAsync(picker: MediaPicker, file: File, kind: String, result: MethodChannel.Result): Any =
      picker.io.execute { saveToAlbumNow(picker, file, kind, result) }

    /** The album write itself; the answer goes back through main. */
    @JvmStatic fun saveToAlbumNow(picker: MediaPicker, file: File, kind: String, result: MethodChannel.Result) {
      try {
        picker.mediaImport.saveToAlbum(file, kind)
        picker.main.post { replySuccess(result) }
      } catch (e: Exception) {
        picker.main.post { replyWithError(result, e) }
      }
    }
  }
}
