/*
 * Registers the LiteOfflineVoice native module with React Native and contributes no view managers.
 */
package com.telsavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class OfflineVoicePackage : ReactPackage {
  /**
   * Each call builds a fresh OfflineVoiceModule for the given context.
   */
  override fun createNativeModules(
      context: ReactApplicationContext,
  ): List<NativeModule> =
      listOf(OfflineVoiceModule(context))

  override fun createViewManagers(
      context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
