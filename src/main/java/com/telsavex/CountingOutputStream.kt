package com.telsavex

import java.io.BufferedOutputStream
import java.io.FilterOutputStream
import java.util.concurrent.atomic.AtomicLong

/** Passes writes through to [stream] and adds the number of bytes written to [total]. */
class CountingOutputStream(
  private val total: AtomicLong,
  stream: BufferedOutputStream
) : FilterOutputStream(stream) {

  /**
   * Overridden because FilterOutputStream's default array write goes byte by byte. Only length is
   * counted, not buffer size.
   */
  override fun write(buffer: ByteArray, offset: Int, length: Int) {
    out.write(buffer, offset, length)
    // Counted after the write returns, so a throwing write adds nothing.
    total.addAndGet(length.toLong())
  }

  override fun write(byte: Int) {
    out.write(byte)
    total.incrementAndGet()
  }
}
