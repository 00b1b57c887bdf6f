/*
 * Tests the crash guard, the Safe Mode store and the Dropbox sign-in module under Robolectric.
 * Application.onCreate installs the guard, which decides for each exception whether to pass it to
 * the earlier handler and whether to record it; the recorded crashes drive the Safe Mode status.
 * The Dropbox test starts AuthActivity, sets its static result and resumes the activity, then
 * consumes the credential.
 */
package com.telsavex

import android.content.Intent
import com.dropbox.core.android.AuthActivity
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafeModeAndDropboxTest {
  private val js = Js()

  @After
  fun forgetSignIn() {
    // AuthActivity.result is static, so it is cleared after each test to keep one test's sign-in
    // out of the next.
    AuthActivity.result = null
  }

  @Suppress("UNCHECKED_CAST")
  private fun status() = (js.call("LiteSafeMode", "getStatus") as JsPromise).value as Map<String, Any?>

  private fun nativeCrash() = (js.call("LiteExitInfo", "consumeNativeCrash") as JsPromise).value as String?

  @Test
  fun crashGuardRecordsCrashesAndSwallowsTaskManagerRaces() {
    val handedOn = mutableListOf<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
    // Running onCreate again installs the guard over the handler set just above, which then
    // receives whatever the guard passes on.
    RuntimeEnvironment.getApplication().onCreate()
    val guard = Thread.getDefaultUncaughtExceptionHandler()!!

    // A NullPointerException thrown from TaskService.executeTask is swallowed even when wrapped:
    // it is not handed on, not recorded and not counted.
    val race = NullPointerException("race").apply {
      stackTrace = arrayOf(StackTraceElement("expo.modules.taskManager.TaskService", "executeTask", "TaskService.kt", 1))
    }
    guard.uncaughtException(Thread.currentThread(), RuntimeException("wrapped", race))
    assertEquals(listOf<Throwable>(), handedOn)
    assertNull(nativeCrash())
    assertEquals(0, status()["recentCrashes"])

    val boom = IllegalStateException("boom")
    // An ordinary crash is handed on, written as a native crash report and counted, without yet
    // turning Safe Mode on.
    guard.uncaughtException(Thread.currentThread(), boom)
    assertEquals(listOf<Throwable>(boom), handedOn)
    assertEquals("boom", JSONObject(nativeCrash()!!)["message"])
    assertEquals(listOf(false, 1, "IllegalStateException: boom"), status().let { listOf(it["active"], it["recentCrashes"], it["lastCrash"]) })

    // A second recent crash turns Safe Mode on with reason auto, not yet marked as reported.
    guard.uncaughtException(Thread.currentThread(), IllegalStateException("again"))
    assertEquals(listOf(true, "auto", false), status().let { listOf(it["active"], it["reason"], it["reported"]) })

    // A new app version leaves Safe Mode when the status is read.
    shadowOf(js.context.packageManager).getInternalMutablePackageInfo(js.context.packageName).longVersionCode = 2
    assertEquals(listOf(false, 0), status().let { listOf(it["active"], it["recentCrashes"]) })
  }

  @Test
  fun safeModeIsSetReportedAndCleared() {
    js.call("LiteSafeMode", "setActive", true, "user")
    assertEquals(listOf(true, "user", false), status().let { listOf(it["active"], it["reason"], it["reported"]) })
    assertEquals(true, (status()["enteredAt"] as Double) > 0)
    js.call("LiteSafeMode", "markReported")
    assertEquals(true, status()["reported"])
    // clearCrashes resets the count after a crash is recorded directly in the store.
    app.nativebridge.SafeModeStore.instance.recordCrash(js.context, "X: y")
    js.call("LiteSafeMode", "clearCrashes")
    assertEquals(0, status()["recentCrashes"])
    // Turning Safe Mode off resolves true and leaves the earlier reason in place.
    assertEquals(true, (js.call("LiteSafeMode", "setActive", false, null) as JsPromise).value)
    assertEquals(listOf(false, "user"), status().let { listOf(it["active"], it["reason"]) })
  }

  private fun dropbox(method: String, vararg args: Any?) = js.call("LiteDropboxAuth", method, *args) as JsPromise

  @Suppress("UNCHECKED_CAST")
  @Test
  fun dropboxSignInStartsAndHandsOverTheCredentialOnce() {
    val started = dropbox("startOAuth2PKCE", "telsavexappkey")
    // Starting sign-in resolves with neither a value nor an error code.
    assertEquals(listOf(null, null), listOf(started.code, started.value))
    assertEquals(AuthActivity::class.java.name, shadowOf(js.activity).nextStartedActivity.component!!.className)

    // Sign-in ended without an answer: the resume reads none.
    js.controller.pause().resume()
    assertNull(dropbox("consumeCredential").value)

    dropbox("startOAuth2PKCE", "telsavexappkey")
    // The credential map takes accessToken from the ACCESS_SECRET extra, and EXPIRES_AT comes back
    // as a double.
    AuthActivity.result = Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "access")
        .putExtra("UID", "42").putExtra("CONSUMER_KEY", "telsavexappkey").putExtra("REFRESH_TOKEN", "refresh")
        .putExtra("EXPIRES_AT", 1234L)
    js.controller.pause().resume()
    assertEquals(mapOf("accessToken" to "access", "refreshToken" to "refresh", "expiresAt" to 1234.0), dropbox("consumeCredential").value)
    // The credential is handed over once; a second consume gives null.
    assertNull(dropbox("consumeCredential").value)

    // A blank key fails before launching, and a key the manifest lacks fails when starting. With
    // the host destroyed, there is no activity to start from.
    assertEquals("DROPBOX_APP_KEY_MISSING", dropbox("startOAuth2PKCE", " ").code)
    assertEquals("DROPBOX_START_FAILED", dropbox("startOAuth2PKCE", "keynotinmanifest").code)
    js.context.onHostDestroy()
    assertEquals("DROPBOX_NO_ACTIVITY", dropbox("startOAuth2PKCE", "telsavexappkey").code)
  }
}
