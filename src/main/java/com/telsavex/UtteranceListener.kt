/*
 * Turns TextToSpeech utterance callbacks into JS events carrying the utteranceId. Nothing is sent
 * for onStart, and module.emit drops events while no React instance is active.
 */
package com.telsavex

import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Arguments

/**
 * Forwards Android's [UtteranceProgressListener] callbacks to the RN side via the module's
 * `emit` helper.
 */
class UtteranceListener(private val module: OfflineVoiceModule) :
    UtteranceProgressListener() {

  override fun onStart(utteranceId: String?) {
    // Not forwarded to JS.
  }

  /**
   * This fires for every utterance id, unlike FilteredUtteranceListener, so each speak call gets
   * its own done event.
   */
  override fun onDone(utteranceId: String?) {
    val params = Arguments.createMap()
    params.putString("utteranceId", utteranceId)
    module.emit("liteOfflineVoiceDone", params)
  }

  override fun onError(utteranceId: String?) {
    val params = Arguments.createMap()
    params.putString("utteranceId", utteranceId)
    module.emit("liteOfflineVoiceError", params)
  }

  /**
   * Only this overload adds errorCode; the one-argument form leaves that key out.
   */
  override fun onError(utteranceId: String?, errorCode: Int) {
    val params = Arguments.createMap()
    params.putString("utteranceId", utteranceId)
    params.putInt("errorCode", errorCode)
    module.emit("liteOfflineVoiceError", params)
  }
}
