/*
 * Scans an EMF byte array for embedded raster images and returns the one with the largest pixel
 * area, along with a tag for the decode path and a count of recognized records. decodeEmf walks
 * the top-level records. DIB records go to decodeDib, and comment records that carry EMF+ data go
 * to scanRecords. scanRecords joins EMF+ objects split across several records and hands each one
 * to processEmfPlusRecord. That method decodes raw pixels through decodePixels, encoded images
 * through BitmapFactory, or nested metafiles by recursing into decodeEmf. Each candidate goes to
 * one LargestBitmapHolder per metafile level, which keeps the biggest and recycles the rest.
 */
package com.telsavex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.min

object EmfBitmapExtractor {
    /**
     * source tags the decode path, such as "emf-dib" or "nested-emfplus-pixels"; recordCount
     * covers this metafile level only, because counts from nested metafiles are discarded.
     */
    class DecodeResult(val bitmap: Bitmap, val source: String, val recordCount: Int)

    fun decode(bytes: ByteArray): DecodeResult? = decodeEmf(bytes, 0)

    private fun decodeEmf(bytes: ByteArray, depth: Int): DecodeResult? {
        /**
         * Depth grows by one per nested metafile, so at most four levels (0 to 3) are decoded;
         * inputs under 88 bytes are rejected before the header fields at offsets 0 and 40 are
         * read.
         */
        if (depth > 3 || bytes.size < 88) return null
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Header record type and the " EMF" signature
        if (bb.getInt(0) != 1 || bb.getInt(40) != 1179469088) return null

        val best = LargestBitmapHolder()
        /**
         * These maps are shared by every comment record in this walk, so an EMF+ object split
         * across several comment records is joined here, keyed by stream id.
         */
        val emfPlus = HashMap<Int, ByteArrayOutputStream>()
        val emfPlusExpected = HashMap<Int, Int>()
        var records = 0
        var off = 0
        while (off + 8 <= bytes.size) {
            val type = bb.getInt(off)
            val size = bb.getInt(off + 4)
            // A size below 8 could stop off from advancing, and a size past the end is invalid, so
            // either ends the walk and keeps what was found; the sum is taken as Long so a huge
            // size cannot wrap into a passing value.
            if (size < 8 || off.toLong() + size > bytes.size) break
            when (type) {
                70 -> if (size >= 16) {
                    val dataSize = bb.getInt(off + 8)
                    val payload = off + 12
                    // Comment record carrying embedded "EMF+" data
                    if (dataSize >= 4 && dataSize <= size - 12 &&
                        bb.getInt(payload) == 0x2B464D45
                    ) {
                        // EMF+ records start 16 bytes into the record, after the 12-byte header
                        // and the 4-byte signature, and end where the declared data ends.
                        records += scanRecords(bytes, bb, off + 16, payload + dataSize, best, emfPlus, emfPlusExpected, depth)
                    }
                }
                // For record types 80 and 81, the ints at record offsets 48 to 60 give the header
                // offset, header size, bits offset and bits size, each relative to the record
                // start.
                81, 80 -> if (size >= 64) best.offer(
                    decodeDib(
                        bytes,
                        off,
                        bb.getInt(off + 48),
                        bb.getInt(off + 52),
                        bb.getInt(off + 56),
                        bb.getInt(off + 60)
                    ),
                    "emf-dib"
                )
                // Record type 14 ends the walk, and any bytes after it are ignored.
                14 -> break
                else -> if (type in emfRecordTypes) records++
            }
            off += size
        }
        /**
         * Returns null when no bitmap was decoded, even if records were counted.
         */
        return best.bitmap?.let { DecodeResult(it, best.source, records) }
    }

    /**
     * Builds an in-memory BMP file from a DIB header and bits so BitmapFactory can decode it;
     * headers under 40 bytes, empty bits or ranges outside the array give null.
     */
    private fun decodeDib(bytes: ByteArray, base: Int, headerOffset: Int, headerSize: Int, bitsOffset: Int, bitsSize: Int): Bitmap? {
        if (headerSize < 40 || bitsSize <= 0) return null
        val headerStart = base + headerOffset
        val bitsStart = base + bitsOffset
        if (headerStart < 0 || bitsStart < 0 ||
            headerStart.toLong() + headerSize > bytes.size ||
            bitsStart.toLong() + bitsSize > bytes.size
        ) return null
        // The buffer spans the whole array, so reads use absolute indices from headerStart; all of
        // them fall within the first 20 bytes, below the 40-byte minimum.
        val h = ByteBuffer.wrap(bytes, headerStart, headerSize).order(ByteOrder.LITTLE_ENDIAN)
        val width = h.getInt(headerStart + 4)
        // A negative height is allowed in DIB headers; abs gives the row count for the size check,
        // while the header itself is copied unchanged below.
        val height = abs(h.getInt(headerStart + 8))
        // Caps images at 16,000,000 pixels: 4000 by 4000 passes, and 4001 by 4000 is rejected.
        if (width <= 0 || height <= 0 || width.toLong() * height > 16_000_000L) return null
        val compression = h.getInt(headerStart + 16)
        // For compression values 4 and 5, the bits go to BitmapFactory as a standalone encoded
        // image, with no BMP header added.
        if (compression == 4 || compression == 5) {
            return BitmapFactory.decodeByteArray(bytes, bitsStart, bitsSize)
        }
        // Example: headerSize 40 and bitsSize 1000 give a 1054-byte file whose pixel data starts
        // at offset 54.
        val dibBytes = 14 + headerSize + bitsSize
        val bmp = ByteArray(dibBytes)
        val bb = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN)
        bmp[0] = 'B'.code.toByte()
        bmp[1] = 'M'.code.toByte()
        bb.putInt(2, dibBytes)
        bb.putInt(10, 14 + headerSize)
        System.arraycopy(bytes, headerStart, bmp, 14, headerSize)
        System.arraycopy(bytes, bitsStart, bmp, 14 + headerSize, bitsSize)
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.size)
    }

    /**
     * Reads the object type at offset 4 of an EMF+ object payload. For type 1, offsets 8 to 24
     * hold width, height, stride, format and a flag, and image data runs from 28 to the end; flag
     * 0 means raw pixels, flag 1 an encoded image, and other flags are ignored.
     */
    private fun processEmfPlusRecord(bytes: ByteArray, off: Int, size: Int, best: LargestBitmapHolder, depth: Int) {
        if (size < 8) return
        val bb = ByteBuffer.wrap(bytes, off, size).order(ByteOrder.LITTLE_ENDIAN)
        when (bb.getInt(off + 4)) {
            1 -> if (size >= 28) {
                val flags = bb.getInt(off + 24)
                val w = bb.getInt(off + 8)
                val h = bb.getInt(off + 12)
                val stride = bb.getInt(off + 16)
                val format = bb.getInt(off + 20)
                val data = off + 28
                val dataSize = size - 28
                if (flags == 0) best.offer(decodePixels(bytes, data, dataSize, w, h, stride, format), "emfplus-pixels")
                else if (flags == 1) best.offer(BitmapFactory.decodeByteArray(bytes, data, dataSize), "emfplus-compressed")
            }
            2 -> if (size >= 16) {
                val type = bb.getInt(off + 8)
                val dataSize = bb.getInt(off + 12)
                // A type-2 object with sub-type 3 to 5 wraps a nested metafile of dataSize bytes
                // at offset 16; it is copied out, decoded one level deeper, and its best bitmap
                // competes here under a "nested-" prefix.
                if (type in 3..5 && dataSize > 0 && dataSize <= size - 16) {
                    val nested = decodeEmf(bytes.copyOfRange(off + 16, off + 16 + dataSize), depth + 1)
                    if (nested != null) best.offer(nested.bitmap, "nested-" + nested.source)
                }
            }
        }
    }

    /**
     * Converts uncompressed rows into an ARGB_8888 bitmap. Only the four listed formats are read,
     * one at 3 bytes per pixel and three at 4, with bytes in blue, green, red, alpha order.
     */
    private fun decodePixels(bytes: ByteArray, off: Int, size: Int, width: Int, height: Int, stride: Int, format: Int): Bitmap? {
        if (width <= 0 || height <= 0 || width.toLong() * height > 16_000_000L) return null
        val bpp = when (format) {
            137224 -> 3
            139273, 925707, 2498570 -> 4
            else -> return null
        }
        // A zero stride means tightly packed rows, so width 10 at 3 bytes gives rowSize 30; a
        // stride of -32 gives rowSize 32 with rows stored bottom-up.
        val rowSize = if (stride != 0) abs(stride) else width * bpp
        // Rejecting rows shorter than a line of pixels, or a total larger than the data, keeps
        // every read below inside size bytes.
        if (rowSize < width * bpp || rowSize.toLong() * height > size) return null
        val bottomUp = stride < 0
        val hasAlpha = format == 2498570
        val premultiplied = format == 925707
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            // Bottom-up data fills output row y from source row height-1-y, so the first stored
            // row becomes the bottom line.
            val row = off + (if (bottomUp) height - 1 - y else y) * rowSize
            for (x in 0 until width) {
                val p = row + x * bpp
                var b = bytes[p].toInt() and 0xff
                var g = bytes[p + 1].toInt() and 0xff
                var r = bytes[p + 2].toInt() and 0xff
                // Format 139273 leaves its fourth byte unread and comes out fully opaque.
                val a = if (hasAlpha || premultiplied) bytes[p + 3].toInt() and 0xff else 0xff
                // Undoes premultiplication: with alpha 128, a stored blue of 100 becomes
                // 100*255/128 = 199; alpha 0 and 255 skip the division, and min clamps results
                // above 255.
                if (premultiplied && a in 1..254) {
                    b = min(255, b * 255 / a)
                    g = min(255, g * 255 / a)
                    r = min(255, r * 255 / a)
                }
                pixels[y * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Walks EMF+ records between start and end, each with a 12-byte header of type, flags, size
     * and data size, and returns how many records had a type in emfPlusObjectTypes.
     */
    private fun scanRecords(
        bytes: ByteArray,
        bb: ByteBuffer,
        start: Int,
        end: Int,
        best: LargestBitmapHolder,
        emfPlus: HashMap<Int, ByteArrayOutputStream>,
        emfPlusExpected: HashMap<Int, Int>,
        depth: Int
    ): Int {
        var records = 0
        var off = start
        while (off + 12 <= end) {
            val type = bb.getShort(off).toInt() and 0xffff
            val flags = bb.getShort(off + 2).toInt() and 0xffff
            val size = bb.getInt(off + 4)
            val dataSize = bb.getInt(off + 8)
            // An undersized or overrunning record ends the scan and returns the count so far.
            if (size < 12 || off.toLong() + size > end) return records
            if (type == 16392) {
                // The low flag byte picks the stream whose chunks are joined, bit 15 marks a chunk
                // that later records continue, and bits 8 to 14 hold the object type, of which
                // only 5 is handled.
                val streamId = flags and 0xff
                val continuing = (flags and 0x8000) != 0
                if (((flags shr 8) and 0x7f) == 5) {
                    if (continuing) {
                        // A continued chunk carries the full object size at offset 12 and its data
                        // from offset 16; chunks without a total from 1 to 0x10000000 are dropped.
                        val totalSize = if (size >= 16) bb.getInt(off + 12) else 0
                        val chunk = minOf(dataSize - 4, size - 16)
                        if (chunk > 0 && totalSize in 1..0x10000000) {
                            val os = emfPlus.getOrPut(streamId) { ByteArrayOutputStream(minOf(totalSize, chunk)) }
                            emfPlusExpected[streamId] = totalSize
                            os.write(bytes, off + 16, chunk)
                            // Once the joined bytes reach the total, the stream is cleared and the
                            // whole object is decoded, so a later chunk with the same id starts a
                            // fresh buffer.
                            if (os.size() >= totalSize) {
                                val complete = os.toByteArray()
                                emfPlus.remove(streamId); emfPlusExpected.remove(streamId)
                                processEmfPlusRecord(complete, 0, complete.size, best, depth)
                            }
                        }
                    } else {
                        // A chunk without bit 15 closes a pending stream by appending its data;
                        // with no pending stream, it is a whole object and is decoded in place.
                        val os = emfPlus.remove(streamId)
                        val length = minOf(dataSize, size - 12).coerceAtLeast(0)
                        if (os != null) {
                            os.write(bytes, off + 12, length)
                            val complete = os.toByteArray()
                            emfPlusExpected.remove(streamId)
                            processEmfPlusRecord(complete, 0, complete.size, best, depth)
                        } else processEmfPlusRecord(bytes, off + 12, length, best, depth)
                    }
                }
            } else if (type in emfPlusObjectTypes) records++
            off += size
        }
        return records
    }

    /**
     * Keeps the bitmap with the largest area and recycles the loser. For example, a 100x50 bitmap
     * (5000) replaces a 60x80 one (4800), while a second 100x50 is recycled because only a
     * strictly larger area wins.
     */
    private class LargestBitmapHolder(var bitmap: Bitmap? = null, var area: Long = 0, var source: String = "") {
        fun offer(candidate: Bitmap?, src: String) {
            if (candidate == null) return
            val candidateArea = candidate.width.toLong() * candidate.height
            if (candidateArea > area) {
                bitmap?.recycle(); bitmap = candidate; area = candidateArea; source = src
            } else candidate.recycle()
        }
    }

    /**
     * Only these EMF record types add to recordCount; other types are walked over without
     * counting.
     */
    private val emfRecordTypes = setOf(
        2,3,4,5,6,7,8,29,42,43,44,45,46,47,54,55,56,57,62,63,64,83,84,85,86,87,88,89,
        90,91,92,96,97
    )
    /**
     * Record type 16392, which carries objects, is decoded by scanRecords instead of being
     * counted.
     */
    private val emfPlusObjectTypes = (16394..16409).toSet() + setOf(16412, 16438)
}
