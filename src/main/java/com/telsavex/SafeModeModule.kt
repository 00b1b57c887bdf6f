/*
 * Exposes SafeModeStore to JavaScript as LiteSafeMode. Every bridge method forwards to the shared
 * store instance with the application context, and the three mutators resolve true once the store
 * call returns.
 */
package com.telsavex

import app.nativebridge.SafeModeStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Hands SafeModeStore's crash-loop state to JavaScript. */
class SafeModeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LiteSafeMode"

  /** getStatus already holds bridge-ready values (enteredAt as a double). */
  @Suppress("UNCHECKED_CAST")
  @ReactMethod
  fun getStatus(promise: Promise) {
    val status = SafeModeStore.instance.getStatus(reactApplicationContext) as Map<String, Any>
    // makeNativeMap copies the store's map into a bridge map, which JavaScript receives as a plain
    // object.
    promise.resolve(Arguments.makeNativeMap(status))
  }

  @ReactMethod
  fun setActive(active: Boolean, reason: String?, promise: Promise) {
    SafeModeStore.instance.setActive(reactApplicationContext, active, reason)
    // The promise carries no result from the store; true only signals that the call returned
    // without throwing.
    promise.resolve(true)
  }

  @ReactMethod
  fun markReported(promise: Promise) {
    SafeModeStore.instance.markReported(reactApplicationContext)
    promise.resolve(true)
  }

  @ReactMethod
  fun clearCrashes(promise: Promise) {
    SafeModeStore.instance.clearCrashes(reactApplicationContext)
    promise.resolve(true)
  }
}
