/* Stand-in for ML Kit's BarcodeScanner; the app only asks for its module to be installed. See README. */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.common.api.OptionalModuleApi;

public interface BarcodeScanner extends OptionalModuleApi {
}
