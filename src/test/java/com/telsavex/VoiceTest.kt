/*
 * Tests the LiteOfflineVoice and LiteMeetingTranscriber modules. The shadowed TextToSpeech never
 * completes a bind by itself, so ttsService acts as the TTS service: while a promise is awaited,
 * it answers each new engine instance once, taking the result from the binds queue or SUCCESS when
 * the queue is empty. done gathers the utterance ids of emitted done events. The transcription
 * test needs espeak-ng and sox on the host to make its audio.
 */
package com.telsavex

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.telsavex.host.Js
import com.telsavex.host.Js.JsPromise
import com.telsavex.host.TestFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  private val js = Js()
  /**
   * Engines already answered, so that each instance gets exactly one onInit.
   */
  private val answered = HashSet<TextToSpeech>()
  /**
   * Bind results handed out in the order the engines are bound.
   */
  private val binds = ArrayDeque<Int>()

  /** The TTS service's part: answers each engine bind in turn (SUCCESS unless told otherwise). */
  private fun ttsService() {
    // Only the newest instance is looked at. ttsService runs on every poll of await, so binds made
    // one after another are each answered in turn.
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
    if (answered.add(tts)) shadowOf(tts).onInitListener.onInit(binds.removeFirstOrNull() ?: TextToSpeech.SUCCESS)
  }

  /**
   * Without ttsService as the meanwhile step, a method that binds an engine would never settle.
   */
  private fun voice(method: String, vararg args: Any?): Any? = (js.begin("LiteOfflineVoice", method, *args) as JsPromise).await { ttsService() }.value

  /**
   * Registers each name as a service that the package manager returns for the TTS service intent,
   * with label "Engine <name>".
   */
  private fun engines(vararg names: String) = names.forEach { name ->
    shadowOf(js.context.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = name; this.name = "$name.Service"; nonLocalizedLabel = "Engine $name" } })
  }

  private fun done() = js.events.filter { it.first == "liteOfflineVoiceDone" }.map { (it.second as Map<*, *>)["utteranceId"] as String }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun enginesAndVoicesAreListed() {
    engines("a.tts", "b.tts")
    ShadowTextToSpeech.addVoice(Voice("en-us-x-1", Locale.US, 450, 150, false, setOf("f1")))
    // Each engine's label comes from the nonLocalizedLabel set in engines.
    assertEquals(listOf(mapOf("name" to "a.tts", "label" to "Engine a.tts"), mapOf("name" to "b.tts", "label" to "Engine b.tts")), voice("getEngines"))
    // These answers are used one per bind, in bind order, for this scan.
    binds.addAll(listOf(TextToSpeech.SUCCESS, TextToSpeech.SUCCESS, TextToSpeech.ERROR))
    val voices = voice("scanVoices") as List<Map<String, Any?>>
    assertEquals(1, voices.size)
    // Quality 450 lies between Voice.QUALITY_HIGH (400) and QUALITY_VERY_HIGH (500), which gives
    // "high". Latency 150 lies between LATENCY_VERY_LOW (100) and LATENCY_LOW (200), which gives
    // "low".
    assertEquals(mapOf("identifier" to "en-us-x-1", "engineName" to "a.tts", "engineLabel" to "Engine a.tts", "locale" to "en-US",
        "language" to "en", "country" to "US", "qualityRaw" to 450, "quality" to "high", "latencyRaw" to 150, "latency" to "low",
        "networkConnectionRequired" to false, "features" to listOf("f1")), voices[0])
    // When an ERROR answer is at the front of the queue, the scan yields an empty list, not a
    // rejection.
    binds.add(TextToSpeech.ERROR)
    assertEquals(listOf<Any>(), voice("scanVoices"))
  }

  @Test
  fun speakQueuesAndReportsDone() {
    ShadowTextToSpeech.addVoice(Voice("v1", Locale.US, 300, 300, false, setOf()))
    assertEquals(true, voice("warmUp", "a.tts"))
    // The arguments are the text, voice id, engine, rate and pitch.
    assertEquals(true, voice("speak", "Hello", "v1", "a.tts", 1.0, 1.0))
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
    assertEquals("Hello", shadowOf(tts).lastSpokenText)
    // The completion reaches the module through the main looper, so the done event only appears
    // after the looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(done().single().startsWith("lite-"))
    // An unknown voice id resolves false rather than rejecting.
    assertEquals(false, voice("speak", "Hello", "nobody", "a.tts", 1.0, 1.0))
    assertEquals(true, voice("stop"))
    assertTrue(shadowOf(tts).isStopped)
    // release is not a promise method: it shuts the engine down straight away, and a later warmUp
    // binds a new one.
    js.call("LiteOfflineVoice", "release")
    assertTrue(shadowOf(tts).isShutdown)
    assertEquals(true, voice("warmUp", "a.tts"))
  }

  @Test
  fun aSecondEngineIsBoundAfterTheFirstBindEnds() {
    val first = js.begin("LiteOfflineVoice", "warmUp", "a.tts") as JsPromise
    // The engine is created asynchronously after begin returns, so the test polls until it exists.
    while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) Thread.sleep(5)
    val engineA = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
    // The pause lets the second warmUp run while engine a's bind is still unanswered.
    val second = js.begin("LiteOfflineVoice", "warmUp", "b.tts") as JsPromise
    Thread.sleep(200)
    // Marking it answered keeps ttsService from sending it a second onInit.
    answered.add(engineA)
    shadowOf(engineA).onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(listOf(true, true), listOf(first, second).map { it.await { ttsService() }.value })
    // Once b.tts is bound, engine a is shut down.
    assertTrue(shadowOf(engineA).isShutdown)
  }

  @Test
  fun chunksEndWithOneDoneEvent() {
    ShadowTextToSpeech.addVoice(Voice("v1", Locale.US, 300, 300, false, setOf()))
    // Three chunks take two gap values, one per gap between chunks. All chunks are queued in
    // order, but only the last utterance, whose id ends in -final, produces a done event.
    assertEquals(true, voice("speakChunks", listOf("One.", "Two.", "Three."), listOf(200, 0), "v1", "a.tts", 1.0, 1.0))
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
    assertEquals(listOf("One.", "Two.", "Three."), shadowOf(tts).spokenTextList)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(done().single().endsWith("-final"))
    // An empty chunk list resolves false.
    assertEquals(false, voice("speakChunks", listOf<String>(), listOf<Int>(), "v1", "a.tts", 1.0, 1.0))

    // After the React context is destroyed, no further done event reaches JS, so the count stays
    // at one.
    js.context.destroy()
    voice("speak", "Quiet", "v1", "a.tts", 1.0, 1.0)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, done().size)
  }

  @Test
  fun meetingRecordingIsTranscribed() {
    val dir = TestFiles.dir()
    val model = File(dir, "model")
    // All five model files must exist, and the test shows that emptying Gr.fst makes the model
    // count as not installed.
    listOf("am/final.mdl", "conf/model.conf", "graph/HCLr.fst", "graph/Gr.fst", "graph/phones/word_boundary.int")
        .forEach { File(model, it).apply { parentFile.mkdirs(); writeText("x") } }
    fun transcriber(method: String, vararg args: Any?) = js.call("LiteMeetingTranscriber", method, *args) as JsPromise
    assertEquals(listOf(true, true, true), listOf(model.path, "file:$model", "file://$model").map { transcriber("isModelInstalled", it).value })
    File(model, "graph/Gr.fst").writeText("")
    assertEquals(false, transcriber("isModelInstalled", model.path).value)

    val wav = File(dir, "meeting.wav")
    fun run(vararg command: String) = assertEquals(0, ProcessBuilder(*command).redirectErrorStream(true).start().waitFor())
    // Both tools must be on the host's PATH. sox turns the speech into 16 kHz mono 16-bit audio
    // with 0.3 s of silence at each end.
    run("espeak-ng", "-v", "en-us+m1", "-s", "150", "-w", "$dir/raw.wav", "hello world this is a meeting about the budget")
    run("sox", "$dir/raw.wav", "-r", "16000", "-c", "1", "-b", "16", wav.path, "pad", "0.3", "0.3")
    val transcript = transcriber("transcribeFile", "file://$wav", model.path).value as String
    // Only "hello" and "world" need to appear, not the whole sentence.
    assertTrue(transcript, transcript.contains("hello") && transcript.contains("world"))

    // Passing the audio file as the model path gives TRANSCRIBE_ERROR.
    assertEquals("TRANSCRIBE_ERROR", transcriber("transcribeFile", wav.path, wav.path).code)
    assertEquals("NO_AUDIO", transcriber("transcribeFile", "$dir/none.wav", model.path).code)
    // 44 bytes is the length of a canonical WAV header, so the file holds no samples and gives
    // NO_AUDIO, as a missing file does.
    assertEquals("NO_AUDIO", transcriber("transcribeFile", File(dir, "h.wav").apply { writeBytes(ByteArray(44)) }.path, model.path).code)
  }
}
