/*
 * A File predicate that keeps only entries where isFile is true.
 */
package com.telsavex

import java.io.File

object RegularFileFilter : (File) -> Boolean {

  override fun invoke(file: File): Boolean = file.isFile
}
