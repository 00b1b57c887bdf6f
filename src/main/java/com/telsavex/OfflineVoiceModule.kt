package com.telsavex

import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * LiteOfflineVoice native bridge (Android).
 *
 * - Every blocking call runs on a fresh `Thread`.
 * - One bound engine is kept in [activeTts] for speaking; it is rebound whenever a different
 *   engine is requested or none is bound. speak, speakChunks, warmUp and release hold
 *   [engineLock] while they use it, so release, on the calling thread, waits for a bind or speak
 *   under way.
 * - Engine and voice listings bind temporary engines and shut them down afterwards.
 */
@Suppress("unused")
class OfflineVoiceModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

  /**
   * JS looks this module up by this exact name, so renaming it breaks the JS side.
   */
  override fun getName(): String = "LiteOfflineVoice"

  private var activeTts: TextToSpeech? = null
  /**
   * A null engine name means the system default, so a null request matches a held default engine
   * without rebinding.
   */
  private var activeEngine: String? = null  // null = system default
  private val engineLock = ReentrantLock()

  companion object {
    /**
     * Longest wait for the init callback; a bind slower than this is treated as a failure.
     */
    private const val INIT_TIMEOUT_SECONDS = 6L
  }

  /**
   * Bind one TextToSpeech instance synchronously, wait (bounded) for initialization. Returns
   * null on timeout or init failure.
   */
  private fun bindEngine(engineName: String?): TextToSpeech? {
    // await below blocks the calling thread for up to INIT_TIMEOUT_SECONDS, which is why every
    // caller runs on its own Thread.
    val readyLatch = CountDownLatch(1)
    // An array holder lets the listener lambda write the status; it starts as ERROR so a timeout
    // reads as failure.
    val status = intArrayOf(TextToSpeech.ERROR)
    val onInit = TextToSpeech.OnInitListener { s ->
      status[0] = s
      readyLatch.countDown()
    }
    val tts = if (engineName != null) {
      TextToSpeech(context, onInit, engineName)
    } else {
      TextToSpeech(context, onInit)
    }
    val didFinish = readyLatch.await(INIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    // A timed-out or failed engine is shut down here, so callers only ever receive an initialized
    // engine or null.
    if (!didFinish || status[0] != TextToSpeech.SUCCESS) {
      try { tts.shutdown() } catch (_: Exception) {}
      return null
    }
    // Route output as media speech; a failure here is ignored.
    try {
      tts.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
    } catch (_: Exception) {}
    return tts
  }

  /** Emit a JS event on the React instance, skipping silently if no instance exists yet. */
  fun emit(event: String, params: WritableMap?) {
    if (!context.hasActiveReactInstance()) return
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, params)
  }

  /**
   * Stop comes before shutdown to cut off current speech; both fields are cleared together so the
   * next call sees activeTts == null and rebinds.
   */
  private fun releaseActive() {
    try { activeTts?.stop() } catch (_: Exception) {}
    try { activeTts?.shutdown() } catch (_: Exception) {}
    activeTts = null
    activeEngine = null
  }

  // === JS bridge ===

  @ReactMethod
  fun getEngines(promise: Promise) {
    Thread {
      // The default engine is bound only to read the engine list; a failed bind resolves an empty
      // array instead of rejecting.
      val bootstrap = bindEngine(null)
      if (bootstrap == null) {
        promise.resolve(Arguments.createArray())
        return@Thread
      }
      val arr = Arguments.createArray()
      try {
        for (info in bootstrap.engines) {
          val m = Arguments.createMap()
          m.putString("name", info.name)
          m.putString("label", info.label)
          arr.pushMap(m)
        }
      } catch (_: Exception) {}
      // The temporary engine is shut down even if reading the list threw.
      try { bootstrap.shutdown() } catch (_: Exception) {}
      promise.resolve(arr)
    }.start()
  }

  /**
   * This resolves no promise; the next speak, speakChunks or warmUp binds an engine again.
   */
  @ReactMethod
  fun release() {
    // Fire-and-forget — recreate the active engine on next call.
    engineLock.withLock { releaseActive() }
  }

  @ReactMethod
  fun scanVoices(promise: Promise) {
    Thread {
      val arr = Arguments.createArray()
      // Bootstrap to enumerate engines, then drop it.
      val bootstrap = bindEngine(null)
      // The bootstrap engine is shut down before the per-engine binds, so only one temporary
      // engine is alive at a time.
      val enginePairs: List<Pair<String, String>> = try {
        bootstrap?.engines?.map { info -> info.name to info.label } ?: emptyList()
      } finally {
        if (bootstrap != null) {
          try { bootstrap.shutdown() } catch (_: Exception) {}
        }
      }

      for ((engineName, engineLabel) in enginePairs) {
        // Engines that fail or time out are skipped. Each bind may wait 6 s, so three unresponsive
        // engines plus the bootstrap can take 24 s.
        val tts = bindEngine(engineName) ?: continue
        try {
          val voices = try { tts.voices } catch (_: Exception) { null }
          if (voices != null) {
            for (v in voices) {
              val m = Arguments.createMap()
              m.putString("identifier", v.name)
              m.putString("engineName", engineName)
              m.putString("engineLabel", engineLabel)
              // Missing locale parts become empty strings.
              m.putString("locale", v.locale?.toLanguageTag() ?: "")
              m.putString("language", v.locale?.language ?: "")
              m.putString("country", v.locale?.country ?: "")
              m.putInt("qualityRaw", v.quality)
              m.putString("quality", qualityLabel(v.quality))
              m.putInt("latencyRaw", v.latency)
              m.putString("latency", latencyLabel(v.latency))
              m.putBoolean("networkConnectionRequired", v.isNetworkConnectionRequired)
              val features = Arguments.createArray()
              for (f in v.features ?: emptySet()) features.pushString(f)
              m.putArray("features", features)
              arr.pushMap(m)
            }
          }
        } finally {
          try { tts.shutdown() } catch (_: Exception) {}
        }
      }
      promise.resolve(arr)
    }.start()
  }

  /**
   * Quality is bucketed in steps of 100: 450 gives "high", 500 and up "very_high", below 200
   * "very_low".
   */
  private fun qualityLabel(q: Int): String = when {
    q >= 500 -> "very_high"
    q >= 400 -> "high"
    q >= 300 -> "normal"
    q >= 200 -> "low"
    else -> "very_low"
  }

  /**
   * Lower latency is better: 150 gives "low", anything above 400 "very_high".
   */
  private fun latencyLabel(l: Int): String = when {
    l <= 100 -> "very_low"
    l <= 200 -> "low"
    l <= 300 -> "normal"
    l <= 400 -> "high"
    else -> "very_high"
  }

  @ReactMethod
  fun speak(
    text: String,
    identifier: String,
    engineName: String,
    rate: Float,
    pitch: Float,
    promise: Promise,
  ) {
    Thread {
      engineLock.lock()
      try {
        // Hot-swap the active engine if JS asked for a different one than the one we hold.
        val needsSwap = activeEngine != engineName || activeTts == null
        if (needsSwap) {
          releaseActive()
          activeTts = bindEngine(engineName)
          activeEngine = engineName
        }
        val tts = activeTts ?: return@Thread promise.resolve(false)

        // The voice must match by exact name within the active engine; an unknown identifier
        // resolves false and speaks nothing.
        val voice = tts.voices?.firstOrNull { it.name == identifier }
        if (voice == null) return@Thread promise.resolve(false)

        tts.voice = voice
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)

        val utteranceId = "lite-${System.currentTimeMillis()}"
        // This replaces any filtered listener left by speakChunks, so every done is forwarded.
        tts.setOnUtteranceProgressListener(UtteranceListener(this))
        // QUEUE_FLUSH drops anything already queued. The promise reports only whether the text was
        // queued; completion arrives as a liteOfflineVoiceDone event.
        val r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        promise.resolve(r == TextToSpeech.SUCCESS)
      } catch (_: Exception) {
        promise.resolve(false)
      } finally {
        engineLock.unlock()
      }
    }.start()
  }

  /**
   * Queue multiple text chunks back-to-back on the TextToSpeech engine, with an explicit
   * silent pause between consecutive chunks. The TTS service chains them internally so there
   * is no gap after each one ends.
   *
   * `pauseMsAfter[i]` is how many milliseconds of silence follow `chunks[i]`. Chunks without a
   * matching entry get no pause.
   */
  @ReactMethod
  fun speakChunks(
    chunks: ReadableArray,
    pauseMsAfter: ReadableArray,
    identifier: String,
    engineName: String,
    rate: Float,
    pitch: Float,
    promise: Promise,
  ) {
    Thread {
      engineLock.lock()
      try {
        val needsSwap = activeEngine != engineName || activeTts == null
        if (needsSwap) {
          releaseActive()
          activeTts = bindEngine(engineName)
          activeEngine = engineName
        }
        val tts = activeTts ?: return@Thread promise.resolve(false)

        val voice = tts.voices?.firstOrNull { it.name == identifier }
        if (voice == null) return@Thread promise.resolve(false)

        tts.voice = voice
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)

        val total = chunks.size()
        // An empty batch resolves false; the engine bound above stays active.
        if (total == 0) return@Thread promise.resolve(false)

        val groupId = "lite-seq-${System.currentTimeMillis()}"
        // Only the LAST chunk's done signal is emitted to JS — the earlier ones are suppressed
        // by the FilteredUtteranceListener so the `liteOfflineVoiceDone` event fires exactly
        // once per `speakChunks` call.
        val finalUtteranceId = "$groupId-final"
        // The listener is set before the first speak so callbacks for every chunk reach it.
        tts.setOnUtteranceProgressListener(FilteredUtteranceListener(finalUtteranceId, this))

        var allQueued = true
        for (i in 0 until total) {
          val chunk = chunks.getString(i) ?: ""
          // The first chunk flushes earlier speech and the rest append in order.
          val queueMode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
          // With a single chunk, index 0 is also the final id, so that chunk both flushes the
          // queue and ends the batch.
          val utteranceId = if (i == total - 1) finalUtteranceId else "$groupId-$i"
          val r = tts.speak(chunk, queueMode, null, utteranceId)
          // A failed chunk does not stop the loop; it only turns the result false.
          if (r != TextToSpeech.SUCCESS) allQueued = false
          // Missing entries mean no pause: with 3 chunks and pauses [250], there are 250 ms of
          // silence after the first chunk only. A pause after the last chunk plays after the done
          // event.
          val pause = if (i < pauseMsAfter.size()) pauseMsAfter.getInt(i) else 0
          // Explicit silent pause queued with QUEUE_ADD so the engine itself enforces the gap.
          if (pause > 0) {
            tts.playSilentUtterance(pause.toLong(), TextToSpeech.QUEUE_ADD, "$groupId-pause-$i")
          }
        }
        promise.resolve(allQueued)
      } catch (_: Exception) {
        promise.resolve(false)
      } finally {
        engineLock.unlock()
      }
    }.start()
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Runs on the calling thread without binding; with no active engine it still resolves true.
    try { activeTts?.stop() } catch (_: Exception) {}
    promise.resolve(true)
  }

  /**
   * Pre-spawn the synthesis engine bound to [engineName] (or system default when null) so a
   * later `speak`/`speakChunks` call with the same engine does not have to bind it first.
   */
  @ReactMethod
  fun warmUp(engineName: String?, promise: Promise) {
    Thread {
      engineLock.lock()
      try {
        val needsSwap = activeEngine != engineName || activeTts == null
        if (needsSwap) {
          releaseActive()
          activeTts = bindEngine(engineName)
          activeEngine = engineName
        }
        // Resolves whether an engine is bound now; a null name warms the system default.
        promise.resolve(activeTts != null)
      } catch (_: Exception) {
        promise.resolve(false)
      } finally {
        engineLock.unlock()
      }
    }.start()
  }
}
