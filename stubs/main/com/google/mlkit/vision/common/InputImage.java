/* Stand-in for ML Kit's InputImage; see README. */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /** The stand-in recognizer reads upright bitmaps only, as the app hands them (rotation 0). */
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    if (rotationDegrees != 0) throw new IllegalArgumentException("Only rotation 0 is supported");
    return new InputImage(bitmap);
  }

  public Bitmap getBitmapInternal() {
    return bitmap;
  }
}
