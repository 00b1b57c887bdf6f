/*
 * Starts the app under Robolectric through Js and checks its wiring: the Application class, the
 * crash handler it installs, a resumed MainActivity with its theme, the native modules in order,
 * and the React context's current activity.
 */
package com.telsavex

import com.telsavex.host.Js
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appStartsWithEveryModule() {
    val js = Js()
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith("com.telsavex.MainApplication"))
    assertTrue(js.activity.isResumed)
    assertEquals(0x7f13000a, ReflectionHelpers.callInstanceMethod<Int>(js.activity, "getThemeResId"))
    // The list is compared in order, so adding or reordering a module breaks this assertion.
    assertEquals(
        listOf("PdfToImage", "PageTools", "SafeZip", "LiteExitInfo", "LiteBoundedOcr", "LiteTrialDevice",
            "LiteAppUpdate", "LiteSafeMode", "NearbyTransfer", "LiteVoiceAssistant", "LiteImageOptimizer",
            "LiteMeetingTranscriber", "LiteOfflineVoice", "LiteDropboxAuth"),
        js.context.nativeModules.map { it.name })
    assertEquals(js.activity, js.context.currentActivity)
  }
}
