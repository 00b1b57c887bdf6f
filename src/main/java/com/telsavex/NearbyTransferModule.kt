/*
 * Connects two phones over Nearby Connections so they can exchange byte messages and one file over
 * a single point-to-point link, all driven from React Native JavaScript. JS first checks Play
 * services, the radios and the runtime permissions. Then one side calls startAdvertising with a
 * session name and the other calls startDiscovery with the same name. Discovery asks to connect
 * only to an endpoint whose advertised name equals that session, and both sides accept every
 * connection as soon as it is initiated. The Nearby callbacks update shared @Volatile state and
 * emit events prefixed "NearbyTransfer:". Received file payloads wait in a map until
 * consumeReceivedFile copies one to disk, and stopAllInternal resets everything before each new
 * advertise or discovery.
 */
package com.telsavex

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Nearby Connections transfer between two phones.
 *
 * The sender advertises the session name, and the receiver discovers and
 * connects to the endpoint advertising that exact name.
 */
class NearbyTransferModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    /**
     * Registers for host lifecycle events so that onHostDestroy can release a permission request
     * that will never be answered.
     */
    init {
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * Created lazily on first Nearby use, so calls that only check availability or permissions
     * never create the client.
     */
    private val connections: ConnectionsClient by lazy { Nearby.getConnectionsClient(reactContext) }

    /**
     * These become true only in the success listener of the Nearby task, and the stop helpers
     * check them to skip stop calls when nothing was started.
     */
    @Volatile private var advertising = false
    @Volatile private var discovering = false
    /**
     * Lets only one permission dialog be pending at a time; requestPermissionList rejects any
     * second request while this is set.
     */
    @Volatile private var permissionRequestInFlight = false
    /**
     * The session name: the sender advertises under it, and the receiver connects only to an
     * endpoint with exactly this name. It is null after stopAllInternal, which makes
     * onEndpointFound ignore every endpoint.
     */
    @Volatile private var sessionId: String? = null
    /**
     * Set when a connection is initiated, kept on a successful result, cleared on a failed result
     * or on disconnect. sendBytes and sendFile refuse to run while it is null, and
     * getTransferState reports connected whenever it is non-null.
     */
    @Volatile private var peerEndpointId: String? = null
    /**
     * -1 means no outgoing file; stopAllInternal cancels the payload only when this is 0 or more.
     */
    @Volatile private var outgoingPayloadId: Long = -1L
    /**
     * Id of the most recent incoming file payload, or -1. It marks payloadComplete events as
     * isFile and serves as the first fallback in consumeReceivedFile.
     */
    @Volatile private var incomingFilePayloadId: Long = -1L

    /**
     * Incoming file payloads keyed by id. The payload callback adds entries, consumeReceivedFile
     * removes them, and stopAllInternal clears them. The concurrent map lets these run without
     * extra locking.
     */
    private val receivedFiles = ConcurrentHashMap<Long, Payload>()

    /**
     * Advertiser and discoverer must use the same service id, so two phones find each other only
     * when both run an app with the same package name.
     */
    private val serviceId: String
        get() = "${reactContext.packageName}.transfer"

    @ReactMethod
    fun addListener(eventName: String) {
        // Required by React Native's NativeEventEmitter. The JS emitter owns
        // listener bookkeeping; this native module always sends all events.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // See addListener.
    }

    /**
     * Resolves a map and never rejects. For example, on API 33 or later "required" is
     * BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE and NEARBY_WIFI_DEVICES. "granted"
     * comes from a fresh missing-permission check.
     */
    @ReactMethod
    fun getRequiredPermissions(promise: Promise) {
        val required = requiredPermissions()
        val missing = missingPermissions()
        promise.resolve(
            Arguments.createMap().apply {
                putArray("required", Arguments.createArray().apply { required.forEach { pushString(it) } })
                putArray("missing", Arguments.createArray().apply { missing.forEach { pushString(it) } })
                putBoolean("granted", missingPermissions().isEmpty())
            },
        )
    }

    /**
     * Always resolves. When Play services reports SUCCESS but Wi-Fi is off, the result is
     * available false, statusCode -2, userResolvable true and the Wi-Fi message. The radio check
     * can block for RADIO_SETTLE_MS when Bluetooth first reads as off.
     */
    @ReactMethod
    fun checkNearbyAvailability(promise: Promise) {
        val google = GoogleApiAvailability.getInstance()
        val statusCode = google.isGooglePlayServicesAvailable(reactContext)
        // Disabled radios are user-fixable; they are only checked once Play
        // services itself is available.
        val radioMessage = if (statusCode == ConnectionResult.SUCCESS) radioReadinessMessage() else null
        val message = when {
            // A radio message can only exist when Play services returned SUCCESS, so it takes
            // precedence over the "ok" branch below it.
            radioMessage != null -> radioMessage
            statusCode == ConnectionResult.SUCCESS -> "ok"
            statusCode == ConnectionResult.SERVICE_MISSING ->
                "Google Play services is not installed on this phone."
            statusCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ->
                "Google Play services needs an update before nearby transfer can work."
            statusCode == ConnectionResult.SERVICE_DISABLED ->
                "Google Play services is disabled on this phone."
            statusCode == ConnectionResult.SERVICE_UPDATING ->
                "Google Play services is updating. Try again in a moment."
            else ->
                "Nearby transfer is unavailable on this phone."
        }
        promise.resolve(
            Arguments.createMap().apply {
                putBoolean("available", statusCode == ConnectionResult.SUCCESS && radioMessage == null)
                // -2 is the value reported when a radio problem, not Play services, makes nearby
                // transfer unavailable.
                putInt("statusCode", if (radioMessage != null) -2 else statusCode)
                // Disabled radios count as user-resolvable; otherwise Play services decides from
                // its own status code.
                putBoolean("userResolvable", radioMessage != null || google.isUserResolvableError(statusCode))
                putString("message", message)
            },
        )
    }

    @ReactMethod
    fun requestNearbyPermissions(promise: Promise) {
        // Asks only for the platform-required permissions that are not yet granted; when none are
        // missing it resolves granted without showing a dialog.
        requestPermissionList(missingPermissions(), promise)
    }

    @ReactMethod
    fun requestPermissions(names: ReadableArray, promise: Promise) {
        // Null entries are dropped and duplicates removed. Permissions that are already granted
        // are filtered out so the dialog asks only for the rest.
        val requested = (0 until names.size()).mapNotNull { index -> names.getString(index) }.distinct()
        requestPermissionList(
            requested.filterNot(::isGranted),
            promise,
        )
    }

    @ReactMethod
    fun checkPermissions(names: ReadableArray, promise: Promise) {
        // Same name handling as requestPermissions, but it only reports status and never opens a
        // dialog.
        val requested = (0 until names.size()).mapNotNull { index -> names.getString(index) }.distinct()
        val missing = requested.filterNot(::isGranted)
        promise.resolve(
            Arguments.createMap().apply {
                putArray("required", Arguments.createArray().apply { requested.forEach { pushString(it) } })
                putArray("missing", Arguments.createArray().apply { missing.forEach { pushString(it) } })
                putBoolean("granted", missing.isEmpty())
            },
        )
    }

    /**
     * The checks run in a fixed order. A pending request rejects first, even when nothing is
     * missing. An empty list then resolves as granted without needing an activity. Only after that
     * must a foreground PermissionAwareActivity exist.
     */
    private fun requestPermissionList(missing: List<String>, promise: Promise) {
        if (permissionRequestInFlight) {
            promise.reject("request_in_flight", "A permission request is already open.")
            return
        }
        if (missing.isEmpty()) {
            promise.resolve(
                Arguments.createMap().apply {
                    putBoolean("granted", true)
                    putBoolean("neverAskAgain", false)
                    putArray("denied", Arguments.createArray())
                },
            )
            return
        }
        val activity = currentActivity as? PermissionAwareActivity
        if (activity == null) {
            promise.reject("no_activity", "The app is not in the foreground.")
            return
        }
        // Rationale flags are captured before the dialog so the listener can compare them with the
        // flags after the user answers.
        val rationaleBefore = missing.associateWith(activity::shouldShowRequestPermissionRationale)
        val listener =
            PermissionListener { requestCode, permissions, grantResults ->
                if (requestCode != PERMISSION_REQUEST_CODE) return@PermissionListener false
                permissionRequestInFlight = false
                val denied =
                    permissions.indices.mapNotNull { index ->
                        if (index < grantResults.size && grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                            permissions[index]
                        } else {
                            null
                        }
                    }
                // A permission that had no rationale before and still has none
                // after being denied can no longer be requested from the app.
                val neverAskAgain =
                    denied.any { name ->
                        rationaleBefore[name] == false &&
                            !activity.shouldShowRequestPermissionRationale(name)
                    }
                // An interrupted request answers with empty arrays, which grants nothing.
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("granted", denied.isEmpty() && grantResults.isNotEmpty())
                        putBoolean("neverAskAgain", neverAskAgain)
                        putArray("denied", Arguments.createArray().apply { denied.forEach { pushString(it) } })
                    },
                )
                true
            }
        // Set just before the request is sent. It is cleared only by the matching listener call or
        // by onHostDestroy.
        permissionRequestInFlight = true
        activity.requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE, listener)
    }

    /**
     * A snapshot of the flags; it does not query Nearby itself.
     */
    @ReactMethod
    fun getTransferState(promise: Promise) {
        promise.resolve(
            Arguments.createMap().apply {
                putBoolean("advertising", advertising)
                putBoolean("discovering", discovering)
                putBoolean("connected", peerEndpointId != null)
                putString("sessionId", sessionId)
            },
        )
    }

    /**
     * Rejects when permissions are missing or a radio is off. stopAllInternal then drops any
     * previous session, connection, pending outgoing file and received files before the new
     * session name is stored. The session string itself is the advertised endpoint name.
     */
    @ReactMethod
    fun startAdvertising(session: String, promise: Promise) {
        if (missingPermissions().isNotEmpty()) {
            promise.reject("permissions_missing", "Nearby permissions have not been granted.")
            return
        }
        radioReadinessMessage()?.let {
            promise.reject("radios_disabled", it)
            return
        }
        stopAllInternal()
        sessionId = session
        val options = AdvertisingOptions.Builder().setStrategy(STRATEGY).build()
        // The catch covers exceptions thrown while the task is being set up. Asynchronous failures
        // reach the failure listener, so the promise is settled once in either path.
        try {
            connections
                .startAdvertising(session, serviceId, connectionLifecycle, options)
                .addOnSuccessListener {
                    advertising = true
                    emit("advertisingStarted", Arguments.createMap())
                    promise.resolve(true)
                }.addOnFailureListener { error ->
                    advertising = false
                    promise.reject("advertising_failed", nearbyFailureMessage(error, "start nearby sharing"), error)
                }
        } catch (error: Exception) {
            promise.reject("advertising_failed", nearbyFailureMessage(error, "start nearby sharing"), error)
        }
    }

    /**
     * Follows the same order as startAdvertising. The stored sessionId is what onEndpointFound
     * compares advertised names against.
     */
    @ReactMethod
    fun startDiscovery(session: String, promise: Promise) {
        if (missingPermissions().isNotEmpty()) {
            promise.reject("permissions_missing", "Nearby permissions have not been granted.")
            return
        }
        radioReadinessMessage()?.let {
            promise.reject("radios_disabled", it)
            return
        }
        stopAllInternal()
        sessionId = session
        val options = DiscoveryOptions.Builder().setStrategy(STRATEGY).build()
        try {
            connections
                .startDiscovery(serviceId, discoveryCallback, options)
                .addOnSuccessListener {
                    discovering = true
                    emit("discovering", Arguments.createMap())
                    promise.resolve(true)
                }.addOnFailureListener { error ->
                    discovering = false
                    promise.reject("discovery_failed", nearbyFailureMessage(error, "look for the sending phone"), error)
                }
        } catch (error: Exception) {
            promise.reject("discovery_failed", nearbyFailureMessage(error, "look for the sending phone"), error)
        }
    }

    /**
     * Sends one BYTES payload to the connected peer, which receives it as a "bytesReceived" event
     * carrying the same Base64 text. Malformed Base64 throws in decode and is rejected with the
     * raw exception message.
     */
    @ReactMethod
    fun sendBytes(base64: String, promise: Promise) {
        val endpointId = peerEndpointId
        if (endpointId == null) {
            promise.reject("not_connected", "No nearby connection is open.")
            return
        }
        try {
            val bytes = Base64.decode(base64, Base64.NO_WRAP)
            connections
                .sendPayload(endpointId, Payload.fromBytes(bytes))
                .addOnSuccessListener { promise.resolve(true) }
                .addOnFailureListener { error ->
                    promise.reject("send_failed", nearbyFailureMessage(error, "send transfer information"), error)
                }
        } catch (error: Exception) {
            promise.reject("send_failed", error.message, error)
        }
    }

    @ReactMethod
    fun sendFile(path: String, promise: Promise) {
        val endpointId = peerEndpointId
        if (endpointId == null) {
            promise.reject("not_connected", "No nearby connection is open.")
            return
        }
        try {
            val sourcePath = path.removePrefix("file://")
            val file = File(sourcePath)
            if (!file.exists()) {
                promise.reject("file_missing", "The backup file could not be found.")
                return
            }
            val payload = Payload.fromFile(file)
            outgoingPayloadId = payload.id
            val result =
                Arguments.createMap().apply {
                    putString("payloadId", payload.id.toString())
                    // File size is read before sending, so totalBytes reflects the file as it was
                    // when the payload was created.
                    putDouble("totalBytes", file.length().toDouble())
                }
            connections
                .sendPayload(endpointId, payload)
                .addOnSuccessListener {
                    promise.resolve(result)
                }.addOnFailureListener { error ->
                    payload.close()
                    promise.reject("send_failed", nearbyFailureMessage(error, "send the project file"), error)
                }
        } catch (error: Exception) {
            promise.reject("send_failed", error.message, error)
        }
    }

    /**
     * Each payload can be consumed only once because it is removed from the map. For example, if
     * JS passes "123" but only id 456 is stored and 456 is the last incoming file, the 456 payload
     * is copied.
     */
    @ReactMethod
    fun consumeReceivedFile(payloadId: String, destinationPath: String, promise: Promise) {
        try {
            val id = payloadId.toLongOrNull()
            if (id == null) {
                promise.reject("bad_payload_id", "Invalid payload id.")
                return
            }
            // Fall back to the last incoming file, then to any received file.
            val payload =
                receivedFiles.remove(id)
                    ?: receivedFiles.remove(incomingFilePayloadId)
                    ?: receivedFiles.keys.firstOrNull()?.let { receivedFiles.remove(it) }
            if (payload == null) {
                promise.reject("payload_missing", "The received file is no longer available.")
                return
            }
            // Null when the stored payload is not a file payload.
            val filePayload = payload.asFile()
            if (filePayload == null) {
                promise.reject("payload_unreadable", "The received file could not be read.")
                return
            }
            val destination = File(destinationPath.removePrefix("file://"))
            // Missing parent directories are created; a failure to create them surfaces as a copy
            // failure below.
            destination.parentFile?.mkdirs()

            // Try the most streamable representation first.
            val copied =
                copyFromDescriptor(filePayload, destination) ||
                    copyFromUri(filePayload, destination) ||
                    copyFromJavaFile(filePayload, destination)
            if (!copied) {
                promise.reject("payload_unreadable", "The received file could not be opened.")
                return
            }
            promise.resolve(
                Arguments.createMap().apply {
                    putString("path", android.net.Uri.fromFile(destination).toString())
                    putDouble("size", destination.length().toDouble())
                },
            )
        } catch (error: Exception) {
            promise.reject("consume_failed", error.message, error)
        }
    }

    /**
     * Clears the peer right away instead of waiting for onDisconnected. Errors from Nearby are
     * swallowed, and advertising, discovery and received files are left as they are.
     */
    @ReactMethod
    fun disconnect(promise: Promise) {
        peerEndpointId?.let { endpointId -> runCatching { connections.disconnectFromEndpoint(endpointId) } }
        peerEndpointId = null
        promise.resolve(true)
    }

    @ReactMethod
    /**
     * Computes HMAC-SHA256 of the UTF-8 message with the Base64-encoded key
     * and resolves it as lowercase hex.
     */
    fun hmacSha256(keyBase64: String, message: String, promise: Promise) {
        try {
            // The key uses the same Base64 flags as sendBytes. Each MAC byte becomes two lowercase
            // hex digits, giving 64 characters for SHA-256.
            val key = Base64.decode(keyBase64, Base64.NO_WRAP)
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            promise.resolve(mac.doFinal(message.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) })
        } catch (error: Exception) {
            promise.reject("hmac_failed", error.message, error)
        }
    }

    /**
     * Resolves true after the same full reset that precedes each new session.
     */
    @ReactMethod
    fun cleanup(promise: Promise) {
        stopAllInternal()
        promise.resolve(true)
    }

    @ReactMethod
    fun openWirelessSettings(promise: Promise) {
        try {
            val intent =
                android.content.Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // Starting from an application context rather than an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject(
                "wireless_settings_failed",
                "Could not open wireless settings.",
                error,
            )
        }
    }

    @ReactMethod
    fun openAppSettings(promise: Promise) {
        try {
            val intent =
                android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .apply {
                        // The "package" URI makes the settings screen open on this app's own
                        // details page.
                        data =
                            android.net.Uri.fromParts(
                                "package",
                                reactContext.packageName,
                                null,
                            )
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("settings_failed", error.message, error)
        }
    }

    override fun onHostResume() = Unit

    override fun onHostPause() = Unit

    // A permission dialog of a destroyed activity never answers, so it no longer blocks requests.
    override fun onHostDestroy() {
        permissionRequestInFlight = false
    }

    /**
     * Nearby is shut down before the React instance goes away, because events can no longer be
     * delivered after that.
     */
    override fun onCatalystInstanceDestroy() {
        stopAllInternal()
        super.onCatalystInstanceDestroy()
    }

    override fun getName(): String = "NearbyTransfer"

    /**
     * Used for every accepted connection, both advertised and requested.
     */
    private val payloadCallback =
        object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                when (payload.type) {
                    // Byte payloads arrive complete and are forwarded to JS at once as Base64.
                    Payload.Type.BYTES ->
                        payload.asBytes()?.let { bytes ->
                            emit(
                                "bytesReceived",
                                Arguments.createMap().apply {
                                    putString("endpointId", endpointId)
                                    putString(
                                        "base64",
                                        Base64.encodeToString(bytes, Base64.NO_WRAP),
                                    )
                                },
                            )
                        }
                    // A file payload is announced when it starts arriving. Its contents are
                    // complete only after the SUCCESS update, and until then it is held in
                    // receivedFiles for consumeReceivedFile.
                    Payload.Type.FILE -> {
                        incomingFilePayloadId = payload.id
                        receivedFiles[payload.id] = payload
                        emit(
                            "fileIncoming",
                            Arguments.createMap().apply {
                                putString("endpointId", endpointId)
                                putString("payloadId", payload.id.toString())
                            },
                        )
                    }
                    else -> Unit
                }
            }

            // Updates arrive for both outgoing and incoming payloads. Statuses not listed here are
            // ignored.
            override fun onPayloadTransferUpdate(
                endpointId: String,
                update: PayloadTransferUpdate,
            ) {
                when (update.status) {
                    PayloadTransferUpdate.Status.IN_PROGRESS ->
                        emit(
                            "transferProgress",
                            Arguments.createMap().apply {
                                putString("endpointId", endpointId)
                                putString("payloadId", update.payloadId.toString())
                                putDouble("bytesTransferred", update.bytesTransferred.toDouble())
                                putDouble("totalBytes", update.totalBytes.toDouble())
                            },
                        )
                    PayloadTransferUpdate.Status.SUCCESS ->
                        emit(
                            "payloadComplete",
                            Arguments.createMap().apply {
                                putString("endpointId", endpointId)
                                putString("payloadId", update.payloadId.toString())
                                putDouble("totalBytes", update.totalBytes.toDouble())
                                // True only for the last incoming file. On the sending phone, an
                                // outgoing file's completion reports false unless that phone has
                                // also received a file.
                                putBoolean(
                                    "isFile",
                                    update.payloadId == incomingFilePayloadId,
                                )
                            },
                        )
                    PayloadTransferUpdate.Status.FAILURE ->
                        emitError("payload", "The transfer failed part-way through.")
                    PayloadTransferUpdate.Status.CANCELED ->
                        emit("cancelled", Arguments.createMap())
                }
            }
        }

    /**
     * Shared by advertising, which handles incoming requests, and by discovery's
     * requestConnection, so both sides pass through the same steps.
     */
    private val connectionLifecycle =
        object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(
                endpointId: String,
                info: ConnectionInfo,
            ) {
                peerEndpointId = endpointId
                emit(
                    "connecting",
                    Arguments.createMap().apply {
                        putString("endpointId", endpointId)
                        putString("endpointName", info.endpointName)
                    },
                )
                // Every initiated connection is accepted immediately, without a confirmation step,
                // and then uses payloadCallback.
                connections.acceptConnection(endpointId, payloadCallback)
            }

            override fun onConnectionResult(
                endpointId: String,
                result: ConnectionResolution,
            ) {
                // The peer set at initiation stays only for a connection that succeeded.
                if (result.status.statusCode != ConnectionsStatusCodes.STATUS_OK && peerEndpointId == endpointId) peerEndpointId = null
                when (result.status.statusCode) {
                    // Once connected, advertising and discovery stop, so no further peers are
                    // found or accepted.
                    ConnectionsStatusCodes.STATUS_OK -> {
                        peerEndpointId = endpointId
                        stopAdvertisingInternal()
                        stopDiscoveryInternal()
                        emit(
                            "connected",
                            Arguments.createMap().apply {
                                putString("endpointId", endpointId)
                            },
                        )
                    }
                    ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED ->
                        emitError("connection", "The other phone rejected the connection.")
                    ConnectionsStatusCodes.STATUS_ERROR ->
                        emitError(
                            "connection",
                            "Could not connect to the other phone. Move them closer and try again.",
                        )
                    else -> emitError("connection", "Could not connect to the other phone.")
                }
            }

            // Only the current peer is cleared; a disconnect from another endpoint still emits the
            // event.
            override fun onDisconnected(endpointId: String) {
                if (peerEndpointId == endpointId) peerEndpointId = null
                emit(
                    "disconnected",
                    Arguments.createMap().apply {
                        putString("endpointId", endpointId)
                    },
                )
            }
        }

    /**
     * Used by startDiscovery to pick out the sender by its session name.
     */
    private val discoveryCallback =
        object : EndpointDiscoveryCallback() {
            // Takes the module explicitly because it is called from inside a listener lambda
            // nested in this object.
            private fun reportNearbyFailure(module: NearbyTransferModule, error: Exception) {
                module.emitError("connection", module.nearbyFailureMessage(error, "reach the sending phone"))
            }

            override fun onEndpointFound(
                endpointId: String,
                info: DiscoveredEndpointInfo,
            ) {
                // A null sessionId means no session is active, so found endpoints are ignored.
                val expectedName = sessionId ?: return
                if (info.endpointName != expectedName) return
                emit(
                    "endpointFound",
                    Arguments.createMap().apply {
                        putString("endpointId", endpointId)
                        putString("endpointName", info.endpointName)
                    },
                )
                // The session name is also sent as this phone's own endpoint name, so the
                // advertiser's "connecting" event shows the same session string.
                connections
                    .requestConnection(expectedName, endpointId, connectionLifecycle)
                    .addOnFailureListener { reportNearbyFailure(this@NearbyTransferModule, it) }
            }

            override fun onEndpointLost(endpointId: String) {
                emit(
                    "endpointLost",
                    Arguments.createMap().apply {
                        putString("endpointId", endpointId)
                    },
                )
            }
        }

    /**
     * Codes are grouped into four advice messages. Any other code, or an exception that is not an
     * ApiException, gets the generic message built from action: "send the project file" becomes
     * "Could not send the project file. Keep both phones unlocked and close together, then try
     * again."
     */
    private fun nearbyFailureMessage(error: Exception, action: String): String {
        // Maps Nearby Connections status codes to user-facing advice.
        val code = (error as? ApiException)?.statusCode
        return when (code) {
            8007, 8000 ->
                "Turn on Bluetooth and Wi-Fi on both phones, keep them close, and try again."
            8025 ->
                "Turn on Location on this phone for nearby device discovery, then try again."
            8029, 8036, 8034, 8037, 8038, 8039 ->
                "Nearby permission is missing. Allow nearby devices for this app, then try again."
            8001, 8002, 8008 ->
                "Another nearby transfer is already active. Close it and try again."
            else -> "Could not $action. Keep both phones unlocked and close together, then try again."
        }
    }

    /**
     * A Bluetooth state of null, meaning unreadable, is not reported as off. For example, null
     * Bluetooth with Wi-Fi on yields null, which means ready.
     */
    private fun radioReadinessMessage(): String? {
        val bluetooth = bluetoothEnabled()
        val wifi = wifiEnabled()
        return when {
            bluetooth == false && !wifi ->
                "Turn on Bluetooth and Wi-Fi on both phones, then try nearby transfer again."
            bluetooth == false ->
                "Turn on Bluetooth on this phone, then try nearby transfer again."
            !wifi ->
                "Turn on Wi-Fi on this phone, then try nearby transfer again. Internet is not required."
            else -> null
        }
    }

    /**
     * Events are dropped when no React instance is active; every name is prefixed so JS listens
     * for "NearbyTransfer:connected" and so on.
     */
    private fun emit(eventName: String, payload: WritableMap) {
        if (!reactContext.hasActiveCatalystInstance()) return
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("NearbyTransfer:$eventName", payload)
    }

    /**
     * All failures reach JS as one "transferFailed" event, and stage tells connection errors apart
     * from payload errors.
     */
    private fun emitError(stage: String, message: String) {
        emit(
            "transferFailed",
            Arguments.createMap().apply {
                putString("stage", stage)
                putString("message", message)
            },
        )
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(reactContext, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Traced by API level: below 31 the list is ACCESS_FINE_LOCATION only. Levels 31 and 32 get
     * the three Bluetooth permissions plus ACCESS_FINE_LOCATION. From 33 on, the three Bluetooth
     * permissions plus NEARBY_WIFI_DEVICES.
     */
    private fun requiredPermissions(): List<String> =
        buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }.distinct()

    private fun missingPermissions(): List<String> =
        requiredPermissions().filterNot(::isGranted)

    private fun bluetoothEnabled(): Boolean? {
        // A disabled reading is re-read once after a short pause before it is
        // reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            return null
        }
        val first = bluetoothEnabledReadOnce()
        if (first != false) return first
        // Blocks the calling thread, so a start call or availability check takes at least this
        // long whenever Bluetooth first reads as off.
        Thread.sleep(RADIO_SETTLE_MS)
        // A repeated false is the user-fixable case; null means the state
        // could not be read.
        return bluetoothEnabledReadOnce()
    }

    private fun bluetoothEnabledReadOnce(): Boolean? =
        try {
            val manager = reactContext.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // A missing manager or adapter reads as false, which means off.
            manager?.adapter?.isEnabled ?: false
        } catch (_: SecurityException) {
            null
        }

    private fun wifiEnabled(): Boolean =
        try {
            val manager =
                reactContext.applicationContext
                    .getSystemService(android.content.Context.WIFI_SERVICE) as? WifiManager
            // Any failure to read, including a missing manager or a SecurityException, counts as
            // Wi-Fi off.
            manager?.isWifiEnabled == true
        } catch (_: SecurityException) {
            false
        }

    /**
     * Stops the radios first, then cancels the outgoing file, then drops all endpoints, and only
     * then clears local state. Received files that were not consumed are discarded.
     */
    private fun stopAllInternal() {
        stopAdvertisingInternal()
        stopDiscoveryInternal()
        if (outgoingPayloadId >= 0) {
            runCatching { connections.cancelPayload(outgoingPayloadId) }
            outgoingPayloadId = -1L
        }
        runCatching { connections.stopAllEndpoints() }
        receivedFiles.clear()
        peerEndpointId = null
        incomingFilePayloadId = -1L
        sessionId = null
    }

    /**
     * Only calls Nearby when this module started advertising; errors from the stop call are
     * ignored.
     */
    private fun stopAdvertisingInternal() {
        if (advertising) {
            runCatching { connections.stopAdvertising() }
            advertising = false
        }
    }

    private fun stopDiscoveryInternal() {
        if (discovering) {
            runCatching { connections.stopDiscovery() }
            discovering = false
        }
    }

    /**
     * Streams through the payload's file descriptor; each "use" closes its resource even when the
     * copy fails.
     */
    private fun copyFromDescriptor(payload: Payload.File, destination: File): Boolean =
        runCatching {
            payload.asParcelFileDescriptor().use { descriptor ->
                FileInputStream(descriptor.fileDescriptor).use { input ->
                    FileOutputStream(destination).use { output -> input.copyTo(output) }
                }
            }
            true
        }.getOrDefault(false)

    /**
     * Fails over to false when there is no URI or the resolver returns no stream.
     */
    private fun copyFromUri(payload: Payload.File, destination: File): Boolean =
        runCatching {
            val uri = payload.asUri() ?: return@runCatching false
            reactContext.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            } ?: return@runCatching false
            true
        }.getOrDefault(false)

    /**
     * After a successful copy the received source file is deleted; the result of the delete is not
     * checked.
     */
    private fun copyFromJavaFile(payload: Payload.File, destination: File): Boolean =
        runCatching {
            val source = payload.asJavaFile() ?: return@runCatching false
            if (!source.canRead()) return@runCatching false
            source.copyTo(destination, overwrite = true)
            source.delete()
            true
        }.getOrDefault(false)

    companion object {
        // Matched in the permission listener so it answers only the request this module made.
        private const val PERMISSION_REQUEST_CODE = 7311
        private const val RADIO_SETTLE_MS = 400L
        // P2P_POINT_TO_POINT keeps a single explicit peer.
        private val STRATEGY = Strategy.P2P_POINT_TO_POINT
    }
}
