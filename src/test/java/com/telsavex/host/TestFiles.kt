package com.telsavex.host

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File
import java.nio.file.Files
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Inputs the tests make: folders, images, PDFs and zips. */
object TestFiles {
  fun dir(): File = Files.createTempDirectory("t").toFile()

  /** A bitmap in one colour, or random noise (a photograph's many colours) when color is null. */
  fun bitmap(w: Int, h: Int, color: Int? = null): Bitmap {
    val random = Random(7)
    return Bitmap.createBitmap(IntArray(w * h) { color ?: (0xff000000.toInt() or random.nextInt(0xffffff)) }, w, h, Bitmap.Config.ARGB_8888)
  }

  fun image(file: File, w: Int, h: Int, color: Int? = null, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, quality: Int = 100): File {
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap(w, h, color).compress(format, quality, it) }
    return file
  }

  fun decode(file: File): Bitmap = BitmapFactory.decodeFile(file.path)!!

  /** A PDF of [pages] letter pages, turned by [rotate] degrees; the first has a black square in its middle. */
  fun pdf(file: File, pages: Int = 2, password: String? = null, rotate: Int = 0): File {
    PDDocument().use { doc ->
      repeat(pages) { i ->
        val page = PDPage(PDRectangle.LETTER).apply { rotation = rotate }
        doc.addPage(page)
        if (i == 0) PDPageContentStream(doc, page).use { it.addRect(206f, 296f, 200f, 200f); it.fill() }
      }
      if (password != null) doc.protect(StandardProtectionPolicy(password, password, AccessPermission()))
      doc.save(file)
    }
    return file
  }

  fun zip(file: File, entries: Map<String, ByteArray>): File {
    ZipOutputStream(file.outputStream()).use { zip ->
      entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
    }
    return file
  }
}
