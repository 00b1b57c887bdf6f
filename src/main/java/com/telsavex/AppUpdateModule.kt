/*
 * Registers a React Native module named LiteAppUpdate that defines no bridge methods of its own.
 */
package com.telsavex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class AppUpdateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LiteAppUpdate"
}
