/*
 * Answers diagnostic queries from JavaScript with bridge maps: OS-recorded process exits, device
 * memory figures, and the crash record from NativeCrashReporter. getRecentExits and
 * getDeviceMemory resolve rather than reject, using an empty list or null when data is
 * unavailable.
 */
package com.telsavex

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import app.nativebridge.NativeCrashReporter

/**
 * Bridges OS process-exit diagnostics into React Native.
 *
 * - getRecentExits: ApplicationExitInfo records newer than the given epoch
 *   millis (API 30+; empty below).
 * - consumeNativeCrash: the crash record read by NativeCrashReporter.
 */
class ExitInfoModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "LiteExitInfo"

  @ReactMethod
  fun getRecentExits(sinceMillis: Double, maxRecords: Int, promise: Promise) {
    val result = Arguments.createArray()
    // getHistoricalProcessExitReasons exists only from API 30, so older devices get an empty
    // array.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      promise.resolve(result)
      return
    }
    try {
      val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // 0 or a negative count still asks for one record, and anything above 20 asks for 20.
      val limit = maxRecords.coerceIn(1, 20)
      // pid 0 requests exits of every process in this package.
      val records = am.getHistoricalProcessExitReasons(
        reactApplicationContext.packageName,
        0,
        limit
      )
      for (r in records) {
        // Only records strictly newer than sinceMillis pass, and 0 keeps them all. Because the
        // filter runs after the limit, fewer than maxRecords may come back.
        if (r.timestamp <= sinceMillis.toLong()) continue
        val e = Arguments.createMap()
        e.putDouble("timestamp", r.timestamp.toDouble())
        e.putString("reason", reasonName(r.reason))
        e.putInt("status", r.status)
        e.putInt("importance", r.importance)
        // pss and rss are in kilobytes; Longs travel as Double because bridge maps have no long
        // type.
        e.putDouble("pssKb", r.pss.toDouble())
        e.putDouble("rssKb", r.rss.toDouble())
        e.putString("description", (r.description ?: "").take(300))
        e.putString("process", r.processName ?: "")
        result.pushMap(e)
      }
    } catch (e: Exception) {
      // An unreadable history resolves as an empty list.
    }
    // After a caught failure, this resolves with any entries pushed before it.
    promise.resolve(result)
  }

  @ReactMethod
  fun getDeviceMemory(promise: Promise) {
    try {
      val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val info = ActivityManager.MemoryInfo()
      am.getMemoryInfo(info)
      val result = Arguments.createMap()
      result.putDouble("totalBytes", info.totalMem.toDouble())
      // memoryClass and largeMemoryClass are per-app heap limits in megabytes.
      result.putInt("memoryClassMb", am.memoryClass)
      result.putInt("largeMemoryClassMb", am.largeMemoryClass)
      result.putBoolean("isLowRamDevice", am.isLowRamDevice)
      result.putInt("sdk", Build.VERSION.SDK_INT)
      result.putString("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
      promise.resolve(result)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun consumeNativeCrash(promise: Promise) {
    promise.resolve(NativeCrashReporter.instance.readLastCrash(reactApplicationContext))
  }

  /**
   * An unlisted reason code comes through as UNKNOWN_ followed by its number.
   */
  private fun reasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_CRASH -> "CRASH_JAVA"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
    else -> "UNKNOWN_$reason"
  }
}
