package com.telsavex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Native PdfRenderer bridge.
 * Rasterizes PDF files page-by-page and exposes image helpers for
 * thumbnails, normalization, metafile conversion and image statistics.
 */
class PdfToImageModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds the module by this string, so renaming it breaks every caller.
     */
    override fun getName(): String = "PdfToImage"

    /**
     * Resolves with an array of bare file names in page order, not full paths, so the caller must
     * join each one with outputDir.
     */
    @ReactMethod
    fun renderPdfToImages(pdfPath: String, outputDir: String, promise: Promise) {
        // A path without the prefix passes through unchanged, and File needs a plain filesystem
        // path.
        val cleanPdfPath = pdfPath.removePrefix("file://")
        val cleanOutputDir = outputDir.removePrefix("file://")

        // Rendering can take seconds per page, so it runs off the bridge thread.
        Thread {
            val pdfFile = File(cleanPdfPath)
            val outDirFile = File(cleanOutputDir)

            var fileDescriptor: ParcelFileDescriptor? = null
            var renderer: PdfRenderer? = null

            try {
                // If the folder still cannot be made, the later FileOutputStream throws and the
                // call rejects with PDF_RENDER_ERROR.
                if (!outDirFile.exists()) {
                    outDirFile.mkdirs()
                }

                // The descriptor and renderer are vars declared outside try so the finally block
                // can close whichever was opened, renderer first.
                fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
                renderer = PdfRenderer(fileDescriptor)
                val resultArray = Arguments.createArray()
                // A single timestamp is shared by all pages of this call, so a later render into
                // the same folder gets new names instead of overwriting.
                val batchId = System.currentTimeMillis()
                val pageCount = renderer.pageCount

                // PdfRenderer allows only one open page at a time, so the inner finally closes
                // each page before the next openPage.
                for (pageIndex in 0 until pageCount) {
                    val page = renderer.openPage(pageIndex)
                    try {
                        // Keep the long edge and the total pixel count within their limits.
                        val longestEdgeScale = TARGET_LONG_EDGE.toFloat() / maxOf(page.width, page.height).toFloat()
                        // Page sizes are in points. For a 612 x 792 page, longestEdgeScale is
                        // 2048/792 ≈ 2.586 and maxPixelScale is sqrt(4,500,000/484,704) ≈ 3.047.
                        // The smaller value, 2.586, gives 1582 x 2048. On very large pages the
                        // pixel cap wins instead.
                        val maxPixelScale = sqrt(MAX_PIXELS.toDouble() / (page.width.toDouble() * page.height.toDouble())).toFloat()
                        val scale = minOf(longestEdgeScale, maxPixelScale)
                        // coerceAtLeast(1) keeps createBitmap from getting a zero side on extreme
                        // aspect ratios.
                        val renderWidth = (page.width * scale).toInt().coerceAtLeast(1)
                        val renderHeight = (page.height * scale).toInt().coerceAtLeast(1)

                        // On OutOfMemoryError this retries once at half width and height, a
                        // quarter of the memory. A second failure reaches the outer handler and
                        // rejects with PDF_RENDER_MEMORY.
                        val bitmap = try {
                            Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
                        } catch (error: OutOfMemoryError) {
                            Bitmap.createBitmap(
                                (renderWidth / 2).coerceAtLeast(1),
                                (renderHeight / 2).coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888,
                            )
                        }
                        // The white fill goes first because JPEG has no alpha, and areas the page
                        // leaves transparent would otherwise not come out white. With a null clip
                        // and transform, render stretches the page over the whole bitmap, so the
                        // halved fallback still holds the full page.
                        bitmap.eraseColor(android.graphics.Color.WHITE)

                        // Draw PDF page onto background
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                        val outputFileName = "pdf_${batchId}_${pageIndex}.jpg"
                        val outputImgFile = File(outDirFile, outputFileName)

                        FileOutputStream(outputImgFile).use { out ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
                        }

                        resultArray.pushString(outputFileName)

                        // Recycling after each write keeps only one page bitmap alive at a time.
                        bitmap.recycle()
                    } finally {
                        page.close()
                    }
                }

                // Resolves only after every page is written. A failure on any page rejects the
                // whole call, and JPEGs already written stay on disk.
                promise.resolve(resultArray)

            } catch (error: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // reach the promise with a readable message.
                promise.reject(
                    "PDF_RENDER_MEMORY",
                    "This PDF needs more memory than this device currently has. Close other apps or import a smaller file.",
                    error,
                )
            } catch (e: Exception) {
                promise.reject("PDF_RENDER_ERROR", e.message, e)
            } finally {
                renderer?.close()
                fileDescriptor?.close()
            }
        }.start()
    }

    @ReactMethod
    fun generateThumbnail(sourcePath: String, destPath: String, promise: Promise) {
        val cleanSource = sourcePath.removePrefix("file://")
        val cleanDest = destPath.removePrefix("file://")

        Thread {
            try {
                val sourceFile = File(cleanSource)
                val destinationFile = File(cleanDest)
                if (!sourceFile.exists()) throw IllegalStateException("Source image does not exist.")
                val destinationDirectory = destinationFile.parentFile
                // parentFile is null for a bare name, so the check is skipped. A folder that
                // cannot be made rejects with THUMBNAIL_ERROR.
                if (destinationDirectory != null && !destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
                    throw IllegalStateException("Could not create thumbnail directory.")
                }

                // With inJustDecodeBounds, decodeFile reads only the header and fills outWidth and
                // outHeight. These are non-positive when the file is not a decodable image.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalStateException("Unreadable or corrupt image.")

                // The sample doubles while both sides would still be at least 320 after halving
                // again. For 4000 x 3000 it goes to 2, then 4, then 8, and stops because 4000/16 =
                // 250, so the decode is near 500 x 375.
                var sampleSize = 1
                while ((bounds.outWidth / (sampleSize * 2)) >= LITE_THUMBNAIL_MAX_DIMENSION &&
                    (bounds.outHeight / (sampleSize * 2)) >= LITE_THUMBNAIL_MAX_DIMENSION) {
                    sampleSize *= 2
                }

                val thumbnail = BitmapFactory.decodeFile(sourceFile.absolutePath, BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                })
                    ?: throw IllegalStateException("Could not decode image for thumbnail generation.")

                // The long edge is then scaled to 320, so 320/500 = 0.64 gives 320 x 240. A bitmap
                // already within 320 is written as is and never enlarged.
                val scale = LITE_THUMBNAIL_MAX_DIMENSION.toFloat() /
                    max(thumbnail.width, thumbnail.height).toFloat()
                val finalThumbnail = if (scale >= 1f) {
                    thumbnail
                } else {
                    val scaledWidth = (thumbnail.width * scale).toInt().coerceAtLeast(1)
                    val scaledHeight = (thumbnail.height * scale).toInt().coerceAtLeast(1)
                    // createScaledBitmap can hand back its source, so the decoded bitmap is
                    // recycled only when a new one was made.
                    Bitmap.createScaledBitmap(thumbnail, scaledWidth, scaledHeight, true).also {
                        if (it !== thumbnail) thumbnail.recycle()
                    }
                }

                FileOutputStream(destinationFile).use {
                    finalThumbnail.compress(Bitmap.CompressFormat.JPEG, 82, it)
                }
                finalThumbnail.recycle()
                promise.resolve(destPath)
            } catch (error: Exception) {
                promise.reject("THUMBNAIL_ERROR", error.message, error)
            }
        }.start()
    }

    /**
     * Writes a quality-90 JPEG whose long edge is at most 2048 and resolves with destPath as
     * passed in.
     */
    @ReactMethod
    fun normalizeImage(sourcePath: String, destPath: String, promise: Promise) {
        val cleanSource = sourcePath.removePrefix("file://")
        val cleanDest = destPath.removePrefix("file://")

        Thread {
            // Both bitmaps are held outside try so finally recycles them on success and failure
            // alike.
            var decoded: Bitmap? = null
            var scaled: Bitmap? = null
            try {
                val sourceFile = File(cleanSource)
                val destFile = File(cleanDest)
                if (!sourceFile.exists()) throw IllegalStateException("Source image does not exist.")
                val destinationDirectory = destFile.parentFile
                if (destinationDirectory != null && !destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
                    throw IllegalStateException("Could not create image folder.")
                }

                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalStateException("Unreadable or corrupt image.")

                var sampleSize = 1
                // Unlike the thumbnail loop, this one looks only at the longer side. For 6000 x
                // 4000, 6000/2 = 3000 gives sample 2, and 6000/4 = 1500 stops the loop. That
                // decodes 3000 x 2000, and scale 2048/3000 ≈ 0.683 writes 2048 x 1365.
                while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= LITE_MAX_PAGE_DIMENSION) {
                    sampleSize *= 2
                }
                val original = BitmapFactory.decodeFile(sourceFile.absolutePath, BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }) ?: throw IllegalStateException("Could not decode image.")
                decoded = original

                // LITE_MAX_PAGE_DIMENSION is a Float, so this is float division. A scale of 1 or
                // more keeps the original, so small images are never enlarged.
                val scale = LITE_MAX_PAGE_DIMENSION / max(original.width, original.height).toFloat()
                val normalized = if (scale < 1f) {
                    Bitmap.createScaledBitmap(
                        original,
                        (original.width * scale).toInt().coerceAtLeast(1),
                        (original.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                } else {
                    original
                }
                scaled = normalized

                FileOutputStream(destFile).use { out ->
                    normalized.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                promise.resolve(destPath)
            } catch (error: Exception) {
                promise.reject("IMAGE_NORMALIZE_ERROR", error.message, error)
            } finally {
                // scaled is the same object as decoded when no scaling happened. The identity
                // check and isRecycled keep that bitmap from being recycled twice.
                if (scaled != null && scaled !== decoded && !scaled.isRecycled) scaled.recycle()
                if (decoded != null && !decoded.isRecycled) decoded.recycle()
            }
        }.start()
    }

    /**
     * Resolves with width, height, the extractor's source string, and its recordCount under the
     * key otherDrawing.
     */
    @ReactMethod
    fun convertMetafileToPng(inputPath: String, outputPath: String, promise: Promise) {
        val cleanInput = inputPath.removePrefix("file://")
        val cleanOutput = outputPath.removePrefix("file://")
        Thread {
            try {
                val input = File(cleanInput)
                // Inputs above 128 MiB are refused.
                if (!input.exists() || input.length() > 134217728L) {
                    promise.reject("METAFILE_UNSUPPORTED", "Picture file is missing or too large.")
                    return@Thread
                }
                // The whole file is read into memory before decoding, so the size check above
                // bounds this read. A null result rejects as unsupported.
                val result = EmfBitmapExtractor.decode(input.readBytes())
                if (result == null) {
                    promise.reject(
                        "METAFILE_UNSUPPORTED",
                        "This picture is a vector drawing format that cannot be converted on the device.",
                    )
                    return@Thread
                }
                val output = File(cleanOutput)
                // The mkdirs result is ignored. If the folder is still missing, outputStream
                // throws and the catch below rejects.
                output.parentFile?.mkdirs()
                output.outputStream().use { stream ->
                    result.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                // The metadata is built before the bitmap is recycled below.
                val metadata = Arguments.createMap().apply {
                    putInt("width", result.bitmap.width)
                    putInt("height", result.bitmap.height)
                    putString("source", result.source)
                    putInt("otherDrawing", result.recordCount)
                }
                result.bitmap.recycle()
                promise.resolve(metadata)
            } catch (error: OutOfMemoryError) {
                promise.reject(
                    "METAFILE_MEMORY",
                    "This picture needs more memory than this device currently has.",
                    error,
                )
            } catch (error: Exception) {
                promise.reject("METAFILE_UNSUPPORTED", error.message, error)
            }
        }.start()
    }

    /**
     * Resolves with the source's full width and height from the bounds pass, plus uniformFraction
     * computed on the subsampled pixels.
     */
    @ReactMethod
    fun imageStats(path: String, promise: Promise) {
        val cleanPath = path.removePrefix("file://")
        Thread {
            try {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(cleanPath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    promise.reject("IMAGE_UNREADABLE", "Image could not be read.")
                    return@Thread
                }
                var sample = 1
                // Only the width drives sampling here. A 1000-pixel-wide image reaches sample 4,
                // about 250 wide, and stops because 1000/8 = 125 is below 160.
                while (bounds.outWidth / (sample * 2) >= 160) sample *= 2
                val bitmap = BitmapFactory.decodeFile(cleanPath, BitmapFactory.Options().apply {
                    inSampleSize = sample
                })
                if (bitmap == null) {
                    promise.reject("IMAGE_UNREADABLE", "Image could not be read.")
                    return@Thread
                }
                val count = bitmap.width * bitmap.height
                val pixels = IntArray(count)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                // The pixels are copied out first so the bitmap can be recycled before the two
                // passes over them.
                bitmap.recycle()
                val histogram = HashMap<Int, Int>()
                for (pixel in pixels) {
                    // The mask keeps the top four bits of red, green and blue and drops alpha. So
                    // 0xFF3A7BC2 lands in bucket 0x3070C0, together with colours up to 15 higher
                    // per channel.
                    val bucket = pixel and 0xf0f0f0
                    histogram[bucket] = (histogram[bucket] ?: 0) + 1
                }
                // On a tie, maxByOrNull takes the first bucket in HashMap iteration order. The
                // bucket's channels are the low ends of their 16-wide bands, and the 24 tolerance
                // below is measured from them.
                val dominant = histogram.maxByOrNull { it.value }?.key ?: 0
                val red = (dominant shr 16) and 0xff
                val green = (dominant shr 8) and 0xff
                val blue = dominant and 0xff
                var uniform = 0
                for (pixel in pixels) {
                    if (
                        abs(((pixel shr 16) and 0xff) - red) <= 24 &&
                        abs(((pixel shr 8) and 0xff) - green) <= 24 &&
                        abs((pixel and 0xff) - blue) <= 24
                    ) {
                        uniform += 1
                    }
                }
                val result = Arguments.createMap().apply {
                    putInt("width", bounds.outWidth)
                    putInt("height", bounds.outHeight)
                    // The count == 0 branch returns 1.0 instead of dividing by zero.
                    putDouble("uniformFraction", if (count == 0) 1.0 else uniform.toDouble() / count)
                }
                promise.resolve(result)
            } catch (error: Throwable) {
                // Catching Throwable also turns an OutOfMemoryError from the pixel array into a
                // rejection.
                promise.reject("IMAGE_UNREADABLE", error.message, error)
            }
        }.start()
    }

    /**
     * LITE_MAX_PAGE_DIMENSION serves normalizeImage, TARGET_LONG_EDGE and MAX_PIXELS serve
     * renderPdfToImages, and LITE_THUMBNAIL_MAX_DIMENSION serves generateThumbnail. 4,500,000
     * ARGB_8888 pixels is about 18 MB per page bitmap.
     */
    companion object {
        /**
         * Size caps for rasterized PDF pages, normalized images and thumbnails.
         */
        private const val LITE_MAX_PAGE_DIMENSION = 2048f
        private const val TARGET_LONG_EDGE = 2048
        private const val MAX_PIXELS = 4_500_000L
        private const val LITE_THUMBNAIL_MAX_DIMENSION = 320
    }
}
