/*
 * Tests the PageTools image paths under Robolectric: content sniffing, thumbnails, image
 * optimisation, PDF page rendering through open handles, slide drawing from a JSON spec, zip
 * extraction and the device profile. Each call yields a JsPromise, read either as a value (through
 * map for object results) or as an error code. Outputs are decoded back from disk so that sizes,
 * formats and pixel colours can be checked against the inputs.
 */
package com.telsavex

import android.graphics.Bitmap
import android.graphics.Color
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
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
class PageToolsImagesTest {
  private val js = Js()
  private val dir = TestFiles.dir()

  private fun call(method: String, vararg args: Any?) = js.call("PageTools", method, *args) as JsPromise

  @Suppress("UNCHECKED_CAST")
  private fun map(method: String, vararg args: Any?) = call(method, *args).value as Map<String, Any?>

  @Test
  fun fileKindReadsTheFirstBytes() {
    // fileKind is expected to report png for this .jpg-named file, so it goes by the leading bytes
    // rather than the name.
    val png = TestFiles.image(File(dir, "a.jpg"), 4, 4, Color.RED)
    assertEquals("png", call("fileKind", "file://$png").value)
    assertEquals("READ_FAILED", call("fileKind", "$dir/missing").code)
  }

  @Test
  fun thumbnailIsASmallJpeg() {
    val src = TestFiles.image(File(dir, "big.png"), 1000, 600, Color.BLUE)
    call("makeThumbnail", src.path, "$dir/t/thumb.jpg")
    val thumb = TestFiles.decode(File(dir, "t/thumb.jpg"))
    // The longer side of 1000 by 600 is scaled to 320, giving about 320 by 192, saved as JPEG
    // whatever the source format was.
    assertEquals(320, max(thumb.width, thumb.height))
    assertEquals("jpeg", ImageOptimizer.fileKind(File(dir, "t/thumb.jpg")))
  }

  @Test
  fun optimizeImageKeepsOriginalsAndDownscalesPhotos() {
    val png = TestFiles.image(File(dir, "p.jpg"), 40, 30, Color.GREEN)
    // ORIGINAL mode keeps the source bytes. The output takes the png extension of the real kind,
    // and reports quality 100 and psnr 99.0 for the untouched copy.
    val kept = map("optimizeImage", png.path, "$dir/out/kept", mapOf("mode" to "ORIGINAL"))
    assertEquals(listOf("kept.png", 100, 99.0, "original", true, 40), listOf(kept["fileName"], kept["quality"], kept["psnr"], kept["contentClass"], kept["keptOriginal"], kept["width"]))

    val photo = TestFiles.image(File(dir, "photo.png"), 3000, 1500)
    // HIGH mode scales 3000 by 1500 down to a 2048 long side (2048 by 1024), encodes it as JPEG,
    // and also writes the requested thumbnail.
    val out = map("optimizeImage", photo.path, "$dir/out/photo", mapOf("mode" to "HIGH", "thumbPath" to "$dir/out/photo_t.jpg"))
    assertEquals(listOf("photo.jpg", 2048, 1024, "jpeg", "photo", false), listOf(out["fileName"], out["width"], out["height"], out["format"], out["contentClass"], out["keptOriginal"]))
    assertTrue(File(dir, "out/photo_t.jpg").isFile)

    // An already-lossy source that needs no downscale keeps its own bytes: JPEG, and lossy WebP
    // in the extended layout (VP8X first), as Bitmap.compress writes it.
    for ((ext, format) in listOf("jpg" to Bitmap.CompressFormat.JPEG, "webp" to Bitmap.CompressFormat.WEBP_LOSSY)) {
      val source = TestFiles.image(File(dir, "small.$ext"), 300, 200, null, format, 80)
      val lossy = map("optimizeImage", source.path, "$dir/out/small", mapOf("mode" to "HIGH"))
      assertEquals(true, lossy["keptOriginal"])
      // The kept copy must match the source byte for byte, under the source's own extension.
      assertTrue(source.readBytes().contentEquals(File(dir, "out/small.$ext").readBytes()))
    }

    assertEquals("SOURCE_MISSING", call("optimizeImage", "$dir/none.png", "$dir/out/x", mapOf("mode" to "HIGH")).code)
  }

  @Test
  fun pdfPagesRenderAndSessionsClose() {
    val pdf = TestFiles.pdf(File(dir, "doc.pdf"))
    val opened = map("pdfOpen", "file://$pdf")
    assertEquals(2, opened["pageCount"])
    val handle = opened["handle"] as Int
    val page = map("pdfRenderPage", handle, 0, "$dir/pages/p0", mapOf("mode" to "ORIGINAL"))
    assertEquals(2048, page["height"])
    val bmp = TestFiles.decode(File(dir, "pages/${page["fileName"]}"))
    // The drawn content shows black at the centre, and the margin stays white.
    assertEquals(Color.BLACK, bmp.getPixel(bmp.width / 2, bmp.height / 2))
    assertEquals(Color.WHITE, bmp.getPixel(5, 5))
    // Index 2 is past the last page of a two-page document.
    assertEquals("PDF_RENDER_FAILED", call("pdfRenderPage", handle, 2, "$dir/pages/p2", mapOf<String, Any>()).code)
    call("pdfClose", handle)
    // After pdfClose the handle no longer works, and renders fail with PDF_CLOSED.
    assertEquals("PDF_CLOSED", call("pdfRenderPage", handle, 0, "$dir/pages/p0", mapOf<String, Any>()).code)
    // A page turned by /Rotate 90 is landscape, drawn whole: its square stays square.
    val turnedDoc = map("pdfOpen", TestFiles.pdf(File(dir, "turned.pdf"), 1, rotate = 90).path)["handle"]
    val turned = map("pdfRenderPage", turnedDoc, 0, "$dir/pages/t0", mapOf("mode" to "ORIGINAL"))
    // Rotated 90 degrees, the page lies on its side, so the 2048 long edge becomes its width and
    // 1583 its height.
    assertEquals(listOf(2048, 1583), listOf(turned["width"], turned["height"]))
    val tb = TestFiles.decode(File(dir, "pages/${turned["fileName"]}"))
    // Points 250 px right of and below the centre (1024, 791) are still black, so the square is
    // not squashed.
    assertEquals(listOf(Color.BLACK, Color.BLACK, Color.WHITE), listOf(tb.getPixel(1024 + 250, 791), tb.getPixel(1024, 791 + 250), tb.getPixel(5, 5)))

    // PNG bytes under a .pdf name count as corrupt, and an encrypted PDF opened without a password
    // gets PDF_PASSWORD.
    assertEquals("PDF_CORRUPT", call("pdfOpen", TestFiles.image(File(dir, "x.pdf"), 2, 2, Color.RED).path).code)
    assertEquals("PDF_PASSWORD", call("pdfOpen", TestFiles.pdf(File(dir, "locked.pdf"), 1, "secret").path).code)
  }

  @Test
  fun slideSpecIsDrawn() {
    // The slide is twice as wide as it is tall, so HIGH renders it at 2048 by 1024. The red square
    // covers the left half and the text box the right half, over a yellow background.
    val spec = """{"w": 12192000, "h": 6096000, "bg": {"color": "#FFFF00"}, "items": [
      {"t": "shape", "geom": "rect", "x": 0, "y": 0, "w": 6096000, "h": 6096000, "fill": "#FF0000"},
      {"t": "text", "x": 6096000, "y": 0, "w": 6096000, "h": 6096000, "paras": [{"runs": [{"t": "WWW", "sz": 6000, "color": "#0000FF"}]}]}]}"""
    val out = map("renderSlide", spec, "$dir/slide", mapOf("mode" to "HIGH"))
    val bmp = TestFiles.decode(File(dir, out["fileName"] as String))
    assertEquals(listOf(2048, 1024), listOf(bmp.width, bmp.height))
    assertEquals(Color.RED, bmp.getPixel(500, 500))
    assertEquals(Color.YELLOW, bmp.getPixel(2040, 1020))
    // Copies the right 1024 by 1024 half, starting at x 1024, to look for the blue text.
    val right = IntArray(1024 * 1024).also { bmp.getPixels(it, 0, 1024, 1024, 0, 1024, 1024) }
    assertTrue(right.any { it == Color.BLUE })
    assertEquals("RENDER_FAILED", call("renderSlide", "{not json", "$dir/bad", mapOf("mode" to "HIGH")).code)
  }

  @Test
  fun zipExtractionStaysInsideItsFolder() {
    val ok = TestFiles.zip(File(dir, "ok.zip"), mapOf("ppt/a.xml" to "<a/>".toByteArray(), "b.txt" to byteArrayOf(1)))
    assertEquals(2, call("extractZip", ok.path, "$dir/ok").value)
    assertEquals("<a/>", File(dir, "ok/ppt/a.xml").readText())

    val evil = TestFiles.zip(File(dir, "evil.zip"), mapOf("../escaped.txt" to byteArrayOf(1)))
    // An entry naming ../ would land outside the target, so the whole archive is refused and
    // nothing is written beside it.
    assertEquals("CORRUPT_ARCHIVE", call("extractZip", evil.path, "$dir/evil").code)
    assertFalse(File(dir, "escaped.txt").exists())
    // An archive with no entries is refused too.
    assertEquals("CORRUPT_ARCHIVE", call("extractZip", TestFiles.zip(File(dir, "empty.zip"), mapOf()).path, "$dir/e").code)
    assertEquals("SOURCE_MISSING", call("extractZip", "$dir/none.zip", "$dir/n").code)
  }

  @Test
  fun deviceProfileComesFromTheDevice() {
    val profile = map("deviceProfile")
    assertEquals(setOf("totalMemMb", "memoryClassMb", "lowRam", "ramClass", "displayLong", "displayShort", "sdk"), profile.keys)
    assertEquals(35, profile["sdk"])
    assertTrue((profile["displayLong"] as Int) >= (profile["displayShort"] as Int))
  }
}
