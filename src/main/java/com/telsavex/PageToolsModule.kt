/*
 * Exposes file, image, PDF, slide, storage-access, crypto, crash-report and memory utilities to
 * JavaScript as a React Native native module. Nearly every promise method hands its work to one
 * single-thread worker, so requests run one at a time in call order. PDF work is split across
 * calls: pdfOpen stores a descriptor and renderer pair in pdfSessions under an int handle,
 * pdfRenderPage looks the pair up, and pdfClose or invalidate closes it. File picking is also
 * split: pickFiles stores the pending promise and target folder, and onActivityResult takes them
 * and imports each picked uri through acquire on the worker. Image, PDF and slide output all
 * follow the same steps: get a bitmap, analyze it, call writeOutput, optionally write a thumbnail,
 * then convert the result with toMap.
 */
package com.telsavex

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ActivityNotFoundException
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import app.nativebridge.CodedException
import app.nativebridge.FileTypeDetector
import app.nativebridge.SlideRenderer
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import dalvik.system.ZipPathValidator
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.roundToInt

class PageToolsModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), ActivityEventListener {

  /**
   * All work that touches pdfSessions renderers runs on this one thread, so pages from a renderer
   * are never drawn concurrently and heavy decodes never overlap.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Maps a handle to its descriptor and renderer. Both are closed together when the entry is
   * removed by pdfClose or invalidate.
   */
  private val pdfSessions = ConcurrentHashMap<Int, Pair<ParcelFileDescriptor, PdfRenderer>>()
  /**
   * Starts at 1 and is only advanced inside synchronized(this) in pdfOpen, so handles from this
   * instance are handed out in increasing order.
   */
  private var nextPdfHandle = 1

  /**
   * Non-null while a picker is open. pickFiles uses it to reject a second call with PICKER_BUSY,
   * and onActivityResult takes and clears it.
   */
  private var pickPromise: Promise? = null
  /**
   * Import folder for the pending pick, read together with pickPromise in onActivityResult.
   */
  private var pickDestDir: String = ""

  /**
   * Feeds both system memory signals into emitTrim, so JavaScript receives one event type carrying
   * a level number.
   */
  private val memoryCallbacks = object : ComponentCallbacks2 {
    override fun onLowMemory() {
      // onLowMemory has no level of its own, so it is reported as TRIM_MEMORY_RUNNING_CRITICAL.
      emitTrim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    }

    override fun onTrimMemory(level: Int) {
      emitTrim(level)
    }

    // Required by the interface; configuration changes are not forwarded.
    override fun onConfigurationChanged(newConfig: Configuration) {}
  }

  init {
    // Registration is needed so onActivityResult receives the picker result. invalidate
    // unregisters the memory callbacks but not this listener.
    ctx.addActivityEventListener(this)
    // Forward OS memory pressure to JS.
    ctx.applicationContext.registerComponentCallbacks(memoryCallbacks)
  }

  /**
   * The system calls this at any time, including while React is reloading. That is why it checks
   * for an active instance first and swallows every error instead of letting it reach the system
   * callback.
   */
  private fun emitTrim(level: Int) {
    try {
      if (!ctx.hasActiveReactInstance()) return
      // Emits "PageToolsMemoryTrim" with the raw integer trim level as payload.
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("PageToolsMemoryTrim", level)
    } catch (_: Throwable) {}
  }

  companion object {
    private const val TAG = "PageTools"
    /**
     * Request code shared by pickFiles and the check in onActivityResult.
     */
    private const val PICK_REQUEST = 47211
    /**
     * Applies to the running total of uncompressed bytes across all entries of one archive.
     * safCopyToFile applies it per copied file.
     */
    private const val MAX_EXTRACTED_BYTES = 1_073_741_824L // 1 GB guard

    /**
     * Kept in the companion so it is shared by every module instance in the process; the hook is
     * installed once even if React recreates the module.
     */
    @Volatile private var crashHookInstalled = false
    /**
     * Both crash files are written under ctx.filesDir and are overwritten by each new report.
     */
    const val JS_CRASH_FILE = "pending-crash-js.json"
    const val NATIVE_CRASH_FILE = "pending-crash-native.txt"
  }

  /**
   * Name under which JavaScript finds this module.
   */
  override fun getName() = "PageTools"

  // Stubs required by NativeEventEmitter.
  @ReactMethod fun addListener(eventName: String) {}
  /**
   * Events go straight through the device event emitter, so listener bookkeeping needs no native
   * work.
   */
  @ReactMethod fun removeListeners(count: Double) {}

  // ---- ZIP extraction ---------------------------------------------------

  /**
   * Reject zip-slip entries: the canonical target path must start with the
   * canonical destination path plus a separator (plain string test).
   */
  private fun safeTarget(dest: File, name: String): File {
    // Backslashes become slashes and outer slashes are removed. For example "\\img\\a.png" and
    // "/img/a.png/" both resolve to dest/img/a.png.
    val cleanName = name.replace('\\', '/').trim('/')
    val target = File(dest, cleanName)
    // canonicalPath resolves ".." and symlinks before the prefix test. For example, with dest /d
    // the name "a/../../e" resolves to /e and is rejected.
    val destPath = dest.canonicalPath
    // Because a separator must follow destPath, an entry that resolves to dest itself, such as "."
    // or an empty name, is also rejected.
    val targetPath = target.canonicalPath
    if (!targetPath.startsWith(destPath + File.separator)) {
      // CodedException carries its own reject code.
      throw CodedException("CORRUPT_ARCHIVE", "Entry escapes destination: $name")
    }
    // The returned file is always strictly inside dest; its parent folders may not exist yet.
    return target
  }

  /** Primary path: fast zip-central-directory reader. */
  private fun extractWithZipFile(src: File, dest: File): Int {
    // Returns the number of file entries written; directory entries are created but not counted.
    // On TOO_LARGE or an I/O error, files already written stay on disk.
    val buf = ByteArray(64 * 1024)
    // Counts bytes actually read from each entry, not the sizes stated in entry headers, so the
    // cap holds even when headers understate sizes.
    var total = 0L
    var files = 0
    ZipFile(src).use { zf ->
      val entries = zf.entries()
      while (entries.hasMoreElements()) {
        val entry = entries.nextElement()
        val out = safeTarget(dest, entry.name)
        // Directory entries only create folders and are skipped by the files count.
        if (entry.isDirectory) {
          out.mkdirs()
          continue
        }
        // Parents are created for every file, because archives may list files before their folder
        // entries or omit folder entries entirely.
        out.parentFile?.mkdirs()
        zf.getInputStream(entry).use { input ->
          FileOutputStream(out).use { output ->
            while (true) {
              val read = input.read(buf)
              if (read < 0) break
              total += read
              // The check runs before the write, so the buffer that crosses the cap is never
              // written. For example, at 1 073 741 000 bytes a 64 KB read pushes the total over
              // and throws.
              if (total > MAX_EXTRACTED_BYTES) throw CodedException("TOO_LARGE",
                  "Presentation is too large once extracted")
              output.write(buf, 0, read)
            }
          }
        }
        // One count per file entry, including empty files.
        files++
      }
    }
    return files
  }

  /** Fallback path: sequential stream reader for archives ZipFile can't open. */
  private fun extractWithStream(src: File, dest: File): Int {
    // Reads local entry headers in sequence instead of the central directory. The byte cap and the
    // containment check are the same as in extractWithZipFile.
    val buf = ByteArray(64 * 1024)
    var total = 0L
    var files = 0
    ZipInputStream(BufferedInputStream(FileInputStream(src), 8192)).use { zis ->
      while (true) {
        // nextEntry returns null once the archive is exhausted, which ends the loop.
        val entry = zis.nextEntry ?: break
        val out = safeTarget(dest, entry.name)
        if (entry.isDirectory) {
          out.mkdirs()
        } else {
          out.parentFile?.mkdirs()
          FileOutputStream(out).use { output ->
            while (true) {
              // zis.read returns -1 at the end of the current entry, not the whole archive, so
              // each inner loop copies exactly one entry.
              val read = zis.read(buf)
              if (read < 0) break
              total += read
              if (total > MAX_EXTRACTED_BYTES) throw CodedException("TOO_LARGE",
                  "Presentation is too large once extracted")
              output.write(buf, 0, read)
            }
          }
          // Only file entries are counted, matching extractWithZipFile.
          files++
        }
      }
    }
    return files
  }

  @ReactMethod
  fun extractZip(sourcePath: String, destDir: String, promise: Promise) {
    // Extraction runs on the worker and reports the number of extracted files, or a code through
    // reject.
    worker.execute {
      try {
        // Android 14+ has its own zip path validator; safeTarget does the
        // containment check here instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          // Any failure to clear the validator is ignored, and extraction continues.
          try { ZipPathValidator.clearCallback() } catch (_: Throwable) {}
        }
        val src = File(path(sourcePath))
        val dest = File(path(destDir))
        // The source must exist, but dest may be created here. A dest that cannot be created gives
        // COPY_FAILED.
        if (!src.exists()) throw CodedException("SOURCE_MISSING", "Archive does not exist")
        if (!dest.exists() && !dest.mkdirs()) throw CodedException("COPY_FAILED", "Could not create extraction folder")

        // A CodedException from the first reader, such as an escaping entry or TOO_LARGE, is
        // rethrown as is. Such an archive is not retried with the stream reader.
        val files = try {
          extractWithZipFile(src, dest)
        } catch (ce: CodedException) {
          throw ce
        } catch (e: Exception) {
          Log.w(TAG, "ZipFile failed (${e.message}); retrying with stream reader")
          // Deletes the whole destination folder, including anything that was there before the
          // call, so the second pass starts from empty and its count is not mixed with partial
          // output.
          dest.deleteRecursively()
          dest.mkdirs()
          try {
            extractWithStream(src, dest) // safeTarget guard still applies
          } catch (ce: CodedException) {
            throw ce
          } catch (e2: Exception) {
            // When both readers fail, the two messages are joined so the log shows why each one
            // gave up.
            throw CodedException("CORRUPT_ARCHIVE", "${e.message} / ${e2.message}")
          }
        }
        // An archive holding only directories, or nothing, also yields zero and is rejected.
        if (files == 0) throw CodedException("CORRUPT_ARCHIVE", "Archive has no entries")
        promise.resolve(files)
      } catch (e: Throwable) { reject(promise, e, "CORRUPT_ARCHIVE") }
    }
  }

  // ---- Image optimisation ----------------------------------------------

  @ReactMethod
  fun fileKind(filePath: String, promise: Promise) {
    // Reads the file's kind on the worker. Errors are reported as READ_FAILED unless they carry
    // their own code.
    worker.execute {
      try {
        promise.resolve(ImageOptimizer.fileKind(File(path(filePath))))
      } catch (e: Throwable) { reject(promise, e, "READ_FAILED") }
    }
  }

  @ReactMethod
  fun makeThumbnail(sourcePath: String, thumbPath: String, promise: Promise) {
    worker.execute {
      try {
        ImageOptimizer.makeThumbnail(path(sourcePath), path(thumbPath))
        promise.resolve(thumbPath)
      } catch (e: Throwable) { reject(promise, e, "THUMBNAIL_FAILED") }
    }
  }

  /** Decode at [cap]; on OOM collect garbage and retry once at 70% of it. */
  private fun decodeWithOomRetry(src: String, cap: Int): Pair<Bitmap, Boolean> =
    try {
      // Returns decodeSampled's bitmap and flag unchanged. The flag becomes scaledSample in
      // optimizeFile.
      ImageOptimizer.decodeSampled(src, cap)
    } catch (oom: OutOfMemoryError) {
      Log.w(TAG, "OOM decoding at $cap, retrying smaller")
      // Asks the runtime to reclaim memory before the second, smaller attempt.
      System.gc()
      try {
        // For example, cap 2000 retries at 1400. Only OutOfMemoryError triggers the retry; other
        // exceptions propagate unchanged.
        ImageOptimizer.decodeSampled(src, (cap * 0.7).roundToInt())
      } catch (oom2: OutOfMemoryError) {
        throw CodedException("OUT_OF_MEMORY", "Image too large for available memory")
      }
    }

  /**
   * Writes destBase plus an extension chosen by the optimizer and returns its stats. ORIGINAL
   * raster files are copied byte for byte; everything else is decoded, maybe downscaled, and
   * re-encoded.
   */
  private fun optimizeFile(src: String, destBase: String, opts: ReadableMap): ImageOptimizer.OptimizeResult {
    val mode = ImageOptimizer.OptimizeMode.fromName(opts.getString("mode"))
    // With no thumbPath key, or a null value, this is empty and no thumbnail is written.
    val thumbPath = if (opts.hasKey("thumbPath")) path(opts.getString("thumbPath") ?: "") else ""
    val srcFile = File(src)
    if (!srcFile.exists()) throw CodedException("SOURCE_MISSING", "Source image does not exist")

    val kind = ImageOptimizer.fileKind(srcFile)
    // Only these three kinds count as raster input. Any other kind takes the decode path even in
    // ORIGINAL mode.
    val rasterInput = kind in setOf("jpeg", "png", "webp")
    val profile = ImageOptimizer.deviceProfile(ctx)
    // Creates the output folder, since destBase names a file without extension inside it.
    File(destBase).parentFile?.mkdirs()

    // Original mode on a recognised raster: keep the bytes untouched, just
    // normalise the container extension.
    if (mode === ImageOptimizer.OptimizeMode.ORIGINAL && rasterInput) {
      // destBase carries no extension, so one is added from the detected kind. For example, a PNG
      // saved as .jpg is written as .png.
      val out = File("$destBase.${FileTypeDetector.instance.extensionFor(kind)}")
      // Replaces any earlier output with the same name.
      srcFile.copyTo(out, overwrite = true)
      if (thumbPath.isNotEmpty()) ImageOptimizer.makeThumbnail(out.absolutePath, thumbPath)
      // A bounds-only decode reads the dimensions without allocating pixels. If the file cannot be
      // decoded, BitmapFactory reports -1 for both.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(out.absolutePath, bounds)
      // The fixed quality, psnr and contentClass values mark this result as an unmodified copy.
      return ImageOptimizer.OptimizeResult(
          fileName = out.name, width = bounds.outWidth, height = bounds.outHeight,
          bytes = out.length(), sourceBytes = srcFile.length(), format = kind, quality = 100,
          contentClass = "original", keptOriginal = true, psnr = 99.0)
    }

    // The first decode uses the analyzeOnly edge. The final edge is asked for separately, after
    // analysis.
    val preferredEdge = ImageOptimizer.planSize(mode, profile, analyzeOnly = true).maxEdge
    val (decoded, sampled) = decodeWithOomRetry(src, preferredEdge)
    var bitmap = decoded
    var scaledSample = sampled
    try {
      val baseStats = ImageOptimizer.analyzeBitmap(bitmap)
      // Plain images keep their decoded size. Only other images are checked against the final
      // edge.
      if (!baseStats.isPlain) {
        val edge = ImageOptimizer.planSize(mode, profile, analyzeOnly = false).maxEdge
        if (max(bitmap.width, bitmap.height) > edge) {
          // Scales the longer side down to edge. For example, 4000x3000 with edge 2000 gives
          // factor 0.5 and 2000x1500.
          val factor = edge.toFloat() / max(bitmap.width, bitmap.height)
          // max(1, …) stops a very thin image from shrinking to zero. For example, 5000x1 at
          // factor 0.4 would round its height to 0, so it becomes 1.
          val targetW = max(1, (bitmap.width * factor).roundToInt())
          val targetH = max(1, (bitmap.height * factor).roundToInt())
          val scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
          // createScaledBitmap can return the same instance, so the old bitmap is recycled only
          // when a new one was made.
          if (scaled !== bitmap) bitmap.recycle()
          bitmap = scaled
          // After a downscale, writeOutput is always told the image was scaled, whatever
          // decodeWithOomRetry reported.
          scaledSample = true
        }
      }
      // isFirstEncode is true only for jpeg, png or webp input that isOnlyLossy does not flag as
      // already lossy.
      val sign = ImageOptimizer.SourceInfo(
          path = src, bytes = srcFile.length(), mime = FileTypeDetector.instance.extensionFor(kind),
          isFirstEncode = rasterInput && !ImageOptimizer.isAlreadyLossy(src))
      // The thumbnail is written from the same bitmap after the main output and before finally
      // recycles it.
      return ImageOptimizer.writeOutput(bitmap, destBase, mode, profile, baseStats, sign, scaledSample).also {
        if (thumbPath.isNotEmpty()) ImageOptimizer.writeThumbnail(bitmap, thumbPath)
      }
    } finally {
      // Recycles whichever bitmap is current, on success and on failure. A failed decode throws
      // before this try, so there is nothing to free then.
      bitmap.recycle()
    }
  }

  @ReactMethod
  fun optimizeImage(sourcePath: String, destBase: String, opts: ReadableMap, promise: Promise) {
    worker.execute {
      try {
        promise.resolve(toMap(optimizeFile(path(sourcePath), path(destBase), opts)))
      } catch (e: Throwable) { reject(promise, e, "OPTIMIZE_FAILED") }
    }
  }

  /** PDF page -> rasterised bitmap then the same optimisation path. */
  @ReactMethod
  fun pdfRenderPage(handle: Int, pageIndex: Int, destBase: String, opts: ReadableMap, promise: Promise) {
    worker.execute {
      // Recycled on both the success and the failure path.
      var bitmap: Bitmap? = null
      try {
        // An unknown handle, or one already removed by pdfClose, gives PDF_CLOSED.
        val session = pdfSessions[handle] ?: throw CodedException("PDF_CLOSED", "PDF session closed")
        val renderer = session.second
        val mode = ImageOptimizer.OptimizeMode.fromName(opts.getString("mode"))
        val thumbPath = if (opts.hasKey("thumbPath")) path(opts.getString("thumbPath") ?: "") else ""
        val profile = ImageOptimizer.deviceProfile(ctx)
        // Render at the preset edge size rather than the page's native size.
        val renderMode = if (mode === ImageOptimizer.OptimizeMode.ORIGINAL) ImageOptimizer.OptimizeMode.HIGH else mode
        val edge = ImageOptimizer.presetEdge(renderMode, profile)
        // openPage throws for an index outside 0 until pageCount, which ends up as
        // PDF_RENDER_FAILED.
        val page = renderer.openPage(pageIndex)
        bitmap = try {
          renderPageWithRetry(page, edge)
        } finally {
          // The page is closed even when rendering throws, so the renderer can open another page
          // later.
          page.close()
        }
        val bmp = bitmap
        // The analysis is passed on with photographic forced off, whatever the rendered pixels
        // look like.
        val stats = ImageOptimizer.analyzeBitmap(bmp).copy(photographic = false)
        val outMode = if (mode === ImageOptimizer.OptimizeMode.ORIGINAL) ImageOptimizer.OptimizeMode.HIGH else mode
        // There is no source file to describe, so sourceInfo is null and the scaled flag is false.
        val result = ImageOptimizer.writeOutput(bmp, path(destBase), outMode, profile, stats, null, false)
        if (thumbPath.isNotEmpty()) ImageOptimizer.writeThumbnail(bmp, thumbPath)
        promise.resolve(toMap(result))
      } catch (e: Throwable) {
        reject(promise, e, "PDF_RENDER_FAILED")
      } finally {
        bitmap?.recycle()
      }
    }
  }

  // ---- Slides (spec JSON -> bitmap) ---------------------------------------

  @ReactMethod
  fun renderSlide(specJson: String, destBase: String, opts: ReadableMap, promise: Promise) {
    worker.execute {
      var bitmap: Bitmap? = null
      try {
        // Same steps as pdfRenderPage, with SlideRenderer drawing the bitmap from the spec JSON.
        val mode = ImageOptimizer.OptimizeMode.fromName(opts.getString("mode"))
        val thumbPath = if (opts.hasKey("thumbPath")) path(opts.getString("thumbPath") ?: "") else ""
        val profile = ImageOptimizer.deviceProfile(ctx)
        val renderMode = if (mode === ImageOptimizer.OptimizeMode.ORIGINAL) ImageOptimizer.OptimizeMode.HIGH else mode
        val edge = ImageOptimizer.presetEdge(renderMode, profile)
        // OOM retries happen inside; any other render error is rejected as RENDER_FAILED unless it
        // carries a code.
        val rendered = renderSlideWithRetry(specJson, edge)
        bitmap = rendered
        val stats = ImageOptimizer.analyzeBitmap(rendered).copy(photographic = false)
        val outMode = if (mode === ImageOptimizer.OptimizeMode.ORIGINAL) ImageOptimizer.OptimizeMode.HIGH else mode
        val result = ImageOptimizer.writeOutput(rendered, path(destBase), outMode, profile, stats, null, false)
        if (thumbPath.isNotEmpty()) ImageOptimizer.writeThumbnail(rendered, thumbPath)
        promise.resolve(toMap(result))
      } catch (e: Throwable) {
        reject(promise, e, "RENDER_FAILED")
      } finally {
        bitmap?.recycle()
      }
    }
  }

  /**
   * Makes at most three attempts, each at 0.75 of the previous edge. For example, 2000, then 1500,
   * then 1125; a third OutOfMemoryError throws OUT_OF_MEMORY.
   */
  private fun renderSlideWithRetry(specJson: String, startEdge: Int): Bitmap {
    var edge = startEdge
    var attempt = 0
    while (true) {
      try {
        return SlideRenderer.INSTANCE.render(specJson, edge)
      } catch (oom: OutOfMemoryError) {
        if (++attempt > 2) throw CodedException("OUT_OF_MEMORY", "Slide too large for available memory")
        System.gc()
        edge = (edge * 0.75).roundToInt()
      }
    }
  }

  /** Render a PDF page; on OOM shrink the requested edge and retry up to 2x. */
  private fun renderPageWithRetry(page: PdfRenderer.Page, startEdge: Int): Bitmap {
    var edge = startEdge
    var attempt = 0
    while (true) {
      try {
        // Scales the page's longer side to edge. For example, a 612x792 page with edge 2000 gives
        // ratio about 2.525 and a 1545x2000 bitmap.
        val ratio = edge.toFloat() / max(page.width, page.height)
        val w = max(1, (page.width * ratio).roundToInt())
        val h = max(1, (page.height * ratio).roundToInt())
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Starts from white, so areas the page does not paint become white instead of transparent.
        bmp.eraseColor(Color.WHITE)
        try {
          // Render errors other than OOM free the bitmap and become PDF_RENDER_FAILED. An OOM from
          // createBitmap or render goes to the retry branch below.
          page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        } catch (e: Exception) {
          bmp.recycle()
          throw CodedException("PDF_RENDER_FAILED", e.message ?: "Page could not be drawn")
        }
        return bmp
      } catch (oom: OutOfMemoryError) {
        // Same schedule as renderSlideWithRetry: three attempts in total, each at 0.75 of the
        // previous edge.
        attempt++
        if (attempt > 2) throw CodedException("OUT_OF_MEMORY", "PDF page too large for available memory")
        System.gc()
        edge = (edge * 0.75).roundToInt()
      }
    }
  }

  @ReactMethod
  fun pdfOpen(pdfPath: String, promise: Promise) {
    worker.execute {
      // Close the descriptor on failure; once registered, pdfClose owns it.
      var fd: ParcelFileDescriptor? = null
      try {
        fd = ParcelFileDescriptor.open(File(path(pdfPath)), ParcelFileDescriptor.MODE_READ_ONLY)
        // PdfRenderer throws SecurityException for a password-protected file, which is handled by
        // the first catch below.
        val renderer = PdfRenderer(fd)
        // The lock only guards the counter; the map itself is concurrent.
        val handle = synchronized(this) { nextPdfHandle++ }
        // From here on the pair belongs to the session and is closed by pdfClose or invalidate.
        pdfSessions[handle] = fd to renderer
        promise.resolve(Arguments.createMap().apply {
          putInt("handle", handle)
          // Resolves with the handle and page count; pages are numbered 0 until pageCount.
          putInt("pageCount", renderer.pageCount)
        })
      } catch (e: SecurityException) {
        fd?.close()
        reject(promise, CodedException("PDF_PASSWORD", e.message ?: "Password-protected PDF"), "PDF_PASSWORD")
      } catch (e: Throwable) {
        fd?.close()
        // Every other failure, including a missing file, is reported as PDF_CORRUPT.
        reject(promise, CodedException("PDF_CORRUPT", e.message ?: "Unreadable PDF"), "PDF_CORRUPT")
      }
    }
  }

  @ReactMethod
  fun pdfClose(handle: Int, promise: Promise) {
    worker.execute {
      // The entry is removed first, so a later render on this handle fails with PDF_CLOSED. The
      // renderer is closed before its descriptor.
      pdfSessions.remove(handle)?.let { (fd, renderer) ->
        try { renderer.close() } catch (_: Exception) {}
        try { fd.close() } catch (_: Exception) {}
      }
      // Resolves even for an unknown or already closed handle, so repeated close calls are
      // harmless.
      promise.resolve(null)
    }
  }

  // ---- helpers ----------------------------------------------------------

  /** Rejects with the exception's own code when it carries one. */
  private fun reject(promise: Promise, e: Throwable, fallbackCode: String) {
    // The code comes from CodedException if present, else OUT_OF_MEMORY for an OOM, else the
    // caller's fallback. The message falls back to the code.
    val code = when (e) {
      is CodedException -> e.code
      is OutOfMemoryError -> "OUT_OF_MEMORY"
      else -> fallbackCode
    }
    Log.w(TAG, "$code: ${e.message}", e)
    promise.reject(code, e.message ?: code, e)
  }

  /**
   * Copies one content uri into destDir as baseName plus an extension detected from the file's own
   * header. The returned map always holds name, mime, provider and reportedSize; open and copy
   * failures are reported as ok=false with a code instead of being thrown.
   */
  private fun acquire(uri: Uri, destDir: String, baseName: String): WritableMap {
    val out = Arguments.createMap()
    val resolver = ctx.contentResolver

    // Query all columns for name, size and document flags. The null checks
    // keep a missing size at -1.
    var name: String? = null
    var size = -1L
    var flags = 0
    try {
      // A null projection returns all columns. Only the first row is read, and each column is used
      // only if present and not null.
      resolver.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
          val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
          val si = c.getColumnIndex(OpenableColumns.SIZE)
          if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
          val fi = c.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
          if (fi >= 0 && !c.isNull(fi)) flags = c.getInt(fi)
        }
      }
    } catch (e: Exception) {
      // A failed query is only logged; the copy still goes ahead with the fallback name and
      // unknown size.
      Log.i(TAG, "metadata query failed for ${uri.authority}: ${e.message}")
    }
    // For example, a last segment "primary:Docs/a.pdf" gives "a.pdf". A uri with no path segment
    // is named "file".
    if (name.isNullOrBlank()) name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"

    var mime: String? = null
    // mime stays null when the provider cannot report one.
    try { mime = resolver.getType(uri) } catch (_: Exception) {}

    out.putString("name", name)
    out.putString("mime", mime)
    out.putString("provider", uri.authority ?: uri.scheme ?: "")
    // Stays -1 when the provider did not report a size.
    out.putDouble("reportedSize", size.toDouble())

    Log.i(TAG, "acquire ${uri.scheme}://${uri.authority} name=$name mime=$mime size=$size flags=$flags")

    // Marks the shared map as failed and returns it, so the metadata collected above is still
    // visible to the caller.
    fun fail(code: String, detail: String): WritableMap {
      Log.w(TAG, "acquire failed $code: $detail (${uri.authority}, $name, $mime)")
      out.putBoolean("ok", false)
      out.putString("code", code)
      out.putString("detail", detail)
      return out
    }

    // Open a stream via every available route: plain stream first (unless
    // the document is virtual), then typed streams, then AFD. Exceptions
    // propagate so the caller can tell permission denial from a missing stream.
    fun openStream(): InputStream? {
      // A virtual document has no plain byte stream, so it goes straight to the typed-stream
      // routes.
      if (flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT == 0) {
        resolver.openInputStream(uri)?.let { return it }
      }
      // First asks for types matching the reported MIME type, then for any type at all.
      val mimes = resolver.getStreamTypes(uri, mime ?: "*/*")
        ?: resolver.getStreamTypes(uri, "*/*")
      if (mimes != null && mimes.isNotEmpty()) {
        // Opens the first type the provider offers.
        resolver.openTypedAssetFileDescriptor(uri, mimes[0], null)
          ?.createInputStream()?.let { return it }
      }
      return resolver.openAssetFileDescriptor(uri, "r")?.createInputStream()
    }

    val input = try {
      // Null from every route gives OPEN_FAILED.
      openStream() ?: return fail("OPEN_FAILED", "Provider returned no data stream")
    } catch (e: SecurityException) {
      return fail("PERMISSION_DENIED", e.message ?: "Read permission denied")
    } catch (e: FileNotFoundException) {
      return fail("OPEN_FAILED", e.message ?: "File not found")
    } catch (e: Exception) {
      return fail("OPEN_FAILED", e.message ?: e.javaClass.simpleName)
    }

    val dir = File(path(destDir))
    // A folder that cannot be created gives COPY_FAILED before any data is copied.
    if (!dir.exists() && !dir.mkdirs()) {
      input.close()
      return fail("COPY_FAILED", "Could not create import folder")
    }

    // Copy to a temp file, then finalise with the extension matching the
    // file's magic bytes rather than the reported MIME type.
    val temp = File(dir, "$baseName.part")
    var copied = 0L
    // Collects the first 16 bytes across reads. For example, a first read of 10 bytes and a second
    // of 100 take 10 and then 6.
    val header = ByteArray(16)
    var headerLen = 0
    try {
      input.use { src ->
        FileOutputStream(temp).use { dst ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val n = src.read(buffer)
            if (n < 0) break
            if (headerLen < header.size) {
              val take = minOf(header.size - headerLen, n)
              System.arraycopy(buffer, 0, header, headerLen, take)
              headerLen += take
            }
            dst.write(buffer, 0, n)
            copied += n
          }
          dst.fd.sync() // flush to disk before the rename
        }
      }
    } catch (e: SecurityException) {
      temp.delete()
      return fail("PERMISSION_DENIED", e.message ?: "Read permission revoked during copy")
    } catch (e: IOException) {
      temp.delete()
      // ENOSPC surfaces as an IOException inside the copy loop; report it
      // separately from a generic copy failure.
      val msg = e.message ?: ""
      // Reported as NO_SPACE when the message mentions ENOSPC or less than 8 MB is free in the
      // import folder.
      return if (msg.contains("ENOSPC") || dir.usableSpace < 8L * 1024 * 1024) {
        fail("NO_SPACE", msg)
      } else {
        fail("COPY_FAILED", msg.ifBlank { e.javaClass.simpleName })
      }
    }

    // Zero bytes with no exception is a separate EMPTY_FILE case.
    if (copied == 0L) {
      temp.delete()
      return fail("EMPTY_FILE", "0 bytes read (cloud file not downloaded?)")
    }
    // Compared only when the provider reported a positive size; -1 or 0 skips the check.
    if (size > 0 && copied != size) {
      temp.delete()
      return fail("INCOMPLETE_COPY", "Copied $copied of $size bytes")
    }

    // The extension comes from the header bytes. For example, a .jpg name holding PNG data becomes
    // baseName.png.
    val kind = FileTypeDetector.instance.detectType(header, headerLen)
    val dest = File(dir, "$baseName.${FileTypeDetector.instance.extensionFor(kind)}")
    if (!temp.renameTo(dest)) {
      temp.delete()
      return fail("COPY_FAILED", "Could not finalize copy")
    }

    Log.i(TAG, "acquired $name -> ${dest.name} ($copied bytes, kind=$kind)")
    out.putBoolean("ok", true)
    out.putString("path", "file://${dest.absolutePath}")
    out.putString("kind", kind)
    out.putDouble("size", copied.toDouble())
    return out
  }

  /**
   * Byte counts go out as doubles because the bridge map has no long type.
   */
  private fun toMap(r: ImageOptimizer.OptimizeResult) = Arguments.createMap().apply {
    putString("fileName", r.fileName)
    putInt("width", r.width)
    putInt("height", r.height)
    putDouble("bytes", r.bytes.toDouble())
    putDouble("sourceBytes", r.sourceBytes.toDouble())
    putString("format", r.format)
    putInt("quality", r.quality)
    putString("contentClass", r.contentClass)
    putBoolean("keptOriginal", r.keptOriginal)
    putDouble("psnr", r.psnr)
  }

  /** "file:///x" or bare "/x" -> "/x" */
  private fun path(uriOrPath: String): String = uriOrPath.removePrefix("file://")

  /** Copies a SAF tree file into a local path, returns bytes copied or -1. */
  @ReactMethod
  fun safCopyToFile(treeUri: String, segments: ReadableArray, name: String, destPath: String, promise: Promise) {
    // Resolves with -1 when any folder segment or the file itself is not found, and with the byte
    // count on success.
    worker.execute {
      try {
        val uri = Uri.parse(treeUri)
        // The walk starts at the tree root and descends one exact display-name match per segment.
        var docId = DocumentsContract.getTreeDocumentId(uri)
        for (i in 0 until segments.size()) {
          val child = childDoc(uri, docId, segments.getString(i) ?: "")?.first ?: run {
            promise.resolve(-1.0); return@execute
          }
          docId = child
        }
        val file = childDoc(uri, docId, name) ?: run { promise.resolve(-1.0); return@execute }
        val dest = File(path(destPath))
        dest.parentFile?.mkdirs()
        var total = 0L
        try {
          ctx.contentResolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(uri, file.first))!!.use { input ->
            FileOutputStream(dest).use { output ->
              val buf = ByteArray(64 * 1024)
              while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Same ceiling as the zip extractor.
                if (total > MAX_EXTRACTED_BYTES) {
                  // The same TOO_LARGE code as extraction, with the cap applied to this one file.
                  throw CodedException("TOO_LARGE", "File is too large")
                }
                output.write(buf, 0, n)
              }
            }
          }
        } catch (e: Throwable) {
          dest.delete() // no truncated file left behind
          throw e
        }
        // Returned as a double for the bridge.
        promise.resolve(total.toDouble())
      } catch (e: Throwable) { reject(promise, e, "SAF_READ_FAILED") }
    }
  }

  // ---- SAF backup destination -------------------------------------------

  /** Document ID and MIME type of the child named [name] inside [parentDocId], or null. */
  private fun childDoc(tree: Uri, parentDocId: String, name: String): Pair<String, String>? {
    // Scans the children in provider order and returns the first whose display name matches
    // exactly, case-sensitively. A null MIME type becomes "".
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId)
    ctx.contentResolver.query(
        children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                          DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                          DocumentsContract.Document.COLUMN_MIME_TYPE),
        null, null, null)?.use { c ->
      while (c.moveToNext()) {
        if (c.getString(1) == name) return c.getString(0) to (c.getString(2) ?: "")
      }
    }
    return null
  }

  /** Walks/creates the folder chain under the tree root, returns leaf doc id. */
  private fun ensureDir(tree: Uri, segments: List<String>): String {
    // With an empty segment list this returns the tree root itself.
    var docId = DocumentsContract.getTreeDocumentId(tree)
    for (seg in segments) {
      val existing = childDoc(tree, docId, seg)
      // An existing child with the same name that is not a folder is not reused; a new folder is
      // created next to it instead.
      if (existing != null && existing.second == DocumentsContract.Document.MIME_TYPE_DIR) {
        docId = existing.first
      } else {
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, docId)
        // A null result from createDocument becomes an IOException.
        docId = DocumentsContract.getDocumentId(
            DocumentsContract.createDocument(ctx.contentResolver, parentUri,
                DocumentsContract.Document.MIME_TYPE_DIR, seg)
                ?: throw IOException("Could not create folder $seg"))
      }
    }
    return docId
  }

  @ReactMethod
  fun safWriteText(treeUri: String, segments: ReadableArray,
                   name: String, text: String, promise: Promise) {
    worker.execute {
      try {
        val tree = Uri.parse(treeUri)
        // Missing folders along the segment path are created first.
        val parentDocId = ensureDir(tree, (0 until segments.size()).map { segments.getString(it) ?: "" })
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, parentDocId)

        // Write to a temp name, then rename over the target.
        val tmpName = "$name.tmp"
        // A .tmp left behind by an earlier failed write is deleted, so createDocument does not run
        // into the old name.
        childDoc(tree, parentDocId, tmpName)?.let { (id, _) ->
          DocumentsContract.deleteDocument(ctx.contentResolver,
              DocumentsContract.buildDocumentUriUsingTree(tree, id))
        }
        val tmp = DocumentsContract.createDocument(ctx.contentResolver, parentUri,
            "application/octet-stream", tmpName)
            ?: throw IOException("Could not create file")
        // "wt" opens for writing with truncation. The text is written as UTF-8.
        ctx.contentResolver.openOutputStream(tmp, "wt")!!.use { out ->
          out.write(text.toByteArray(Charsets.UTF_8))
        }
        // Replace an existing target.
        childDoc(tree, parentDocId, name)?.let { (id, _) ->
          DocumentsContract.deleteDocument(ctx.contentResolver,
              DocumentsContract.buildDocumentUriUsingTree(tree, id))
        }
        // Resolves with the renamed uri, or with the tmp uri when renameDocument returns null.
        // Failures here always reject as SAF_WRITE_FAILED and ignore any CodedException code.
        val renamed = DocumentsContract.renameDocument(ctx.contentResolver, tmp, name)
        promise.resolve((renamed ?: tmp).toString())
      } catch (e: Throwable) { promise.reject("SAF_WRITE_FAILED", e.message, e) }
    }
  }

  /**
   * Zips [srcDir] straight into the SAF tree file <segments>/<name>, written
   * to <name>.tmp first then renamed over the target. Resolves with the
   * compressed byte count.
   */
  @ReactMethod
  fun safWriteDirZip(treeUri: String, segments: ReadableArray,
                     name: String, srcDir: String, promise: Promise) {
    worker.execute {
      try {
        val src = File(path(srcDir))
        // The source must be an existing folder; a missing one gives SOURCE_MISSING.
        if (!src.isDirectory) throw CodedException("SOURCE_MISSING", "Folder does not exist")
        val tree = Uri.parse(treeUri)
        val parentDocId = ensureDir(tree, (0 until segments.size()).map { segments.getString(it) ?: "" })
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, parentDocId)

        val tmpName = "$name.tmp"
        childDoc(tree, parentDocId, tmpName)?.let { (id, _) ->
          DocumentsContract.deleteDocument(ctx.contentResolver,
              DocumentsContract.buildDocumentUriUsingTree(tree, id))
        }
        val tmpUri = DocumentsContract.createDocument(ctx.contentResolver, parentUri,
            "application/octet-stream", tmpName)
            ?: throw IOException("Could not create file")
        // This counter is shared with CountingOutputStream, so the byte count is still readable
        // after the streams close.
        val counted = AtomicLong()
        try {
          val buf = ByteArray(64 * 1024)
          // The trailing separator makes removePrefix give a relative path. For example, base
          // /data/x/ and file /data/x/a/b.png give entry "a/b.png".
          val base = src.canonicalPath + File.separator
          ctx.contentResolver.openOutputStream(tmpUri, "wt")!!.use { fos ->
            ZipOutputStream(CountingOutputStream(counted, BufferedOutputStream(fos, 64 * 1024)))
                .use { zos ->
                  zos.setLevel(1) // fastest deflate level
                  // Only files become entries; folders exist only inside entry paths, so empty
                  // folders are left out. Separators are stored as '/'.
                  src.walkTopDown().filter { it.isFile }.forEach { file ->
                    zos.putNextEntry(ZipEntry(file.canonicalPath.removePrefix(base)
                        .replace(File.separatorChar, '/')))
                    file.inputStream().use { fis ->
                      while (true) {
                        val n = fis.read(buf)
                        if (n < 0) break
                        zos.write(buf, 0, n)
                      }
                    }
                    zos.closeEntry()
                  }
                }
          }
        } catch (e: Throwable) {
          // On any failure the partial .tmp is deleted, ignoring errors from the delete, and the
          // original error is rethrown.
          try { DocumentsContract.deleteDocument(ctx.contentResolver, tmpUri) } catch (_: Throwable) {}
          throw e
        }
        // An existing target is deleted before the rename takes its name.
        childDoc(tree, parentDocId, name)?.let { (id, _) ->
          DocumentsContract.deleteDocument(ctx.contentResolver,
              DocumentsContract.buildDocumentUriUsingTree(tree, id))
        }
        DocumentsContract.renameDocument(ctx.contentResolver, tmpUri, name)
        // The count covers every compressed byte written, including the zip headers and central
        // directory written when zos closes.
        promise.resolve(counted.get().toDouble())
      } catch (e: Throwable) {
        reject(promise, e, "SAF_WRITE_FAILED")
      }
    }
  }

  /** Counts bytes as they stream out, so callers need no stat() call. */
  private class CountingOutputStream(
      private val counter: AtomicLong,
      target: OutputStream,
  ) : FilterOutputStream(target) {
    /**
     * The single-byte path adds one to the count.
     */
    override fun write(b: Int) {
      out.write(b)
      counter.incrementAndGet()
    }

    /**
     * Overridden because FilterOutputStream's default array write goes byte by byte through
     * write(Int). This keeps the stream fast and counts each byte exactly once.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
      out.write(b, off, len)
      counter.addAndGet(len.toLong())
    }

    override fun flush() {
      out.flush()
    }

    // Only flush: the provider stream is closed by the enclosing use().
    override fun close() {
      out.flush()
    }
  }

  @ReactMethod
  fun safReadText(treeUri: String, segments: ReadableArray, name: String, promise: Promise) {
    // Resolves with null when a segment or the file is missing. The whole file is read into memory
    // and decoded as UTF-8.
    worker.execute {
      try {
        val tree = Uri.parse(treeUri)
        var docId = DocumentsContract.getTreeDocumentId(tree)
        for (i in 0 until segments.size()) {
          val child = childDoc(tree, docId, segments.getString(i) ?: "")?.first ?: run { promise.resolve(null); return@execute }
          docId = child
        }
        val file = childDoc(tree, docId, name) ?: run { promise.resolve(null); return@execute }
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, file.first)
        promise.resolve(ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
      } catch (e: Throwable) { promise.reject("SAF_READ_FAILED", e.message, e) }
    }
  }

  @ReactMethod
  fun safListNames(treeUri: String, segments: ReadableArray, promise: Promise) {
    // A missing folder resolves with an empty array instead of an error. Every child's display
    // name is listed, folders included.
    worker.execute {
      val out = Arguments.createArray()
      try {
        val tree = Uri.parse(treeUri)
        var docId = DocumentsContract.getTreeDocumentId(tree)
        for (i in 0 until segments.size()) {
          val child = childDoc(tree, docId, segments.getString(i) ?: "")?.first ?: run { promise.resolve(out); return@execute }
          docId = child
        }
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        ctx.contentResolver.query(children,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { c ->
          while (c.moveToNext()) out.pushString(c.getString(0))
        }
        promise.resolve(out)
      } catch (e: Throwable) { promise.reject("SAF_LIST_FAILED", e.message, e) }
    }
  }

  override fun onNewIntent(intent: Intent) {}

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
    // Results for other request codes are ignored.
    if (requestCode != PICK_REQUEST) return
    // With no pending pick, the result is ignored.
    val promise = pickPromise ?: return
    val destDir = pickDestDir
    // The state is cleared before the async import, so a new pickFiles call can start right away.
    pickPromise = null
    pickDestDir = ""

    // A cancel, or a missing intent, resolves with canceled=true and an empty file list instead of
    // rejecting.
    if (resultCode != Activity.RESULT_OK || intent == null) {
      promise.resolve(Arguments.createMap().apply {
        putBoolean("canceled", true)
        putArray("files", Arguments.createArray())
      })
      return
    }

    val uris = mutableListOf<Uri>()
    // Multiple picks arrive in clipData; data is read only when clipData is null.
    intent.clipData?.let { clip ->
      for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let(uris::add)
    } ?: intent.data?.let(uris::add)

    // Import on the worker thread before resolving.
    worker.execute {
      // Base names look like pick_<ms>_0, pick_<ms>_1, so names within one batch never collide.
      val now = System.currentTimeMillis()
      val files = Arguments.createArray()
      // Each file gets its own acquire map, so one failed file does not stop the others.
      uris.forEachIndexed { index, uri -> files.pushMap(acquire(uri, destDir, "pick_${now}_$index")) }
      promise.resolve(Arguments.createMap().apply {
        putBoolean("canceled", false)
        putArray("files", files)
      })
    }
  }

  /**
   * Opens the system file picker; the picked files are imported on the
   * worker thread before the promise resolves.
   */
  @ReactMethod
  fun pickFiles(mimeTypes: ReadableArray, allowMultiple: Boolean, destDir: String, promise: Promise) {
    // Fails at once when there is no foreground activity to host the picker.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "App is not in the foreground.")
      return
    }
    if (pickPromise != null) {
      promise.reject("PICKER_BUSY", "A file picker is already open.")
      return
    }
    // Null entries are dropped.
    val types = (0 until mimeTypes.size()).mapNotNull { mimeTypes.getString(it) }.toTypedArray()

    fun buildIntent(action: String) = Intent(action).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = if (types.size == 1) types[0] else "*/*"
      if (types.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, types)
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // Set before the picker starts so onActivityResult can find it. If no picker can start, it is
    // cleared again.
    pickPromise = promise
    pickDestDir = destDir
    try {
      activity.startActivityForResult(buildIntent(Intent.ACTION_OPEN_DOCUMENT), PICK_REQUEST)
    } catch (e: ActivityNotFoundException) {
      // Fall back to GET_CONTENT when nothing handles OPEN_DOCUMENT.
      try {
        activity.startActivityForResult(buildIntent(Intent.ACTION_GET_CONTENT), PICK_REQUEST)
      } catch (e2: Exception) {
        pickPromise = null
        promise.reject("NO_PICKER", "No file picker is available on this device.", e2)
      }
    }
  }

  /** Short haptic hint; no-op when there is no activity. */
  @ReactMethod
  fun haptic() {
    val activity = currentActivity ?: return
    // Haptic feedback is a view call, so it is posted to the UI thread.
    activity.runOnUiThread {
      activity.window?.decorView?.performHapticFeedback(0) // LONG_PRESS
    }
  }

  /**
   * Excludes vertical bands at both screen edges from system gestures
   * (API 29+, no-op below). Pass false to clear the exclusion.
   */
  @ReactMethod
  fun setEdgeSwipeExclusion(enabled: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val activity = currentActivity ?: return
    activity.runOnUiThread {
      // Without a window there is nothing to change, so the call does nothing.
      val decor = activity.window?.decorView ?: return@runOnUiThread
      if (!enabled) {
        decor.setSystemGestureExclusionRects(emptyList())
        return@runOnUiThread
      }
      val density = decor.resources.displayMetrics.density
      val w = decor.width
      val h = decor.height
      // Before layout the view size is 0, so no rects are set; call again once the view is laid
      // out.
      if (w <= 0 || h <= 0) return@runOnUiThread
      // 48dp strips on a 200dp band centred vertically. For example, density 2.0 and height 2000
      // give a 96px strip, a 400px band, top 800 and bottom 1200.
      val stripPx = (48 * density).roundToInt()
      val band = (200 * density).roundToInt().coerceAtMost(h)
      val top = (h - band) / 2
      val bottom = band + top
      decor.setSystemGestureExclusionRects(listOf(
          Rect(0, top, stripPx, bottom),
          Rect(w - stripPx, top, w, bottom),
      ))
    }
  }

  /**
   * Installs the uncaught-exception hook that records Java-side crashes to
   * [NATIVE_CRASH_FILE]. Installed at most once per process.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun installCrashCapture(): Boolean {
    // Always returns true, even when the hook was already installed.
    installCrashHook()
    return true
  }

  /** Writes a JS crash report (last 60 000 chars) to [JS_CRASH_FILE]. */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun writeCrashReportSync(json: String): Boolean {
    var written = false
    try {
      // Keeps the last 60 000 characters and overwrites any earlier report. Failures return false
      // instead of throwing.
      File(ctx.filesDir, JS_CRASH_FILE).writeText(json.takeLast(60_000))
      written = true
    } catch (_: Throwable) {}
    return written
  }

  private fun installCrashHook() {
    // The flag is set before installing, so repeated calls return without changing anything.
    if (crashHookInstalled) return
    crashHookInstalled = true
    val appCtx = ctx.applicationContext
    // Delegate to the previously installed handler, so other crash reporters
    // still run and the process dies normally afterwards.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
      try {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        // Writes time, thread, error class and message, then the last 20 000 characters of the
        // trace, replacing any earlier report.
        File(appCtx.filesDir, NATIVE_CRASH_FILE).writeText(
            "time=${System.currentTimeMillis()}\nthread=${thread.name}\n" +
                "error=${throwable.javaClass.name}: ${throwable.message}\n---\n" +
                trace.takeLast(20_000))
      } catch (_: Throwable) { /* dying process — never crash from here */ }
      // With no earlier handler, nothing else runs after the report is written.
      previous?.uncaughtException(thread, throwable)
    }
  }

  override fun invalidate() {
    // Undoes the registration made in init.
    try { ctx.applicationContext.unregisterComponentCallbacks(memoryCallbacks) } catch (_: Throwable) {}
    // Closes every open session on the worker, after the renders already queued, renderer before
    // descriptor, then clears the map.
    worker.execute {
      pdfSessions.values.forEach { (fd, r) ->
        try { r.close() } catch (_: Exception) {}
        try { fd.close() } catch (_: Exception) {}
      }
      pdfSessions.clear()
    }
    // Tasks already queued still run, but the worker accepts no new ones afterwards.
    worker.shutdown()
    super.invalidate()
  }

  // ---- Crypto -------------------------------------------------------------
  //
  // Wire format: base64( iv[12] || ciphertext || tag ).

  /** Rejects keys that are not 32 bytes (AES-256). */
  @ReactMethod
  fun aesGcmEncrypt(plain: String, keyB64: String, promise: Promise) {
    // The key is base64 without line wrapping and must decode to 32 bytes.
    worker.execute {
      try {
        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        if (key.size != 32) throw IllegalArgumentException("bad key")
        // Each call gets a fresh random 12-byte IV, so encrypting the same text twice gives
        // different output.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag, so 16 tag bytes follow the ciphertext.
        cipher.init(
          Cipher.ENCRYPT_MODE,
          SecretKeySpec(key, "AES"),
          GCMParameterSpec(128, iv),
        )
        // doFinal returns ciphertext||tag in one buffer.
        val ctAndTag = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // For example, a 5-byte text gives 12 + 5 + 16 = 33 bytes, which is 44 base64 characters.
        promise.resolve(Base64.encodeToString(iv + ctAndTag, Base64.NO_WRAP))
      } catch (e: Throwable) {
        promise.reject("ENCRYPT_FAILED", e.message, e)
      }
    }
  }

  @ReactMethod
  fun aesGcmDecrypt(dataB64: String, keyB64: String, promise: Promise) {
    worker.execute {
      try {
        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        val blob = Base64.decode(dataB64, Base64.NO_WRAP)
        // The blob must be longer than 12 + 16 = 28 bytes, the IV plus the tag.
        if (key.size != 32 || blob.size <= 12 + 16) {
          throw IllegalArgumentException("bad input")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
          Cipher.DECRYPT_MODE,
          SecretKeySpec(key, "AES"),
          GCMParameterSpec(128, blob.copyOfRange(0, 12)),
        )
        // Decrypts the rest; doFinal checks the tag before any text is returned, and the text is
        // decoded as UTF-8.
        promise.resolve(String(cipher.doFinal(blob, 12, blob.size - 12), Charsets.UTF_8))
      } catch (e: Throwable) {
        // AEADBadTagException (tampered or corrupted data) lands here too.
        promise.reject("DECRYPT_FAILED", e.message, e)
      }
    }
  }

  // ---- Memory and device info ---------------------------------------------

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun appVersionInfo(): WritableMap {
    // Returns an empty map when package info cannot be read.
    val map = Arguments.createMap()
    try {
      val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      // longVersionCode exists from API 28; older releases give the int versionCode.
      val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
      map.putString("versionName", info.versionName ?: "")
      map.putDouble("versionCode", code.toDouble())
    } catch (_: Throwable) {}
    return map
  }

  /** Device RAM and display profile used to size image work. */
  @ReactMethod
  fun deviceProfile(promise: Promise) {
    // Runs on the calling thread, not the worker.
    try {
      val p = ImageOptimizer.deviceProfile(ctx)
      promise.resolve(Arguments.createMap().apply {
        putDouble("totalMemMb", p.totalMemMb)
        putInt("memoryClassMb", p.memoryClassMb)
        putBoolean("lowRam", p.lowRam)
        putInt("ramClass", p.ramClass)
        putInt("displayLong", p.displayLong)
        putInt("displayShort", p.displayShort)
        putInt("sdk", p.sdk)
      })
    } catch (e: Throwable) { reject(promise, e, "PROFILE_FAILED") }
  }

  @ReactMethod
  fun memoryStatus(promise: Promise) {
    // Runs on the calling thread. Byte values are divided by 1024², so they are reported in MB.
    try {
      val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val info = ActivityManager.MemoryInfo()
      am.getMemoryInfo(info)
      val rt = Runtime.getRuntime()
      val mb = 1024.0 * 1024.0
      promise.resolve(Arguments.createMap().apply {
        putDouble("availMb", info.availMem / mb)
        putDouble("totalMb", info.totalMem / mb)
        putDouble("thresholdMb", info.threshold / mb)
        putBoolean("lowMemory", info.lowMemory)
        // Heap in use is the allocated heap minus its free part.
        putDouble("heapUsedMb", (rt.totalMemory() - rt.freeMemory()) / mb)
        putDouble("heapMaxMb", rt.maxMemory() / mb)
        putDouble("nativeHeapMb", Debug.getNativeHeapAllocatedSize() / mb)
        putInt("memoryClassMb", am.memoryClass)
        putInt("largeMemoryClassMb", am.largeMemoryClass)
        putBoolean("lowRam", am.isLowRamDevice)
      })
    } catch (e: Throwable) { reject(promise, e, "MEMORY_STATUS_FAILED") }
  }

  @ReactMethod
  fun memoryDetail(promise: Promise) {
    worker.execute {
      try {
        // Runs on the worker and reports total PSS in kB.
        val info = Debug.MemoryInfo()
        Debug.getMemoryInfo(info)
        val map = Arguments.createMap()
        map.putDouble("totalPssKb", info.totalPss.toDouble())
        for (key in listOf("summary.java-heap", "summary.native-heap", "summary.graphics",
            "summary.code", "summary.stack", "summary.private-other")) {
          // Stats come back as kB strings; keys this device does not report are skipped.
          val value = info.getMemoryStat(key)?.toDoubleOrNull()
          if (value != null) map.putDouble(key.removePrefix("summary."), value)
        }
        promise.resolve(map)
      } catch (e: Throwable) { reject(promise, e, "MEMORY_DETAIL_FAILED") }
    }
  }

  /** Process exits newer than [sinceMs] (API 30+); resolves an empty list on failure. */
  @ReactMethod
  fun recentExitReasons(sinceMs: Double, promise: Promise) {
    // Below API 30 this resolves an empty array at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      promise.resolve(Arguments.createArray())
      return
    }
    worker.execute {
      try {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val out = Arguments.createArray()
        // Reads at most the 10 most recent exit records.
        for (info in am.getHistoricalProcessExitReasons(ctx.packageName, 0, 10)) {
          // Keeps only exits strictly newer than sinceMs.
          if (info.timestamp <= sinceMs.toLong()) continue
          val map = Arguments.createMap()
          map.putDouble("timestamp", info.timestamp.toDouble())
          map.putInt("reason", info.reason)
          map.putInt("status", info.status)
          map.putInt("importance", info.importance)
          map.putDouble("pssKb", info.pss.toDouble())
          map.putDouble("rssKb", info.rss.toDouble())
          map.putString("description", info.description ?: "")
          map.putString("process", info.processName ?: "")
          var trace = ""
          // Traces are read only for ANR and native-crash exits.
          if (info.reason == ApplicationExitInfo.REASON_ANR ||
              info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            try {
              info.traceInputStream?.use { input ->
                val buf = ByteArray(16000)
                // One read of up to 16 000 bytes, so the trace may be cut short.
                val n = input.read(buf)
                if (n > 0) trace = String(buf, 0, n, Charsets.UTF_8)
              }
            } catch (_: Throwable) {}
          }
          map.putString("trace", trace)
          out.pushMap(map)
        }
        promise.resolve(out)
      } catch (e: Throwable) {
        // Any failure resolves an empty list instead of rejecting.
        promise.resolve(Arguments.createArray())
      }
    }
  }

}
