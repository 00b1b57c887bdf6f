/*
 * Starts the application process. It builds the React Native host from the auto-linked packages
 * plus the app's own native packages, installs a crash handler before native libraries load, and
 * passes lifecycle events to Expo's dispatcher. It also asks Google Play services to install the
 * ML Kit text and barcode modules. The crash handler writes a report and a safe-mode record for
 * each uncaught crash, except null-pointer crashes raised from expo task manager code, which it
 * logs and drops.
 */
package com.telsavex

import android.app.Application
import android.content.res.Configuration
import android.util.Log
import app.nativebridge.ImageOptimizerPackage
import app.nativebridge.NativeCrashReporter
import app.nativebridge.NativeModulesPackage
import app.nativebridge.PageToolsPackage
import app.nativebridge.SafeModeStore
import app.nativebridge.SafeZipPackage
import app.nativebridge.DropboxAuthPackage
import app.nativebridge.VoiceAssistantPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        // Starts from the auto-linked package list and appends the app's own packages; names with
        // no import here resolve from com.telsavex.
        override fun getPackages(): List<ReactPackage> {
          val packages = PackageList(this).packages
          packages.add(PdfToImagePackage())
          packages.add(PageToolsPackage())
          packages.add(SafeZipPackage())
          packages.add(NativeModulesPackage())
          packages.add(NearbyTransferPackage())
          packages.add(VoiceAssistantPackage())
          packages.add(ImageOptimizerPackage())
          packages.add(MeetingTranscriberPackage())
          packages.add(OfflineVoicePackage())
          packages.add(DropboxAuthPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        override fun getUseDeveloperSupport(): Boolean = false

        // Runs on the old architecture with Hermes as the JavaScript engine.
        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      })

  /**
   * Each read builds the host through ReactNativeHostWrapper.createReactHost from the same
   * reactNativeHost.
   */
  override val reactHost: ReactHost
      get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()

    // Record uncaught crashes, except the known expo-task-manager background-job race.
    installBackgroundTaskCrashGuard()

    // The crash handler is installed before this call, so a crash during library loading or Expo
    // startup is already recorded.
    SoLoader.init(this, false)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)

    // Failures here are ignored so startup never crashes.
    initMlKitDetectors()
  }

  // Swallows crashes whose cause chain hits expo.modules.taskManager.*; every other crash is
  // recorded and handed on to the previous default handler.
  private fun installBackgroundTaskCrashGuard() {
    // The handler in place before this call is captured so that non-matching crashes continue to
    // it; if there was none, recording the crash is the last step.
    val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      if (hasTaskManagerCrashCause(throwable)) {
        Log.w(
          "MainApplication",
          "Swallowed a known expo-task-manager background-job race (see MainApplication.kt installBackgroundTaskCrashGuard) -- " +
            "the missed backup check will be retried on the next scheduled or foreground check.",
          throwable
        )
        // For a matched crash, neither the report, the safe-mode record nor the previous handler
        // runs.
        return@setDefaultUncaughtExceptionHandler
      }
      NativeCrashReporter.instance.writeCrashReport(this, thread, throwable)
      // The message is cut to 200 characters, and a null message leaves only the class name and
      // the colon.
      SafeModeStore.instance.recordCrash(this, "${throwable.javaClass.simpleName}: ${(throwable.message ?: "").take(200)}")
      previousHandler?.uncaughtException(thread, throwable)
    }
  }

  // True if a NullPointerException within the first 8 levels of the cause chain has a frame
  // in expo.modules.taskManager.*.
  private fun hasTaskManagerCrashCause(throwable: Throwable?): Boolean {
    var current = throwable
    var chains = 0
    // Stopping after 8 causes keeps a chain that loops back on itself from being walked forever.
    while (current != null && chains < 8) {
      // Only NullPointerException counts; other exception types from the same code are treated as
      // ordinary crashes.
      val isTaskManagerFrame = current is NullPointerException &&
        current.stackTrace.any { it.className.contains("expo.modules.taskManager.") }
      if (isTaskManagerFrame) return true
      if (current.cause === current) break
      current = current.cause
      chains += 1
    }
    return false
  }

  private fun initMlKitDetectors() {
    try {
      val request = ModuleInstallRequest.newBuilder()
          .addApi(TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS))
          .addApi(BarcodeScanning.getClient())
          .build()
      // installModules returns without waiting and its result is not observed, so a failed
      // download goes unreported here.
      ModuleInstall.getClient(this).installModules(request)
    } catch (_: Throwable) {
    }
  }
}
