/*
 * Runs the SafeZip native module through the Js host. Each test builds its inputs in a temp
 * folder, calls a module method by name and checks the settled promise: its value, or its
 * rejection code and message. The tests cover hashing a file given as a path or a file URI,
 * telling backup zips from zips of page images, and extracting images, whole archives and named
 * backup images. Extraction tests call roomy first, because with no stats registered ShadowStatFs
 * reports no free space. Failing extractions are checked to leave the target folder empty.
 */
package com.telsavex

import android.graphics.Bitmap
import android.net.Uri
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import com.telsavex.host.TestFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class SafeZipTest {
  private val js = Js()
  private val dir = TestFiles.dir()
  /**
   * Ten bytes, 0 to 9, that are never decoded. The module therefore picks images by entry name,
   * and the extraction tests compare these bytes one for one.
   */
  private val png = ByteArray(10) { it.toByte() }

  /**
   * Js.call waits for a promise to settle, so this cast holds for every promise-based SafeZip
   * method used here.
   */
  private fun call(method: String, vararg args: Any?) = js.call("SafeZip", method, *args) as JsPromise

  /** Free space for extraction: 1 GiB in 4 KiB blocks. */
  private fun roomy() = ShadowStatFs.registerStats(dir, 262144, 262144, 262144)

  @Test
  fun sha256OfAFile() {
    val file = File(dir, "a.bin").apply { writeText("abc") }
    // The expected value is the standard SHA-256 of "abc" in lower-case hex.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256File", "file://$file").value)
    val spaced = File(dir, "my project.bin").apply { writeText("abc") }
    // Uri.fromFile percent-encodes the space, so the module has to decode the URI to find the
    // file.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256File", Uri.fromFile(spaced).toString()).value)
    // A bare path with no scheme, naming a file that does not exist.
    val missing = call("sha256File", "$dir/none")
    assertEquals(listOf("SHA256_ERROR", "Selected file is not available on this device."), listOf(missing.code, missing.message))
    // setLength makes a 301 MiB file without writing data, which puts it just past the 300 MB
    // limit.
    val huge = File(dir, "huge.zip").also { RandomAccessFile(it, "rw").use { f -> f.setLength(301L * 1024 * 1024) } }
    assertEquals("Project ZIP files can be up to 300 MB.", call("sha256File", huge.path).message)
  }

  @Test
  fun inspectTellsBackupsFromImageArchives() {
    // Because manifest.json is present, the zip is treated as a backup and the manifest text is
    // handed back.
    val backup = TestFiles.zip(File(dir, "b.zip"), mapOf("manifest.json" to "{\"v\":1}".toByteArray(), "images/p1.png" to png))
    assertEquals(mapOf("manifestJson" to "{\"v\":1}", "kind" to "backup"), call("inspectZip", backup.path).value)
    // Two of the five entries count: a.JPG, since the extension's case is ignored, and sub/b.png,
    // since sub-folders are allowed. The __MACOSX/ and ._ entries are skipped, and e.txt is not an
    // image.
    val images = TestFiles.zip(File(dir, "i.zip"), mapOf("a.JPG" to png, "sub/b.png" to png, "__MACOSX/c.png" to png, "._d.png" to png, "e.txt" to png))
    assertEquals(mapOf("kind" to "images", "imageCount" to 2), call("inspectZip", images.path).value)
    val none = call("inspectZip", TestFiles.zip(File(dir, "n.zip"), mapOf("e.txt" to png)).path)
    assertEquals("ZIP_INSPECT_ERROR", none.code)
    // Only the start of the message is checked.
    assertTrue(none.message!!.startsWith("This zip has no page images"))
  }

  @Test
  fun imagesAreExtractedUnderGeneratedNames() {
    roomy()
    val zip = TestFiles.zip(File(dir, "i.zip"), mapOf("z/b.png" to png, "a.jpg" to byteArrayOf(1), "notes.txt" to png))
    @Suppress("UNCHECKED_CAST")
    val names = call("extractImageZip", zip.path, "$dir/out").value as List<String>
    // z/b.png is stored first, yet a.jpg gets index 0, so names are not given in zip order. The
    // folder is dropped and each extension is kept.
    assertTrue(names[0].matches(Regex("import_\\d+_0\\.jpg")) && names[1].matches(Regex("import_\\d+_1\\.png")))
    assertTrue(png.contentEquals(File(dir, "out/${names[1]}").readBytes()))
  }

  @Test
  fun archivesExtractWithTheirFoldersAndUnsafePathsWriteNothing() {
    roomy()
    val zip = TestFiles.zip(File(dir, "a.zip"), mapOf("images/p.png" to png, "manifest.json" to byteArrayOf(1)))
    assertEquals("$dir/out", call("extractArchive", zip.path, "$dir/out").value)
    assertTrue(png.contentEquals(File(dir, "out/images/p.png").readBytes()))
    // a/../../x.png resolves to one level above the destination. ok.png comes first, yet nothing
    // of it is left in the folder.
    val evil = TestFiles.zip(File(dir, "e.zip"), mapOf("ok.png" to png, "a/../../x.png" to png))
    assertEquals("ZIP_ARCHIVE_EXTRACT_ERROR", call("extractArchive", evil.path, "$dir/evil").code)
    assertEquals(0, File(dir, "evil").list()!!.size)
  }

  @Test
  fun backupImagesAreRestoredOnlyWhenAllAreThere() {
    roomy()
    val zip = TestFiles.zip(File(dir, "b.zip"), mapOf("images/p1.png" to png, "images/p2.png" to byteArrayOf(2)))
    // Only p2.png is requested, so only it is written and the promise resolves true.
    assertEquals(true, call("restoreBackupImages", zip.path, "$dir/r", listOf("p2.png")).value)
    assertEquals(listOf("p2.png"), File(dir, "r").list()!!.toList())
    // p3.png is not in the zip, so the whole call is rejected, including p1.png.
    assertEquals("BACKUP_RESTORE_ERROR", call("restoreBackupImages", zip.path, "$dir/s", listOf("p1.png", "p3.png")).code)
    // A requested name that climbs out of the destination is rejected.
    assertEquals("BACKUP_RESTORE_ERROR", call("restoreBackupImages", zip.path, "$dir/s", listOf("../p1.png")).code)
    assertEquals(0, File(dir, "s").list()!!.size)
  }

  @Test
  fun extractionNeedsFreeSpace() {
    // roomy is not called here, so the shadow reports no free blocks.
    val zip = TestFiles.zip(File(dir, "b.zip"), mapOf("images/p1.png" to png))
    val full = call("extractArchive", zip.path, "$dir/full")
    assertEquals("Not enough free storage. Free some space and try again.", full.message)
    assertEquals(0, File(dir, "full").list()!!.size)
  }
}
