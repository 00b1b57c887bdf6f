package com.telsavex

import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Arguments

/**
 * Same event forwarding as [UtteranceListener], but suppresses the `liteOfflineVoiceDone`
 * emission for every utterance id except [expectedFinalUtteranceId]. Used by `speakChunks` to
 * collapse a multi-chunk batch into exactly one done event after its final chunk plays. Errors
 * always forward.
 */
class FilteredUtteranceListener(
    private val expectedFinalUtteranceId: String,
    private val module: OfflineVoiceModule,
) : UtteranceProgressListener() {

  override fun onStart(utteranceId: String?) {}

  override fun onDone(utteranceId: String?) {
    // Intermediate chunk and silent pause ids are dropped; only the "-final" id passes, giving one
    // done per batch.
    if (utteranceId != expectedFinalUtteranceId) return
    val params = Arguments.createMap()
    params.putString("utteranceId", utteranceId)
    module.emit("liteOfflineVoiceDone", params)
  }

  /**
   * Errors forward for every id, so one batch may emit several error events, and a failed final
   * chunk sends no done event.
   */
  override fun onError(utteranceId: String?) {
    val params = Arguments.createMap()
    params.putString("utteranceId", utteranceId)
    module.emit("liteOfflineVoiceError", params)
  }

  override fun onError(utteranceId: String?, errorCode: Int) {
    val params = Arguments.createMap()
    params.putString("utteranceId", utteranceId)
    params.putInt("errorCode", errorCode)
    module.emit("liteOfflineVoiceError", params)
  }
}
