package com.telsavex

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import app.nativebridge.CodedException
import app.nativebridge.FileTypeDetector
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * PageTools' image engine: decodes, analyses and writes page images. Photographic content is
 * written as JPEG; text, drawings and plain colours are written as lossless PNG.
 */
object ImageOptimizer {
  /** Long edge of page images, as PdfToImageModule's pages (2048 px keeps any page under 4.5 MP). */
  private const val PAGE_EDGE = 2048
  private const val THUMB_EDGE = 320
  private const val THUMB_QUALITY = 82
  private const val PHOTO_QUALITY = 90

  enum class OptimizeMode {
    /** Keep a raster source's bytes; anything else is written losslessly. */
    ORIGINAL,
    HIGH;

    companion object {
      /** Unknown or missing names give HIGH. */
      fun fromName(name: String?): OptimizeMode =
          values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: HIGH
    }
  }

  data class OptimizeResult(
      val fileName: String,
      val width: Int,
      val height: Int,
      val bytes: Long,
      val sourceBytes: Long,
      val format: String,
      val quality: Int,
      val contentClass: String,
      val keptOriginal: Boolean,
      val psnr: Double,
  )

  data class DeviceProfile(
      val totalMemMb: Double,
      val memoryClassMb: Int,
      val lowRam: Boolean,
      val ramClass: Int,
      val displayLong: Int,
      val displayShort: Int,
      val sdk: Int,
  )

  data class SizePlan(val maxEdge: Int)

  /** isPlain: nearly one colour. photographic: many colours, none dominant. */
  data class ImageStats(val isPlain: Boolean, val photographic: Boolean)

  data class SourceInfo(val path: String, val bytes: Long, val mime: String, val isFirstEncode: Boolean)

  fun fileKind(file: File): String {
    val header = ByteArray(16)
    val read = file.inputStream().use { it.read(header) }
    return FileTypeDetector.instance.detectType(header, max(read, 0))
  }

  fun deviceProfile(context: Context): DeviceProfile {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val info = ActivityManager.MemoryInfo()
    am.getMemoryInfo(info)
    val totalMb = info.totalMem / (1024.0 * 1024.0)
    val metrics = context.resources.displayMetrics
    // 0: low-RAM device or under 3 GB, 1: under 6 GB, 2: more.
    val ramClass = when {
      am.isLowRamDevice || totalMb < 3 * 1024 -> 0
      totalMb < 6 * 1024 -> 1
      else -> 2
    }
    return DeviceProfile(
        totalMemMb = totalMb, memoryClassMb = am.memoryClass, lowRam = am.isLowRamDevice,
        ramClass = ramClass, displayLong = max(metrics.widthPixels, metrics.heightPixels),
        displayShort = minOf(metrics.widthPixels, metrics.heightPixels), sdk = Build.VERSION.SDK_INT)
  }

  /** Page edge; low-RAM devices get 0.75 of it, the step PageTools' OOM retries take. */
  fun presetEdge(mode: OptimizeMode, profile: DeviceProfile): Int =
      if (profile.lowRam) (PAGE_EDGE * 0.75).roundToInt() else PAGE_EDGE

  /**
   * The decode for analysis and the final edge are the same size: decodeSampled keeps the long
   * edge at or above it, so the final downscale is exact.
   */
  fun planSize(mode: OptimizeMode, profile: DeviceProfile, analyzeOnly: Boolean): SizePlan =
      SizePlan(presetEdge(mode, profile))

  /** Power-of-two sampling that keeps the long edge at or above [cap]; the flag says it sampled. */
  fun decodeSampled(src: String, cap: Int): Pair<Bitmap, Boolean> {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(src, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw CodedException("DECODE_FAILED", "Image could not be decoded")
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= cap) sample *= 2
    val bitmap = BitmapFactory.decodeFile(src, BitmapFactory.Options().apply {
      inSampleSize = sample
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }) ?: throw CodedException("DECODE_FAILED", "Image could not be decoded")
    return bitmap to (sample > 1)
  }

  fun makeThumbnail(src: String, thumb: String) {
    val (bitmap, _) = decodeSampled(src, THUMB_EDGE)
    try {
      writeThumbnail(bitmap, thumb)
    } finally {
      bitmap.recycle()
    }
  }

  /** A JPEG at most 320 px on its long edge, never upscaled. */
  fun writeThumbnail(bitmap: Bitmap, thumb: String) {
    val scale = THUMB_EDGE.toFloat() / max(bitmap.width, bitmap.height)
    val small = if (scale >= 1f) bitmap else Bitmap.createScaledBitmap(bitmap,
        max(1, (bitmap.width * scale).roundToInt()), max(1, (bitmap.height * scale).roundToInt()), true)
    try {
      File(thumb).parentFile?.mkdirs()
      FileOutputStream(thumb).use { small.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, it) }
    } finally {
      if (small !== bitmap) small.recycle()
    }
  }

  /** Samples about 160 px across, in PdfToImageModule's 4-bit colour buckets. */
  fun analyzeBitmap(bitmap: Bitmap): ImageStats {
    val step = max(1, bitmap.width / 160)
    val histogram = HashMap<Int, Int>()
    val samples = ArrayList<Int>()
    for (y in 0 until bitmap.height step step) {
      for (x in 0 until bitmap.width step step) {
        val pixel = bitmap.getPixel(x, y)
        samples.add(pixel)
        histogram.merge(pixel and 0xf0f0f0, 1) { a, b -> a + b }
      }
    }
    val dominant = histogram.maxByOrNull { it.value }?.key ?: 0
    val uniform = samples.count { pixel ->
      (16 downTo 0 step 8).all { shift -> abs(((pixel shr shift) and 0xff) - ((dominant shr shift) and 0xff)) <= 24 }
    }.toDouble() / max(1, samples.size)
    return ImageStats(isPlain = uniform >= 0.97, photographic = histogram.size > 64 && uniform < 0.5)
  }

  /** JPEG and lossy WebP are lossy; PNG and lossless WebP are not. */
  fun isAlreadyLossy(path: String): Boolean {
    val header = ByteArray(64)
    val read = File(path).inputStream().use { it.read(header) }
    return when (FileTypeDetector.instance.detectType(header, max(read, 0))) {
      "jpeg" -> true
      "webp" -> webpImageChunk(path) == "VP8 "
      else -> false
    }
  }

  /** The id of a WebP's image chunk ("VP8 " lossy, "VP8L" lossless), found by walking its RIFF chunks. */
  private fun webpImageChunk(path: String): String? {
    RandomAccessFile(path, "r").use { file ->
      val head = ByteArray(8)
      var at = 12L
      while (at + 8 <= file.length()) {
        file.seek(at)
        file.readFully(head)
        val id = String(head, 0, 4, Charsets.US_ASCII)
        if (id == "VP8 " || id == "VP8L") return id
        val size = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
        at += 8 + size + (size and 1)
      }
    }
    return null
  }

  /**
   * Writes destBase.<ext>: JPEG for photographic content in HIGH mode, else PNG. An already-lossy
   * source that was not scaled keeps its own bytes, since re-encoding it would only lose quality.
   */
  fun writeOutput(
      bitmap: Bitmap, destBase: String, mode: OptimizeMode, profile: DeviceProfile, stats: ImageStats,
      sourceInfo: SourceInfo?, scaled: Boolean,
  ): OptimizeResult {
    File(destBase).parentFile?.mkdirs()
    if (sourceInfo != null && !sourceInfo.isFirstEncode && !scaled && isAlreadyLossy(sourceInfo.path)) {
      val out = File("$destBase.${sourceInfo.mime}")
      File(sourceInfo.path).copyTo(out, overwrite = true)
      return OptimizeResult(out.name, bitmap.width, bitmap.height, out.length(), sourceInfo.bytes,
          fileKind(out), 100, "original", true, 99.0)
    }
    val photo = mode == OptimizeMode.HIGH && stats.photographic && !stats.isPlain
    val quality = if (photo) PHOTO_QUALITY else 100
    val out = File("$destBase.${if (photo) "jpg" else "png"}")
    FileOutputStream(out).use {
      if (!bitmap.compress(if (photo) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, quality, it)) {
        throw CodedException("WRITE_FAILED", "Image could not be encoded")
      }
    }
    val contentClass = if (stats.isPlain) "plain" else if (stats.photographic) "photo" else "graphic"
    return OptimizeResult(out.name, bitmap.width, bitmap.height, out.length(), sourceInfo?.bytes ?: 0L,
        if (photo) "jpeg" else "png", quality, contentClass, false, psnr(bitmap, out))
  }

  /** ImageOptimizerModule's estimate: RGB of every second pixel of every second row, capped at 99 dB. */
  private fun psnr(bitmap: Bitmap, written: File): Double {
    val decoded = BitmapFactory.decodeFile(written.absolutePath)
        ?: throw CodedException("WRITE_FAILED", "Written image could not be read back")
    try {
      var squaredError = 0.0
      var samples = 0L
      for (y in 0 until minOf(bitmap.height, decoded.height) step 2) {
        for (x in 0 until minOf(bitmap.width, decoded.width) step 2) {
          val a = bitmap.getPixel(x, y)
          val b = decoded.getPixel(x, y)
          for (shift in intArrayOf(16, 8, 0)) {
            val d = ((a shr shift) and 0xff) - ((b shr shift) and 0xff)
            squaredError += d * d
          }
          samples += 3
        }
      }
      val mse = if (samples == 0L) 0.0 else squaredError / samples
      return if (mse == 0.0) 99.0 else 10.0 * log10(255.0 * 255.0 / mse)
    } finally {
      decoded.recycle()
    }
  }
}
