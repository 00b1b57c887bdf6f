/* Stand-in for Google Play services' ModuleInstall (module install is the device's part); see README. */
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

public class ModuleInstall {
  public static ModuleInstallClient getClient(Context context) {
    return new ModuleInstallClient();
  }
}
