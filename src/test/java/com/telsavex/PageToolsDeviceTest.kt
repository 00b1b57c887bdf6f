/*
 * Covers the PageTools module's device-facing calls under Robolectric: storage-access tree reads
 * and writes against a local documents provider, a file picker driven through the shadow activity,
 * AES-GCM sealing, crash capture, memory and exit data, trim events, haptics and gesture
 * exclusion. Asynchronous results arrive in a JsPromise that is read as a value or an error code,
 * while synchronous methods return their value directly. The pick test uses OddProvider to force
 * short and refused copies. Each test reads real files from the provider root or the temp folder
 * to confirm what the module wrote.
 */
package com.telsavex

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import com.telsavex.host.LocalDocumentsProvider
import com.telsavex.host.TestFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class PageToolsDeviceTest {
  private val js = Js()
  private val dir = TestFiles.dir()
  /**
   * Registers the provider under its authority and creates its root folder, so documents under the
   * tree id root map to files in documents.root().
   */
  private val documents = Robolectric.setupContentProvider(LocalDocumentsProvider::class.java, LocalDocumentsProvider.AUTHORITY)
      .also { it.root().mkdirs() }
  private val tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "root").toString()

  private fun call(method: String, vararg args: Any?) = js.call("PageTools", method, *args) as JsPromise

  @Suppress("UNCHECKED_CAST")
  private fun map(p: Any?) = (if (p is JsPromise) p.value else p) as Map<String, Any?>

  @Test
  fun storageAccessTreeIsWrittenAndRead() {
    // The returned document URI encodes the folder path with %2F. The Backups and 2026 folders did
    // not exist beforehand, so they are created on the way.
    val uri = call("safWriteText", tree, listOf("Backups", "2026"), "notes.json", "{\"a\":1}").value as String
    assertTrue(uri.endsWith("root%2FBackups%2F2026%2Fnotes.json"))
    // Writing the same name again replaces the content rather than adding a second file, as the
    // file check and the one-name listing below show.
    call("safWriteText", tree, listOf("Backups", "2026"), "notes.json", "{\"a\":2}")
    assertEquals("{\"a\":2}", File(documents.root(), "Backups/2026/notes.json").readText())
    assertEquals("{\"a\":2}", call("safReadText", tree, listOf("Backups", "2026"), "notes.json").value)
    // A missing folder reads as null and lists as an empty list instead of failing.
    assertNull(call("safReadText", tree, listOf("Nope"), "notes.json").value)
    assertEquals(listOf("notes.json"), call("safListNames", tree, listOf("Backups", "2026")).value)
    assertEquals(listOf<String>(), call("safListNames", tree, listOf("Nope")).value)

    val src = File(dir, "project").apply { File(this, "images").mkdirs() }
    File(src, "project.json").writeText("{}")
    File(src, "images/p1.png").writeBytes(byteArrayOf(1, 2, 3))
    // Zips the folder with entry names relative to it, and resolves with the zip's byte length as
    // a double.
    val zipped = call("safWriteDirZip", tree, listOf("Backups"), "project.zip", "file://$src").value as Double
    val zip = File(documents.root(), "Backups/project.zip")
    assertEquals(zip.length().toDouble(), zipped, 0.0)
    val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toSet() }
    assertEquals(setOf("project.json", "images/p1.png"), names)
    assertEquals("SOURCE_MISSING", call("safWriteDirZip", tree, listOf("Backups"), "x.zip", "$dir/none").code)

    assertEquals(zip.length().toDouble(), call("safCopyToFile", tree, listOf("Backups"), "project.zip", "$dir/copy/p.zip").value)
    assertTrue(zip.readBytes().contentEquals(File(dir, "copy/p.zip").readBytes()))
    // A missing document resolves to -1.0 instead of an error code.
    assertEquals(-1.0, call("safCopyToFile", tree, listOf("Backups"), "none.zip", "$dir/copy/n.zip").value)
  }

  /** A provider that lies about sizes and refuses one file. */
  class OddProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query reports size 999 while openFile serves 10 bytes, so a copy checked against the
     * reported size ends short. The path /denied throws SecurityException instead.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf("odd.pdf", 999L)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
      if (uri.path == "/denied") throw SecurityException("no grant")
      val file = File(context!!.cacheDir, "odd").apply { writeBytes(ByteArray(10)) }
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun pickedFilesAreCopiedUnderTheirRealKind() {
    // These are PNG bytes under a .jpg name, so the reported kind must come from the content.
    TestFiles.image(File(documents.root(), "scan.jpg"), 8, 8, Color.RED)
    File(documents.root(), "empty.pdf").createNewFile()
    Robolectric.setupContentProvider(OddProvider::class.java, "odd")
    fun doc(id: String) = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, id)

    // This promise is awaited only after the result is delivered. While the picker is open, a
    // second pickFiles fails with PICKER_BUSY.
    val pick = js.begin("PageTools", "pickFiles", listOf("image/*", "application/pdf"), true, "file://$dir/in") as JsPromise
    assertEquals("PICKER_BUSY", call("pickFiles", listOf("*/*"), false, "$dir/in").code)
    val opened = shadowOf(js.activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.intent.action)
    val picked = Intent().apply {
      clipData = android.content.ClipData.newRawUri("", doc("root/scan.jpg")).apply {
        listOf(doc("root/empty.pdf"), Uri.parse("content://odd/size"), Uri.parse("content://odd/denied")).forEach { addItem(android.content.ClipData.Item(it)) }
      }
    }
    // Delivers four picks: a real image, an empty PDF, an OddProvider size mismatch and an
    // OddProvider refusal.
    shadowOf(js.activity).receiveResult(opened.intent, Activity.RESULT_OK, picked)
    val result = map(pick.await())
    assertEquals(false, result["canceled"])
    val files = result["files"] as List<Map<String, Any?>>
    val png = files[0]
    // The copy is named pick_<number>_<index> in the target folder, with the extension of the
    // detected kind: png here, not the source's jpg.
    assertTrue((png["path"] as String).matches(Regex("file://$dir/in/pick_\\d+_0\\.png")))
    assertEquals(listOf(true, "png", "scan.jpg", LocalDocumentsProvider.AUTHORITY), listOf(png["ok"], png["kind"], png["name"], png["provider"]))
    // Failed picks stay in the list, in order, each with its own code, instead of failing the
    // whole pick.
    assertEquals(listOf("EMPTY_FILE", "INCOMPLETE_COPY", "PERMISSION_DENIED"), files.drop(1).map { it["code"] })

    val cancel = js.begin("PageTools", "pickFiles", listOf("*/*"), false, "$dir/in") as JsPromise
    shadowOf(js.activity).receiveResult(shadowOf(js.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(mapOf("canceled" to true, "files" to listOf<Any>()), cancel.await().value)
    js.context.onHostDestroy()
    // Once the host is destroyed there is no activity to launch from, so pickFiles fails with
    // NO_ACTIVITY.
    assertEquals("NO_ACTIVITY", call("pickFiles", listOf("*/*"), false, "$dir/in").code)
  }

  @Test
  fun aesGcmRoundTripAndTampering() {
    // A 32-byte key holding bytes 0 to 31, base64 encoded.
    val key = android.util.Base64.encodeToString(ByteArray(32) { it.toByte() }, android.util.Base64.NO_WRAP)
    val sealed = call("aesGcmEncrypt", "secret notes", key).value as String
    // Twelve plaintext bytes are sealed into 40: 12 for the nonce, 12 of ciphertext and a 16-byte
    // GCM tag.
    assertEquals(12 + 12 + 16, android.util.Base64.decode(sealed, 0).size)
    assertEquals("secret notes", call("aesGcmDecrypt", sealed, key).value)
    // Changing one byte of the sealed data must make decryption fail rather than return altered
    // text.
    val bytes = android.util.Base64.decode(sealed, 0).also { it[20] = (it[20] + 1).toByte() }
    assertEquals("DECRYPT_FAILED", call("aesGcmDecrypt", android.util.Base64.encodeToString(bytes, 0), key).code)
    assertEquals("ENCRYPT_FAILED", call("aesGcmEncrypt", "x", "c2hvcnQ=").code)
  }

  @Test
  fun crashReportsAreWritten() {
    val handedOn = mutableListOf<Throwable>()
    // Records what the earlier default handler receives, to check that capture passes each crash
    // on.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
    assertEquals(true, js.call("PageTools", "installCrashCapture"))
    // An uncaught exception on a worker thread is written to the crash file and still handed on.
    Thread { throw IllegalArgumentException("worker died") }.apply { start(); join() }
    assertEquals(listOf("worker died"), handedOn.map { it.message })
    val report = File(js.context.filesDir, PageToolsModule.NATIVE_CRASH_FILE).readText()
    assertTrue(report.contains("error=java.lang.IllegalArgumentException: worker died"))

    // Of 60,010 characters only the last 60,000 are stored, so the ten leading a's are cut off.
    assertEquals(true, js.call("PageTools", "writeCrashReportSync", "a".repeat(10) + "b".repeat(60_000)))
    assertEquals("b".repeat(60_000), File(js.context.filesDir, PageToolsModule.JS_CRASH_FILE).readText())
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun deviceMemoryAndScreenEdges() {
    assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to 1.0), js.call("PageTools", "appVersionInfo"))
    assertEquals(10, map(call("memoryStatus")).size)
    assertTrue(map(call("memoryDetail")).containsKey("totalPssKb"))
    val am = js.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(10).setReason(ApplicationExitInfo.REASON_CRASH).build())
    shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(20).setReason(ApplicationExitInfo.REASON_ANR)
        .setDescription("input").setTraceInputStream("main thread stuck".byteInputStream()).build())
    // With cutoff 15 the crash at 10 is dropped. The ANR at 20 comes back with its description and
    // its trace stream read as text.
    val exits = call("recentExitReasons", 15.0).value as List<Map<String, Any?>>
    assertEquals(listOf(listOf(ApplicationExitInfo.REASON_ANR, "input", "main thread stuck")), exits.map { listOf(it["reason"], it["description"], it["trace"]) })

    // A trim callback on the application is forwarded as a PageToolsMemoryTrim event carrying the
    // level.
    RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    assertEquals("PageToolsMemoryTrim" to ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, js.events.last())

    js.call("PageTools", "haptic")
    assertEquals(0, shadowOf(js.activity.window.decorView).lastHapticFeedbackPerformed())
    js.call("PageTools", "setEdgeSwipeExclusion", true)
    val decor = js.activity.window.decorView
    val density = decor.resources.displayMetrics.density
    // Each exclusion strip is 48 dp wide and 200 dp tall, centred vertically, with one strip at
    // each side edge. For example, on a decor 1000 px tall at density 1, top is (1000 - 200) / 2 =
    // 400.
    val strip = Math.round(48 * density)
    val top = (decor.height - Math.round(200 * density)) / 2
    assertEquals(listOf(Rect(0, top, strip, top + Math.round(200 * density)), Rect(decor.width - strip, top, decor.width, top + Math.round(200 * density))),
        decor.systemGestureExclusionRects)
    js.call("PageTools", "setEdgeSwipeExclusion", false)
    assertEquals(listOf<Rect>(), decor.systemGestureExclusionRects)
  }
}
