/* Stand-in for React Native's PermissionListener; see README. */
package com.facebook.react.modules.core;

public interface PermissionListener {
  /** True when this listener handled the result and can be dropped. */
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
