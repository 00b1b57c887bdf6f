/*
 * Robolectric tests for the LiteImageOptimizer bridge module. Each call goes through the test
 * JavaScript host, and its promise value is read as a map. Inputs are built here from a seeded
 * gradient and an uncompressed BMP writer, so file sizes and outcomes repeat on every run.
 */
package com.telsavex

import android.graphics.Bitmap
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import com.telsavex.host.TestFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ImageOptimizerModuleTest {
  private val js = Js()
  private val dir = TestFiles.dir()

  @Suppress("UNCHECKED_CAST")
  private fun call(method: String, vararg args: Any?) = (js.call("LiteImageOptimizer", method, *args) as JsPromise).value as Map<String, Any?>

  /** A gradient, with a little grain that PNG keeps and lossy WebP smooths away. */
  private fun gradient(w: Int, h: Int, grain: Int = 0) = java.util.Random(3).let { random ->
    Bitmap.createBitmap(IntArray(w * h) { i ->
      val x = i % w * 200 / w + random.nextInt(grain + 1)
      val y = i / w * 200 / h + random.nextInt(grain + 1)
      // Red follows the column and green the row, each scaled to 0–199 plus up to grain of noise,
      // with blue fixed at 128. For example, column 800 of 1600 gives red 100 when there is no
      // grain.
      0xff000000.toInt() or (x shl 16) or (y shl 8) or 128
    }, w, h, Bitmap.Config.ARGB_8888)
  }

  /** An uncompressed 24-bit BMP: large on disk for its pixels. */
  private fun bmp(file: File, bitmap: Bitmap): File {
    // Each BMP row is padded to a multiple of four bytes. 1600 px × 3 = 4800 needs no padding, so
    // a 1600 × 1000 image takes 54 + 4,800,000 bytes.
    val row = (bitmap.width * 3 + 3) / 4 * 4
    val bb = ByteBuffer.allocate(54 + row * bitmap.height).order(ByteOrder.LITTLE_ENDIAN)
    // The 54-byte header holds the signature, total size, pixel offset, a 40-byte info header, the
    // dimensions, one plane and 24 bits per pixel; unwritten fields stay zero, meaning no
    // compression.
    bb.put('B'.code.toByte()).put('M'.code.toByte()).putInt(bb.capacity()).putInt(0).putInt(54)
        .putInt(40).putInt(bitmap.width).putInt(bitmap.height).putShort(1).putShort(24)
    for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
      // BMP rows are stored bottom-up, and each pixel is stored as blue, green, red, with the low
      // byte of the ARGB int first.
      val p = bitmap.getPixel(x, bitmap.height - 1 - y)
      bb.position(54 + y * row + x * 3)
      bb.put(p.toByte()).put((p shr 8).toByte()).put((p shr 16).toByte())
    }
    file.writeBytes(bb.array())
    return file
  }

  @Test
  fun largeImagesBecomeLosslessWebp() {
    val big = bmp(File(dir, "big.bmp"), gradient(1600, 1000))
    val size = big.length().toDouble()
    val out = call("optimizeLargeImage", "file://$big")
    assertEquals(true, out["optimized"])
    assertEquals("file://$dir/big.webp", out["uri"])
    // The lossless WebP must save at least 15% over the BMP, and the source is deleted once it is
    // replaced.
    assertTrue((out["finalBytes"] as Double) <= size * 0.85)
    assertFalse(big.exists())
    // A source already named .webp is replaced by its result, not deleted with it.
    val named = bmp(File(dir, "named.webp"), gradient(1600, 1000))
    val replaced = call("optimizeLargeImage", "file://$named")
    assertEquals(listOf(true, "file://$named", named.length().toDouble()), listOf(replaced["optimized"], replaced["uri"], replaced["finalBytes"]))
    assertTrue(named.length() in 1 until size.toLong())

    val small = TestFiles.image(File(dir, "small.png"), 10, 10)
    assertEquals(mapOf("uri" to small.path, "originalBytes" to small.length().toDouble(), "finalBytes" to small.length().toDouble(), "optimized" to false),
        call("optimizeLargeImage", small.path))
  }

  @Test
  fun visualAidsKeepOnlyGoodSavings() {
    fun png(name: String) = File(dir, name).apply { outputStream().use { gradient(400, 300, 6).compress(Bitmap.CompressFormat.PNG, 100, it) } }
    // This call is the accepted baseline, and each rejection below changes one argument: the
    // fourth from 10 to 99 gives not_smaller, the second from 80 to 50 with the fifth at 98 gives
    // quality, and the third from 10 to 1e9 gives small.
    val good = call("optimizeVisualAid", png("a.png").path, 80, 10.0, 10, 30.0)
    assertEquals(listOf("optimized", true, 400, 300, "file://$dir/a.webp"), listOf(good["reason"], good["optimized"], good["width"], good["height"], good["uri"]))
    assertTrue((good["psnr"] as Double) >= 30.0)
    assertFalse(File(dir, "a.png").exists())

    assertEquals("not_smaller", call("optimizeVisualAid", png("b.png").path, 80, 10.0, 99, 30.0)["reason"])
    assertEquals("quality", call("optimizeVisualAid", png("c.png").path, 50, 10.0, 10, 98.0)["reason"])
    assertEquals("small", call("optimizeVisualAid", png("d.png").path, 80, 1e9, 10, 30.0)["reason"])
    assertEquals("already_webp", call("optimizeVisualAid", "$dir/a.webp", 80, 10.0, 10, 30.0)["reason"])
    // Rejected sources stay in place, and the rejected quality-50 attempt leaves no WebP behind.
    assertTrue(File(dir, "b.png").exists() && File(dir, "c.png").exists() && !File(dir, "c.q50.webp").exists())
  }
}
