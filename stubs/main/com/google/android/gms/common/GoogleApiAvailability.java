/*
 * Stand-in for Google Play services' GoogleApiAvailability (the device's Play services app);
 * see README. It answers from the device's state: whether the Play services package is installed
 * and enabled.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
  public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    try {
      boolean enabled = context.getPackageManager()
          .getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
      return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    } catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }

  /** The errors a user can fix by installing, updating or enabling Play services. */
  public boolean isUserResolvableError(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING
        || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || errorCode == ConnectionResult.SERVICE_DISABLED
        || errorCode == ConnectionResult.SERVICE_INVALID;
  }
}
