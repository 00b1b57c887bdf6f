/*
 * Stand-in for Google Play services' ModuleInstallClient; see README. The ML Kit stand-in runs in
 * this process (it hands images to tesseract), so there is no module to download and the install
 * completes at once.
 */
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ModuleInstallClient {
  public Task<Void> installModules(ModuleInstallRequest request) {
    return Tasks.forResult(null);
  }
}
