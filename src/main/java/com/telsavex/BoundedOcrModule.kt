/*
 * Reads a local page image for two JavaScript callers. recognize decodes the image at a
 * power-of-two sample size that keeps the long edge at or under MAX_EDGE, then hands the bitmap to
 * an ML Kit text recognizer. createResizedCopy decodes the image, scales it to an exact long edge
 * and writes a JPEG beside the source. Each call runs on a new thread and reads only the image
 * bounds before choosing a sample size. One recognizer is created lazily and shared by all calls;
 * release and invalidate close it, and the next recognize builds a new one.
 */
package com.telsavex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

/**
 * On-device text recognition (Google ML Kit). The page is downsampled below
 * the decode ceiling first and recognized locally, so the image never has to
 * leave the device or cross the bridge.
 */
class BoundedOcrModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Null until the first recognize call and again after release; guarded by the module's monitor.
   */
  private var recognizer: TextRecognizer? = null

  /**
   * Synchronized on the module instance, the same lock release takes, so creating and closing the
   * recognizer cannot interleave.
   */
  @Synchronized
  private fun client(): TextRecognizer {
    return recognizer
      ?: TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also {
        recognizer = it
      }
  }

  override fun getName(): String = "LiteBoundedOcr"

  /**
   * A null box yields null, so callers leave the frame key out instead of sending an empty map.
   */
  private fun frame(rect: Rect?): WritableMap? {
    if (rect == null) {
      return null
    }
    return Arguments.createMap().apply {
      putInt("left", rect.left)
      putInt("top", rect.top)
      putInt("width", rect.width())
      putInt("height", rect.height())
    }
  }

  /**
   * Result shape is {text, blocks: [{text, frame?, lines: [{text, frame?}]}]}, in the order ML Kit
   * reports them.
   */
  private fun toMap(text: Text): WritableMap {
    val result = Arguments.createMap()
    result.putString("text", text.text)
    val blocks = Arguments.createArray()
    for (block in text.textBlocks) {
      val lines = Arguments.createArray()
      for (line in block.lines) {
        val lineMap = Arguments.createMap()
        lineMap.putString("text", line.text)
        frame(line.boundingBox)?.let { lineMap.putMap("frame", it) }
        lines.pushMap(lineMap)
      }
      val blockMap = Arguments.createMap()
      blockMap.putString("text", block.text)
      frame(block.boundingBox)?.let { blockMap.putMap("frame", it) }
      blockMap.putArray("lines", lines)
      blocks.pushMap(blockMap)
    }
    result.putArray("blocks", blocks)
    return result
  }

  /**
   * Decode [url] (a file path or file:// URI) below [MAX_EDGE] and run
   * on-device recognition. Resolves the recognized text with block/line
   * geometry in the decoded bitmap's pixel coordinates.
   */
  @ReactMethod
  fun recognize(url: String, promise: Promise) {
    // The decode runs off the bridge thread; early exits settle the promise here, and recognition
    // settles it from ML Kit's listeners.
    Thread {
      var bitmap: Bitmap? = null
      try {
        val path = if (url.startsWith("file://")) {
          Uri.parse(url).path ?: url.removePrefix("file://")
        } else {
          url
        }
        if (!File(path).isFile) {
          promise.reject("ocr_missing", "Image file not found")
          return@Thread
        }
        // Header-only decode fills outWidth and outHeight without allocating pixels, and leaves
        // them non-positive when the file cannot be read.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          promise.reject("ocr_unreadable", "Image could not be decoded")
          return@Thread
        }
        var sampleSize = 1
        // The sample doubles while another halving would still reach MAX_EDGE. For 5000x3000,
        // 5000/2=2500 gives 2 and 5000/4=1250 stops; 2500 is still above 2048, so the next check
        // makes it 4 and the decode lands near 1250. A 4096 edge stops at 2 with exactly 2048.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_EDGE) {
          sampleSize *= 2
        }
        // One more halving when the chosen sample still leaves the long edge above the ceiling.
        if (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_EDGE) {
          sampleSize *= 2
        }
        val decode = BitmapFactory.Options().apply {
          inSampleSize = sampleSize
          inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        bitmap = BitmapFactory.decodeFile(path, decode)
        if (bitmap == null) {
          promise.reject("ocr_unreadable", "Image could not be decoded")
          return@Thread
        }
        // The bitmap must outlive the asynchronous process call, so the listeners recycle it
        // rather than a finally here.
        val target = bitmap
        // Rotation 0 recognizes the bitmap as stored, so frames are in the downsampled pixel
        // space, not the file's.
        client().process(InputImage.fromBitmap(target, 0))
          .addOnSuccessListener { text ->
            try {
              promise.resolve(toMap(text))
            } finally {
              target.recycle()
            }
          }
          .addOnFailureListener { e ->
            target.recycle()
            promise.reject("ocr_failed", e.message ?: "Text recognition failed")
          }
      } catch (e: OutOfMemoryError) {
        // Reached only when decoding or the process call throws; once the listeners are attached,
        // they recycle the bitmap.
        bitmap?.recycle()
        promise.reject("ocr_oom", "Not enough memory to read this page")
      } catch (e: Exception) {
        bitmap?.recycle()
        promise.reject("ocr_failed", e.message ?: "Text recognition failed")
      }
    }.start()
  }

  /**
   * Decode [url], downscale so the long edge is at most [maxEdge] px (clamped
   * to 240..4096, never upscaled), re-encode as JPEG at [quality] (clamped to
   * 40..100), and resolve the URI of a sibling "<name>_up.jpg" file.
   * Large inputs decode at a power-of-two sample size so a full-resolution
   * frame is never held.
   */
  @ReactMethod
  fun createResizedCopy(url: String, maxEdge: Int, quality: Int, promise: Promise) {
    Thread {
      var decoded: Bitmap? = null
      var scaled: Bitmap? = null
      try {
        val path = if (url.startsWith("file://")) {
          Uri.parse(url).path ?: url.removePrefix("file://")
        } else {
          url
        }
        val source = File(path)
        if (!source.isFile) {
          promise.reject("resize_missing", "Image file not found")
          return@Thread
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          promise.reject("resize_unreadable", "Image could not be decoded")
          return@Thread
        }
        // For example, 100 becomes 240 and 10000 becomes 4096.
        val targetEdge = maxEdge.coerceIn(240, 4096)
        var sampleSize = 1
        // There is no extra halving here, so the decode keeps its long edge at or above targetEdge
        // and exact scaling finishes the job. For 6000x4000 at 1600, 6000/2=3000 gives 2 and
        // 6000/4=1500 stops, so the decode is about 3000x2000.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= targetEdge) {
          sampleSize *= 2
        }
        val decode = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        decoded = BitmapFactory.decodeFile(path, decode)
        val base = decoded ?: run {
          promise.reject("resize_unreadable", "Image could not be decoded")
          return@Thread
        }
        var output = base
        val longest = maxOf(base.width, base.height)
        // A decode that is already small enough is written as is. In the example, the ratio
        // 1600/3000 gives 1600x1066.
        if (longest > targetEdge) {
          val ratio = targetEdge.toFloat() / longest.toFloat()
          // A very thin image could otherwise round a side to zero, and createScaledBitmap throws
          // on that.
          val w = (base.width * ratio).toInt().coerceAtLeast(1)
          val h = (base.height * ratio).toInt().coerceAtLeast(1)
          scaled = Bitmap.createScaledBitmap(base, w, h, true)
          output = scaled
        }
        // An existing file of this name is overwritten.
        val out = File(source.parentFile, "${source.nameWithoutExtension}_up.jpg")
        out.outputStream().use { stream ->
          output.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 100), stream)
        }
        promise.resolve("file://${out.absolutePath}")
      } catch (e: OutOfMemoryError) {
        promise.reject("resize_oom", "Not enough memory to process this image")
      } catch (e: Exception) {
        promise.reject("resize_failed", e.message ?: "Could not process this image")
      } finally {
        // This runs on every path, including the early returns, after compress is done with the
        // pixels.
        scaled?.recycle()
        decoded?.recycle()
      }
    }.start()
  }

  override fun invalidate() {
    release()
    super.invalidate()
  }

  /** Close the recognizer. */
  @ReactMethod
  fun release() {
    // Clearing the field makes the next recognize call build a fresh recognizer.
    synchronized(this) {
      recognizer?.close()
      recognizer = null
    }
  }

  companion object {
    // Longest edge the recognition decode may land on.
    private const val MAX_EDGE = 2048
  }
}
