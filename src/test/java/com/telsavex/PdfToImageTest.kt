/*
 * Tests the PdfToImage module under Robolectric: PDF pages rendered to JPEG files, capped
 * thumbnails and normalised images, metafiles whose bitmaps are pulled out into PNGs, and a
 * uniform-colour measure. The helpers emf, le, stretchDib and emfPlusBitmap assemble metafile
 * bytes in memory, so each test controls exactly which records a file holds. Calls yield a
 * JsPromise read as a value or an error code, and results are decoded from disk to check sizes and
 * pixels.
 */
package com.telsavex

import android.graphics.Bitmap
import android.graphics.Color
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import com.telsavex.host.TestFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PdfToImageTest {
  private val js = Js()
  private val dir = TestFiles.dir()

  private fun call(method: String, vararg args: Any?) = js.call("PdfToImage", method, *args) as JsPromise

  /**
   * Compares red, green and blue (the bytes at shifts 16, 8 and 0), each within 39, because JPEG
   * output does not keep exact colours.
   */
  private fun near(expected: Int, actual: Int) =
      (16 downTo 0 step 8).all { Math.abs(((expected shr it) and 0xff) - ((actual shr it) and 0xff)) < 40 }

  @Test
  fun pdfPagesBecomeJpegs() {
    val pdf = TestFiles.pdf(File(dir, "doc.pdf"))
    @Suppress("UNCHECKED_CAST")
    val names = call("renderPdfToImages", "file://$pdf", "$dir/out").value as List<String>
    assertEquals(2, names.size)
    assertTrue(names[0].matches(Regex("pdf_\\d+_0\\.jpg")))
    val page = TestFiles.decode(File(dir, "out/${names[0]}"))
    // Pages come out 2048 on the long side, here 1582 by 2048.
    assertEquals(listOf(1582, 2048), listOf(page.width, page.height))
    assertTrue(near(Color.BLACK, page.getPixel(791, 1024)) && near(Color.WHITE, page.getPixel(10, 10)))
    assertEquals("PDF_RENDER_ERROR", call("renderPdfToImages", TestFiles.image(File(dir, "x.pdf"), 2, 2).path, "$dir/bad").code)
  }

  @Test
  fun thumbnailsAndNormalisedImagesAreCapped() {
    val wide = TestFiles.image(File(dir, "wide.png"), 3000, 1000, Color.RED)
    call("generateThumbnail", wide.path, "$dir/th/a.jpg")
    // 3000 by 1000 is scaled to a 320 long side: 1000 x 320 / 3000 = 106.7, kept as 106.
    assertEquals(listOf(320, 106), TestFiles.decode(File(dir, "th/a.jpg")).let { listOf(it.width, it.height) })
    call("generateThumbnail", TestFiles.image(File(dir, "small.png"), 100, 50, Color.RED).path, "$dir/th/b.jpg")
    assertEquals(100, TestFiles.decode(File(dir, "th/b.jpg")).width)
    call("normalizeImage", wide.path, "$dir/n/a.jpg")
    // Normalising caps the long side at 2048: 1000 x 2048 / 3000 = 682.7, kept as 682.
    assertEquals(listOf(2048, 682), TestFiles.decode(File(dir, "n/a.jpg")).let { listOf(it.width, it.height) })

    val garbage = File(dir, "garbage.png").apply { writeText("not an image") }
    assertEquals("THUMBNAIL_ERROR", call("generateThumbnail", "$dir/missing.png", "$dir/th/c.jpg").code)
    assertEquals("THUMBNAIL_ERROR", call("generateThumbnail", garbage.path, "$dir/th/c.jpg").code)
    assertEquals("IMAGE_NORMALIZE_ERROR", call("normalizeImage", garbage.path, "$dir/n/b.jpg").code)
  }

  /** An EMF: header, [records], end-of-file. */
  private fun emf(vararg records: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    // Writes an 88-byte header whose first two ints are type 1 and size 88, with one more int
    // written at offset 40.
    out.write(le(88, 1, 88).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(40, 0x464D4520) })
    records.forEach { out.write(it) }
    out.write(le(20, 14, 20))
    return out.toByteArray()
  }

  /** [size] bytes starting with the given little-endian ints. */
  private fun le(size: Int, vararg ints: Int) = ByteArray(size).also { b ->
    val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    // Int i goes at offset 4 * i, so the leading ints are the record type and then its size; the
    // rest of the array stays zero.
    ints.forEachIndexed { i, v -> bb.putInt(i * 4, v) }
  }

  /** EMR_STRETCHDIBITS with a 24-bit bottom-up DIB of w x h in one colour (blue, green, red bytes). */
  private fun stretchDib(w: Int, h: Int, bgr: ByteArray): ByteArray {
    // DIB rows are padded to a multiple of 4 bytes: width 4 gives 12 bytes, and width 3 gives 9
    // rounded up to 12.
    val row = (w * 3 + 3) / 4 * 4
    val record = le(120 + row * h, 81, 120 + row * h)
    val bb = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN)
    // Offsets 48 to 60 point to a 40-byte bitmap header at byte 80 and to row * h pixel bytes at
    // byte 120.
    bb.putInt(48, 80).putInt(52, 40).putInt(56, 120).putInt(60, row * h)
    // The header at 80 gives size 40, width, height, one plane and 24 bits per pixel.
    bb.putInt(80, 40).putInt(84, w).putInt(88, h).putShort(92, 1).putShort(94, 24)
    for (y in 0 until h) for (x in 0 until w) System.arraycopy(bgr, 0, record, 120 + y * row + x * 3, 3)
    return record
  }

  /** An EMF+ comment holding one bitmap object (32-bit ARGB pixels) of w x h. */
  private fun emfPlusBitmap(w: Int, h: Int, argb: Int): ByteArray {
    // The bitmap object is a 28-byte header followed by w * h four-byte pixels, with stride w * 4
    // among its header fields.
    val image = le(28 + w * h * 4, 0xDBC01002.toInt(), 1, w, h, w * 4, 2498570, 0)
    val bb = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until w * h) bb.putInt(28 + i * 4, argb)
    val plus = ByteBuffer.allocate(12 + image.size).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(16392.toShort()).putShort(((5 shl 8) or 1).toShort()).putInt(12 + image.size).putInt(image.size).put(image).array()
    // Wraps the object record in a comment record whose size fields count the 16-byte comment
    // header plus the wrapped bytes.
    return ByteBuffer.allocate(16 + plus.size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(70).putInt(16 + plus.size).putInt(4 + plus.size).putInt(0x2B464D45).put(plus).array()
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun metafileBitmapsBecomePngs() {
    val other = le(12, 42, 12)
    val dibFile = File(dir, "a.emf").apply { writeBytes(emf(other, stretchDib(4, 3, byteArrayOf(0, 0, -1)), other)) }
    val dib = call("convertMetafileToPng", dibFile.path, "$dir/m/a.png").value as Map<String, Any?>
    // Both unrelated records are counted as otherDrawing, and the 4 by 3 DIB becomes the PNG.
    assertEquals(mapOf("width" to 4, "height" to 3, "source" to "emf-dib", "otherDrawing" to 2), dib)
    assertEquals(Color.RED, TestFiles.decode(File(dir, "m/a.png")).getPixel(2, 1))

    // With both a DIB and an EMF+ bitmap present, the 8 by 6 EMF+ pixels are the ones chosen.
    val plusFile = File(dir, "b.emf").apply { writeBytes(emf(stretchDib(4, 3, byteArrayOf(0, 0, -1)), emfPlusBitmap(8, 6, Color.GREEN))) }
    val plus = call("convertMetafileToPng", plusFile.path, "$dir/m/b.png").value as Map<String, Any?>
    assertEquals(listOf(8, 6, "emfplus-pixels"), listOf(plus["width"], plus["height"], plus["source"]))
    assertEquals(Color.GREEN, TestFiles.decode(File(dir, "m/b.png")).getPixel(7, 5))

    val noBitmap = File(dir, "c.emf").apply { writeBytes(emf(other)) }
    // A file holding only unrelated records, or no file at all, gives METAFILE_UNSUPPORTED.
    assertEquals("METAFILE_UNSUPPORTED", call("convertMetafileToPng", noBitmap.path, "$dir/m/c.png").code)
    assertEquals("METAFILE_UNSUPPORTED", call("convertMetafileToPng", "$dir/none.emf", "$dir/m/d.png").code)
  }

  @Test
  fun imageStatsMeasureTheDominantColour() {
    val bitmap = TestFiles.bitmap(200, 100, Color.WHITE).copy(Bitmap.Config.ARGB_8888, true)
    // Twenty of 200 columns are black, so white covers 180 / 200 = 0.9 of the image.
    for (x in 0 until 20) for (y in 0 until 100) bitmap.setPixel(x, y, Color.BLACK)
    val file = File(dir, "s.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    assertEquals(mapOf("width" to 200, "height" to 100, "uniformFraction" to 0.9), call("imageStats", file.path).value)
    assertEquals("IMAGE_UNREADABLE", call("imageStats", "$dir/none.png").code)
  }
}
