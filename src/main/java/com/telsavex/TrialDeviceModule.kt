/*
 * Registers a React Native module named LiteTrialDevice that defines no bridge methods of its own.
 */
package com.telsavex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class TrialDeviceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LiteTrialDevice"
}
