/*
 * Converts image files on disk to WebP for React Native, replacing the source only when the new
 * file is smaller by a set margin. Each method runs on a new thread and reads only the image
 * bounds first, to reject missing, undecodable or oversized images. It then decodes to ARGB_8888,
 * encodes to a temporary file beside the source, and renames that file to the source name with a
 * .webp extension. optimizeLargeImage encodes losslessly. optimizeVisualAid encodes lossy at a
 * caller-given quality, then re-decodes the output and checks its size and a sampled PSNR before
 * keeping it.
 */
package com.telsavex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileOutputStream
import kotlin.math.log10

class ImageOptimizerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "LiteImageOptimizer"

    @ReactMethod
    fun optimizeLargeImage(uri: String, promise: Promise) {
        // Decoding and encoding run on a fresh thread so the bridge thread is not blocked, and the
        // promise is resolved from that thread.
        Thread {
            val sourceFile = fileFromUri(uri)
            val original = sourceFile.length()
            var sourceBitmap: Bitmap? = null
            var optimizedFile: File? = null
            try {
                // Files of THRESHOLD_BYTES or less, non-files and devices below Android 11 are
                // reported unchanged, because WEBP_LOSSLESS exists only from API level 30.
                if (!sourceFile.isFile || original <= THRESHOLD_BYTES || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    promise.resolve(response(uri, original, original, false))
                    return@Thread
                }
                // With inJustDecodeBounds set, only the header is read and no pixels are
                // allocated, so oversized images are rejected before the full decode.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
                val width = bounds.outWidth
                val height = bounds.outHeight
                // The product is taken in Long so it cannot overflow Int. For example, 4000x2000
                // is exactly 8,000,000 and passes, while 4000x2001 is rejected. A failed header
                // read leaves the sizes at -1.
                if (width <= 0 || height <= 0 || width.toLong() * height > MAX_SAFE_PIXELS) {
                    promise.resolve(response(uri, original, original, false))
                    return@Thread
                }
                sourceBitmap = BitmapFactory.decodeFile(
                    sourceFile.absolutePath,
                    BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                )
                if (sourceBitmap == null) {
                    promise.resolve(response(uri, original, original, false))
                    return@Thread
                }
                // The temporary name differs from the final name, so a failed or rejected encode
                // never overwrites an existing .webp.
                optimizedFile = File(sourceFile.parentFile, "${sourceFile.nameWithoutExtension}.optimized.webp")
                // A false return from compress becomes an exception, so the catch below deletes
                // the partial file.
                FileOutputStream(optimizedFile).use { stream ->
                    if (!sourceBitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, stream)) {
                        throw IllegalStateException("Could not create optimized image.")
                    }
                }
                val optimizedSize = optimizedFile.length()
                // The result is kept only if it saves at least MINIMUM_SAVING_PERCENT. With a
                // 10,000,000-byte source, the limit is 10,000,000 * 85 / 100 = 8,500,000 bytes,
                // using Long integer division.
                if (optimizedSize <= original * (100 - MINIMUM_SAVING_PERCENT) / 100) {
                    val finalFile = File(sourceFile.parentFile, "${sourceFile.nameWithoutExtension}.webp")
                    // Clears any earlier result at the target name before renaming; a .webp source
                    // is that name and is only replaced by the rename itself.
                    if (finalFile != sourceFile && finalFile.exists()) finalFile.delete()
                    if (optimizedFile.renameTo(finalFile)) {
                        // The source is deleted only after the rename succeeds, so a failed rename
                        // leaves the original in place; a .webp source is now the result itself.
                        if (finalFile != sourceFile) sourceFile.delete()
                        promise.resolve(response("file://${finalFile.absolutePath}", original, finalFile.length(), true))
                        return@Thread
                    }
                }
                // This is reached when the saving is too small or the rename fails; the temporary
                // file is removed and the source is reported unchanged.
                optimizedFile.delete()
                promise.resolve(response(uri, original, original, false))
            } catch (_: OutOfMemoryError) {
                optimizedFile?.delete()
                promise.resolve(response(uri, original, original, false))
            } catch (_: Exception) {
                optimizedFile?.delete()
                promise.resolve(response(uri, original, original, false))
            } finally {
                // This runs on every exit from the try, including the early returns, and frees the
                // decoded pixels.
                sourceBitmap?.recycle()
            }
        }.start()
    }

    /**
     * Works like optimizeLargeImage but is lossy and takes caller thresholds; every result carries
     * a reason string naming the step that decided it.
     */
    @ReactMethod
    fun optimizeVisualAid(
        uri: String,
        quality: Int,
        minBytes: Double,
        minSavingPercent: Int,
        minPsnr: Double,
        promise: Promise,
    ) {
        Thread {
            val sourceFile = fileFromUri(uri)
            val original = sourceFile.length()
            var sourceBitmap: Bitmap? = null
            var reencoded: Bitmap? = null
            var outputFile: File? = null
            try {
                // minBytes is truncated to a whole byte count, so 1500000.9 becomes 1500000, and a
                // file of exactly minBytes passes.
                if (!sourceFile.isFile || original < minBytes.toLong()) {
                    resolveWithReason(promise, uri, original, "small")
                    return@Thread
                }
                // A .webp source would share the final name, so it is skipped here; the check
                // ignores case.
                if (sourceFile.extension.equals("webp", ignoreCase = true)) {
                    resolveWithReason(promise, uri, original, "already_webp")
                    return@Thread
                }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
                val width = bounds.outWidth
                val height = bounds.outHeight
                if (width <= 0 || height <= 0 || width.toLong() * height > MAX_SAFE_PIXELS) {
                    resolveWithReason(promise, uri, original, "dimensions")
                    return@Thread
                }
                sourceBitmap = BitmapFactory.decodeFile(
                    sourceFile.absolutePath,
                    BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                )
                if (sourceBitmap == null) {
                    resolveWithReason(promise, uri, original, "decode")
                    return@Thread
                }
                // The raw quality goes into the temporary name while the encoder gets it clamped
                // to 50..99, so a quality of 120 writes a .q120.webp file encoded at 99.
                outputFile = File(sourceFile.parentFile, "${sourceFile.nameWithoutExtension}.q$quality.webp")
                // WEBP_LOSSY exists from API level 30; before that, the deprecated WEBP constant
                // is used for lossy output.
                val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap.CompressFormat.WEBP_LOSSY
                } else {
                    @Suppress("DEPRECATION")
                    Bitmap.CompressFormat.WEBP
                }
                FileOutputStream(outputFile).use { stream ->
                    if (!sourceBitmap.compress(format, quality.coerceIn(50, 99), stream)) {
                        throw IllegalStateException("encode")
                    }
                }
                val optimizedSize = outputFile.length()
                // Rejects an empty output or one above the allowed size. With minSavingPercent 20
                // and a 1,000,000-byte source, the output must be at most 800,000 bytes.
                if (optimizedSize <= 0 || optimizedSize > original * (100 - minSavingPercent) / 100) {
                    outputFile.delete()
                    resolveWithReason(promise, uri, original, "not_smaller")
                    return@Thread
                }
                // Reading the written file back confirms it decodes and supplies the pixels for
                // the quality estimate.
                reencoded = BitmapFactory.decodeFile(
                    outputFile.absolutePath,
                    BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                )
                if (reencoded == null) {
                    outputFile.delete()
                    resolveWithReason(promise, uri, original, "verify_decode")
                    return@Thread
                }
                if (reencoded.width != width || reencoded.height != height) {
                    outputFile.delete()
                    resolveWithReason(promise, uri, original, "verify_size")
                    return@Thread
                }
                // Estimate PSNR over the RGB channels from every second pixel of every second row.
                var squaredError = 0.0
                var samples = 0L
                // Two one-row buffers are reused for every sampled row instead of copying whole
                // frames into memory.
                val rowA = IntArray(width)
                val rowB = IntArray(width)
                var y = 0
                while (y < height) {
                    sourceBitmap.getPixels(rowA, 0, width, 0, y, width, 1)
                    reencoded.getPixels(rowB, 0, width, 0, y, width, 1)
                    var x = 0
                    while (x < width) {
                        val a = rowA[x]
                        val b = rowB[x]
                        // Each channel is shifted and masked out of the packed ARGB int; alpha is
                        // not compared.
                        val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
                        val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
                        val db = (a and 0xFF) - (b and 0xFF)
                        squaredError += (dr * dr + dg * dg + db * db).toDouble()
                        samples += 3
                        x += 2
                    }
                    y += 2
                }
                val mse = if (samples == 0L) 0.0 else squaredError / samples
                // PSNR = 10 * log10(255^2 / MSE), so an MSE of 65.025 gives 10 * log10(1000) = 30
                // dB. Zero error would divide to infinity, so it is reported as 99.
                val psnr = if (mse == 0.0) 99.0 else 10.0 * log10((255.0 * 255.0) / mse)
                if (psnr < minPsnr) {
                    outputFile.delete()
                    resolveWithReason(promise, uri, original, "quality")
                    return@Thread
                }
                val finalFile = File(sourceFile.parentFile, "${sourceFile.nameWithoutExtension}.webp")
                // Since .webp sources were turned away earlier, the final name is never the source
                // itself, so any existing file there is removed before the rename.
                if (finalFile.exists()) finalFile.delete()
                if (!outputFile.renameTo(finalFile)) {
                    outputFile.delete()
                    resolveWithReason(promise, uri, original, "rename")
                    return@Thread
                }
                // The source is removed only once the new file holds its place under the final
                // name.
                sourceFile.delete()
                val out = response("file://${finalFile.absolutePath}", original, finalFile.length(), true)
                out.putDouble("psnr", psnr)
                out.putInt("width", width)
                out.putInt("height", height)
                out.putString("reason", "optimized")
                promise.resolve(out)
            } catch (_: OutOfMemoryError) {
                outputFile?.delete()
                resolveWithReason(promise, uri, original, "memory")
            } catch (_: Exception) {
                outputFile?.delete()
                resolveWithReason(promise, uri, original, "error")
            } finally {
                sourceBitmap?.recycle()
                reencoded?.recycle()
            }
        }.start()
    }

    private fun fileFromUri(uri: String): File {
        val path = when {
            uri.contains("file://") -> uri.removePrefix("file://")
            uri.contains("file:") -> uri.removePrefix("file:")
            else -> uri
        }
        return File(path)
    }

    /**
     * Byte counts are sent as doubles because WritableMap has no Long setter.
     */
    private fun response(uri: String, origin: Long, final: Long, optimized: Boolean): WritableMap = Arguments.createMap().apply {
        putString("uri", uri)
        putDouble("originalBytes", origin.toDouble())
        putDouble("finalBytes", final.toDouble())
        putBoolean("optimized", optimized)
    }

    /**
     * Reports an unchanged file: originalBytes and finalBytes carry the same size, and optimized
     * is false.
     */
    private fun resolveWithReason(promise: Promise, uri: String, bytes: Long, reason: String) {
        val out = response(uri, bytes, bytes, false)
        out.putString("reason", reason)
        promise.resolve(out)
    }

    companion object {
        private const val THRESHOLD_BYTES = 4L * 1024L * 1024L
        /**
         * This limit on width * height is checked before any full decode in both methods.
         */
        private const val MAX_SAFE_PIXELS = 8_000_000L
        private const val MINIMUM_SAVING_PERCENT = 15L
    }
}
