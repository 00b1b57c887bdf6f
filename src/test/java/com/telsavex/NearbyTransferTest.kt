/*
 * Robolectric tests for the NearbyTransfer bridge module, run as two phones in one process. This
 * phone goes through the test JavaScript host, while a second React context carries its own module
 * instance and records its events. Helpers grant permissions, fake Play services and Bluetooth,
 * and pump the main looper until an expected event arrives.
 */
package com.telsavex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import com.telsavex.host.TestFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class NearbyTransferTest {
  private val js = Js()
  /**
   * Every nearby permission that the module reports as required, in the order it returns them.
   */
  private val nearby = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.NEARBY_WIFI_DEVICES)

  /** The other phone: its own React context with the NearbyTransfer module, and its JS listener. */
  private val otherEvents = CopyOnWriteArrayList<Pair<String, Any?>>()
  /**
   * The second context shares the host's Android context. Its listener fills otherEvents, a
   * copy-on-write list, so idleUntil can scan it while events are appended.
   */
  private val other = ReactApplicationContext(js.context).let { ctx ->
    ctx.initializeWithInstance(NearbyTransferPackage().createNativeModules(ctx))
    ctx.addJSEventListener { name, data -> otherEvents.add(name to data) }
    ctx.getNativeModule("NearbyTransfer")!!
  }

  private fun mine(method: String, vararg args: Any?) = js.call("NearbyTransfer", method, *args) as JsPromise
  /**
   * Calls on the other phone are begun and then awaited, unlike mine, which reads the promise as
   * it is returned.
   */
  private fun theirs(method: String, vararg args: Any?) = (js.begin(other, method, *args) as JsPromise).await()

  @Suppress("UNCHECKED_CAST")
  private fun value(p: JsPromise) = p.value as Map<String, Any?>

  private fun ready(playServices: Boolean = true, bluetooth: Boolean = true) {
    // Play services counts as present once a package with its name is installed, and Bluetooth is
    // switched on through the default adapter.
    if (playServices) shadowOf(js.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    if (bluetooth) BluetoothAdapter.getDefaultAdapter().enable()
  }

  /** Idles the main looper until an event of that name (and, when given, that payload) has come; returns the newest. */
  private fun idleUntil(events: List<Pair<String, Any?>>, name: String, payloadId: Any? = null): Map<*, *> {
    val matches = { e: Pair<String, Any?> -> e.first == name && (payloadId == null || (e.second as Map<*, *>)["payloadId"] == payloadId) }
    // Fails after 20 seconds with an IllegalStateException that names the event, idling the looper
    // and sleeping 5 ms between scans.
    val end = System.currentTimeMillis() + 20_000
    while (events.none(matches)) {
      check(System.currentTimeMillis() < end) { "no $name" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return events.last(matches).second as Map<*, *>
  }

  @Test
  fun permissionsAreCheckedAndRequestedThroughTheActivity() {
    assertEquals(mapOf("required" to nearby, "missing" to nearby, "granted" to false), mine("getRequiredPermissions").value)
    shadowOf(js.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    // Only the listed permissions are checked: SCAN is granted, so just CONNECT is missing.
    assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), value(mine("checkPermissions", listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)))["missing"])

    val request = js.begin("NearbyTransfer", "requestNearbyPermissions") as JsPromise
    // A second request made while the first is pending is rejected at once.
    assertEquals("request_in_flight", mine("requestPermissions", listOf(Manifest.permission.BLUETOOTH_CONNECT)).code)
    val asked = shadowOf(js.activity).lastRequestedPermission
    // SCAN is already granted, so only the other three permissions are asked for.
    assertEquals(nearby.drop(1), asked.requestedPermissions.toList())
    js.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
    // The answers are grant, deny, grant, so ADVERTISE is the one denied and the request as a
    // whole fails.
    assertEquals(mapOf("granted" to false, "neverAskAgain" to true, "denied" to listOf(Manifest.permission.BLUETOOTH_ADVERTISE)), request.await().value)

    // Destroying the host leaves no activity to ask, so later requests fail with no_activity.
    js.context.onHostDestroy()
    assertEquals("no_activity", mine("requestPermissions", listOf(Manifest.permission.BLUETOOTH_CONNECT)).code)
  }

  @Test
  fun availabilityFollowsPlayServicesAndRadios() {
    shadowOf(js.activity.application).grantPermissions(*nearby.toTypedArray())
    assertEquals("Google Play services is not installed on this phone.", value(mine("checkNearbyAvailability"))["message"])
    // Play services is now present but Bluetooth is off, so the message changes and advertising is
    // refused.
    ready(bluetooth = false)
    assertEquals("Turn on Bluetooth on this phone, then try nearby transfer again.", value(mine("checkNearbyAvailability"))["message"])
    assertEquals("radios_disabled", mine("startAdvertising", "s").code)
    ready()
    assertEquals(mapOf("available" to true, "statusCode" to 0, "userResolvable" to false, "message" to "ok"), mine("checkNearbyAvailability").value)
  }

  @Test
  fun twoPhonesConnectAndTransferBytesAndFiles() {
    assertEquals("permissions_missing", mine("startDiscovery", "s").code)
    shadowOf(js.activity.application).grantPermissions(*nearby.toTypedArray())
    ready()
    assertEquals(true, mine("startAdvertising", "project-7").value)
    assertEquals(true, theirs("startDiscovery", "project-7").value)
    idleUntil(js.events, "NearbyTransfer:connected")
    idleUntil(otherEvents, "NearbyTransfer:connected")
    // Once the phones are connected, advertising and discovery are both reported off and the
    // session id is kept.
    assertEquals(mapOf("advertising" to false, "discovering" to false, "connected" to true, "sessionId" to "project-7"), mine("getTransferState").value)

    assertEquals(true, mine("sendBytes", "aGVsbG8=").value)
    // The receiver gets the same base64 text that was sent.
    assertEquals("aGVsbG8=", idleUntil(otherEvents, "NearbyTransfer:bytesReceived")["base64"])

    val dir = TestFiles.dir()
    // 200,000 bytes, each the low byte of its index, so any content mismatch shows in the
    // comparison below.
    val file = File(dir, "project.zip").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
    val sent = value(mine("sendFile", "file://$file"))
    assertEquals(200_000.0, sent["totalBytes"])
    assertEquals(sent["payloadId"], idleUntil(otherEvents, "NearbyTransfer:fileIncoming")["payloadId"])
    // Waits for this payload id to complete before the file is consumed.
    assertEquals(true, idleUntil(otherEvents, "NearbyTransfer:payloadComplete", sent["payloadId"])["isFile"])
    assertTrue(idleUntil(otherEvents, "NearbyTransfer:transferProgress", sent["payloadId"]).isNotEmpty())
    val received = value(theirs("consumeReceivedFile", sent["payloadId"], "$dir/in/copy.zip"))
    // The received file is written to the given path, which comes back as a file URI together with
    // its size.
    assertEquals(mapOf("path" to "file://$dir/in/copy.zip", "size" to 200_000.0), received)
    assertTrue(file.readBytes().contentEquals(File(dir, "in/copy.zip").readBytes()))

    assertEquals("file_missing", mine("sendFile", "$dir/none.zip").code)
    // A payload id that is not a number is rejected.
    assertEquals("bad_payload_id", theirs("consumeReceivedFile", "abc", "$dir/x").code)
    assertEquals(true, mine("disconnect").value)
    idleUntil(otherEvents, "NearbyTransfer:disconnected")
    // After disconnecting, sends fail with not_connected.
    assertEquals("not_connected", mine("sendBytes", "aGVsbG8=").code)
    assertEquals(true, theirs("cleanup").value)
  }

  @Test
  fun hmacAndSettingsScreens() {
    // The key is given as base64 and the message as plain text, and the digest comes back as 64
    // lowercase hex characters.
    assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
        mine("hmacSha256", "a2V5", "The quick brown fox jumps over the lazy dog").value)
    mine("openWirelessSettings")
    // nextStartedActivity returns the activity that the settings method just launched.
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(js.activity.application).nextStartedActivity.action)
    mine("openAppSettings")
    assertEquals("package:com.telsavex", shadowOf(js.activity.application).nextStartedActivity.dataString)
  }
}
