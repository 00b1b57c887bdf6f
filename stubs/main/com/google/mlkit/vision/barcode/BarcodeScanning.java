/* Stand-in for ML Kit's BarcodeScanning; see README. */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.common.Feature;

public class BarcodeScanning {
  public static BarcodeScanner getClient() {
    return () -> new Feature[0];
  }
}
