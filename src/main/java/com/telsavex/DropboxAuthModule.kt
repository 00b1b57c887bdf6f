/*
 * Runs Dropbox PKCE sign-in through the Dropbox Android SDK and hands the tokens to JavaScript in
 * two steps. startOAuth2PKCE launches the flow and resolves at once, before the user has signed
 * in. The first host resume after that reads the SDK's credential into pendingCredential, and
 * consumeCredential returns it once and clears it, so the order is: start, return to the app,
 * consume.
 */
package com.telsavex

import android.util.Log
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.oauth.DbxCredential
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DropboxAuthModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    private var pendingCredential: DbxCredential? = null
    /**
     * True only between a launched flow and the next resume, so ordinary resumes leave
     * pendingCredential alone.
     */
    private var awaitingResult = false

    init {
        // onHostResume is where the credential is collected, so this registration is required.
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String = "LiteDropboxAuth"

    private fun qaLog(message: String) {
        if ("production".contains("staging")) {
            Log.i("LiteDropboxQA", message)
        }
    }

    @ReactMethod
    fun startOAuth2PKCE(appKey: String, promise: Promise) {
        val activity = getCurrentActivity()
        if (activity == null) {
            promise.reject(
                "DROPBOX_NO_ACTIVITY",
                "Dropbox sign-in needs an active screen."
            )
            return
        }
        if (appKey.isBlank()) {
            promise.reject(
                "DROPBOX_APP_KEY_MISSING",
                "Dropbox is not configured for this build."
            )
            return
        }

        try {
            val config = DbxRequestConfig(
                "Example App QA"
            )
            awaitingResult = true
            // A credential left over from an earlier flow is dropped so it cannot be consumed for
            // this one.
            pendingCredential = null
            qaLog("Dropbox OAuth started")
            Auth.startOAuth2PKCE(
                activity,
                appKey,
                config,
                listOf(
                    "account_info.read",
                    "files.metadata.read",
                    "files.content.read",
                    "files.content.write"
                )
            )
            promise.resolve(null)
        } catch (error: Exception) {
            awaitingResult = false
            promise.reject(
                "DROPBOX_START_FAILED",
                "Dropbox sign-in could not be started.",
                error
            )
        }
    }

    override fun onHostResume() {
        if (!awaitingResult) return
        awaitingResult = false
        // The flag is cleared first, so each flow reads the credential once; the result may be
        // null when the flow produced none.
        pendingCredential = Auth.getDbxCredential()
        qaLog("Dropbox callback returned; DbxCredential received: ${if (pendingCredential != null) "YES" else "NO"}")
    }

    override fun onHostPause() = Unit

    override fun onHostDestroy() = Unit

    @ReactMethod
    fun consumeCredential(promise: Promise) {
        val credential = pendingCredential
        pendingCredential = null
        if (credential == null) {
            promise.resolve(null)
            return
        }

        val result = Arguments.createMap()
        result.putString("accessToken", credential.accessToken)
        result.putString("refreshToken", credential.refreshToken)
        // expiresAt is an optional Long, so it crosses the bridge as a Double and the key is
        // omitted when absent.
        credential.expiresAt?.let {
            result.putDouble("expiresAt", it.toDouble())
        }
        promise.resolve(result)
    }
}
