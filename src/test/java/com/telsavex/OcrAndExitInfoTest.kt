/*
 * Exercises the OCR and exit-information modules under Robolectric, reading each call's JsPromise
 * either as a resolved value or as an error code. One test draws a known two-line page, checks the
 * recognised text and one line frame, checks that recognition still answers after release, and
 * checks that bad inputs get distinct codes. Another pins how createResizedCopy clamps the
 * requested edge. The last seeds the shadow ActivityManager with exits, filters them by time, and
 * reads back a crash report written through NativeCrashReporter.
 */
package com.telsavex

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import com.telsavex.host.TestFiles
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OcrAndExitInfoTest {
  private val js = Js()
  private val dir = TestFiles.dir()

  private fun ocr(method: String, vararg args: Any?) = js.call("LiteBoundedOcr", method, *args) as JsPromise

  private fun page(): File {
    val bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
      drawColor(Color.WHITE)
      // Each line is black, size 80, and starts at x 40. The first baseline is at y 120, so its
      // frame is expected at left 20 to 60 and top 40 to 70.
      drawText("HELLO WORLD", 40f, 120f, Paint().apply { textSize = 80f; color = Color.BLACK; isAntiAlias = true })
      drawText("SECOND LINE", 40f, 240f, Paint().apply { textSize = 80f; color = Color.BLACK; isAntiAlias = true })
    }
    return File(dir, "page.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun recognizeGivesBlocksAndLinesWithFrames() {
    val page = page()
    val text = ocr("recognize", "file://$page").value as Map<String, Any?>
    assertTrue(text["text"] as String, (text["text"] as String).contains("HELLO WORLD"))
    val lines = (text["blocks"] as List<Map<String, Any?>>).flatMap { it["lines"] as List<Map<String, Any?>> }
    val hello = lines.first { (it["text"] as String).contains("HELLO") }["frame"] as Map<String, Int>
    assertTrue(hello["left"]!! in 20..60 && hello["top"]!! in 40..70 && hello["width"]!! > 400)
    js.call("LiteBoundedOcr", "release")
    // Recognition is expected to work again after release, and a bare path is accepted as well as
    // a file URI.
    assertTrue((ocr("recognize", page.path).value as Map<String, Any?>)["text"].toString().contains("SECOND"))
    assertEquals("ocr_missing", ocr("recognize", "$dir/none.png").code)
    // A file that exists but holds text rather than an image gets ocr_unreadable, unlike the
    // missing file above.
    assertEquals("ocr_unreadable", ocr("recognize", File(dir, "x.png").apply { writeText("x") }.path).code)
  }

  @Test
  fun resizedCopiesStayWithinTheClampedEdge() {
    val src = TestFiles.image(File(dir, "big.png"), 1000, 500, Color.RED)
    // An edge of 100 produces a copy 240 wide, so smaller requests are raised; the copy is written
    // beside the source as big_up.jpg.
    assertEquals("file://$dir/big_up.jpg", ocr("createResizedCopy", "file://$src", 100, 80).value)
    assertEquals(240, TestFiles.decode(File(dir, "big_up.jpg")).width)
    // Asking for 4000 on a 200-wide source still gives width 200, so the copy is not enlarged past
    // its source.
    ocr("createResizedCopy", TestFiles.image(File(dir, "small.png"), 200, 100, Color.RED).path, 4000, 80)
    assertEquals(200, TestFiles.decode(File(dir, "small_up.jpg")).width)
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun exitsMemoryAndTheLastNativeCrash() {
    val am = js.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for ((time, reason) in listOf(1000L to ApplicationExitInfo.REASON_ANR, 3000L to ApplicationExitInfo.REASON_CRASH_NATIVE, 5000L to 99)) {
      shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
          .setTimestamp(time).setReason(reason).setProcessName("com.telsavex").build())
    }
    // With cutoff 2000 the ANR at 1000 drops out; the other two come back with double timestamps,
    // and reason 99 is named UNKNOWN_99.
    val exits = (js.call("LiteExitInfo", "getRecentExits", 2000.0, 50) as JsPromise).value as List<Map<String, Any?>>
    assertEquals(setOf("CRASH_NATIVE" to 3000.0, "UNKNOWN_99" to 5000.0), exits.map { it["reason"] to it["timestamp"] }.toSet())
    val memory = (js.call("LiteExitInfo", "getDeviceMemory") as JsPromise).value as Map<String, Any?>
    assertEquals(35, memory["sdk"])

    app.nativebridge.NativeCrashReporter.instance.writeCrashReport(js.context, Thread.currentThread(), IllegalStateException("bad"))
    val crash = JSONObject((js.call("LiteExitInfo", "consumeNativeCrash") as JsPromise).value as String)
    assertEquals(listOf("java.lang.IllegalStateException", "bad"), listOf(crash["errorName"], crash["message"]))
    // Consuming removes the report, so a second read resolves to null.
    assertNull((js.call("LiteExitInfo", "consumeNativeCrash") as JsPromise).value)
  }
}
