package com.telsavex

import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * ═══════════════════════════════════════════════════════════════════════
 * MEETING OFFLINE TRANSCRIPTION (Vosk)
 * ═══════════════════════════════════════════════════════════════════════
 * Decodes a completed meeting WAV (16-bit signed PCM, mono, 16000 Hz)
 * using a locally-installed Vosk model directory. No network is used
 * for decoding - it is fully on-device.
 *
 * The recognizer is a local created and closed inside each transcribe
 * call (decode + finalResult share it, both finishing before the close).
 * It is never returned, stored or reused across decodes.
 *
 * The Vosk Model IS cached and reused across calls - but only while
 * `cachedModelPath` matches; if a different path is passed, the old
 * Model is released first and a new one loaded. [modelLock] is held from
 * the model load to the recognizer's close, so transcriptions run one at
 * a time and no decode's Model is closed under it.
 *
 * Decoding runs in a plain Java Thread so each transcription can hold
 * its own WakeLock.
 */
class MeetingTranscriberModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    private var cachedModel: Model? = null
    private var cachedModelPath: String? = null
    private val modelLock = ReentrantLock()

    /**
     * Returns the cached Model when it was loaded from [modelDir];
     * otherwise closes the old one and loads a new Model from that path.
     */
    private fun loadModel(modelDir: String): Model {
        if (cachedModel != null && cachedModelPath == modelDir) {
            return cachedModel!!
        }
        if (cachedModel != null) Log.d(TAG, "MODEL DESTROY (path changed): ${cachedModelPath}")
        // The old native model is closed before the new one is loaded, so at most one cached Model
        // is held.
        cachedModel?.close()
        val modelFile = toModelFile(modelDir)
        val newModel = Model(modelFile.absolutePath)
        cachedModel = newModel
        cachedModelPath = modelDir
        Log.d(TAG, "MODEL CREATE: $modelDir")
        return newModel
    }

    @ReactMethod
    fun isModelInstalled(modelDir: String, promise: Promise) {
        try {
            // Any exception resolves false rather than rejecting, so the JS side always receives a
            // boolean.
            promise.resolve(isValidModelDirectory(toModelFile(modelDir)))
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /** Frees the cached native model once no decode is using it, waiting on its own thread. */
    @ReactMethod
    fun releaseModel() {
        Thread {
            modelLock.withLock {
                if (cachedModel != null) Log.d(TAG, "MODEL DESTROY (releaseModel): $cachedModelPath")
                // Close errors are swallowed so the fields below are still cleared.
                try { cachedModel?.close() } catch (_: Throwable) {}
                cachedModel = null
                cachedModelPath = null
            }
        }.start()
    }

    @ReactMethod
    fun transcribeFile(audioPath: String, modelDir: String, promise: Promise) {
        Log.d(TAG, "WORKER START")
        // Runs off the bridge thread; the promise is settled from this worker on every path.
        Thread {
            var wakeLock: PowerManager.WakeLock? = null
            // Local: created + closed inside this try only.
            var recognizer: Recognizer? = null
            try {
                val wavFile = toModelFile(audioPath)
                // A file no longer than the 44-byte header holds no PCM samples, so it is rejected
                // before the wake lock or model is touched. The finally block still runs after
                // this return.
                if (!wavFile.isFile || wavFile.length() <= WAV_HEADER_BYTES) {
                    promise.reject("NO_AUDIO", "Meeting audio file is missing or empty.")
                    return@Thread
                }
                // Diagnostic only: 16kHz mono 16-bit PCM = 32000 bytes per
                // second. Logs the audio length expected from the file size.
                val wavPcmBytes = wavFile.length() - WAV_HEADER_BYTES
                // Example: a 320044-byte file gives 320000 PCM bytes, and 320000 / 32000 = 10.00
                // s.
                val calculatedAudioSec = wavPcmBytes.toDouble() / BYTES_PER_SECOND
                Log.d(
                    TAG,
                    "transcribeFile audit: path=$audioPath fileBytes=${wavFile.length()} " +
                        "pcmBytes=$wavPcmBytes calculatedAudioSec=${"%.2f".format(calculatedAudioSec)}",
                )

                // Keep the CPU running through the full decode pass, with a
                // 1-hour safety timeout.
                wakeLock = (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiteMeetingTranscriber:decode")
                    ?.apply { acquire(60 * 60 * 1_000L) }

                Log.d(
                    TAG,
                    "TRANSCRIPTION START: audioSec=${"%.2f".format(calculatedAudioSec)} bufferBytes=$READ_CHUNK_BYTES",
                )

                modelLock.lock()
                val t0 = System.currentTimeMillis()
                val model = loadModel(modelDir)
                val tModelLoaded = System.currentTimeMillis()
                recognizer = Recognizer(model, SAMPLE_RATE)
                Log.d(TAG, "RECOGNIZER CREATE")
                val tRecognizerCreate = System.currentTimeMillis()
                Log.d(
                    TAG,
                    "transcribeFile timing: modelLoadMs=${tModelLoaded - t0} recognizerCreateMs=${tRecognizerCreate - tModelLoaded}",
                )

                // Chunked PCM feed: RandomAccessFile + fixed READ_CHUNK_BYTES
                // — never read the whole WAV into a byte[] and never allocate
                // per chunk.
                val accumulatedText = StringBuilder()
                // use closes the file even when acceptWaveForm throws.
                RandomAccessFile(wavFile, "r").use { raf ->
                    raf.seek(WAV_HEADER_BYTES.toLong())
                    // One buffer is reused for every read. Passing n below feeds only the filled
                    // part on the final short read.
                    val buffer = ByteArray(READ_CHUNK_BYTES)
                    var totalRead = 0L
                    var lastLoggedPct = -1
                    while (true) {
                        val n = raf.read(buffer)
                        // read returns -1 at end of file.
                        if (n <= 0) break
                        // True when the recognizer has closed an utterance; result then holds only
                        // that segment's text.
                        if (recognizer.acceptWaveForm(buffer, n)) {
                            val part = extractText(recognizer.result)
                            if (part.isNotEmpty()) {
                                if (accumulatedText.isNotEmpty()) accumulatedText.append(' ')
                                accumulatedText.append(part)
                            }
                        }
                        totalRead += n
                        if (wavPcmBytes > 0) {
                            // Rounds down to 25% steps. Example: 40000 of 100000 bytes gives 40,
                            // which logs as 25.
                            val pct = ((totalRead * 100 / wavPcmBytes) / 25 * 25).toInt()
                                .coerceAtMost(100)
                            // The 0% bucket is never logged, and each step is logged once.
                            if (pct != lastLoggedPct && pct > 0) {
                                lastLoggedPct = pct
                                Log.d(
                                    TAG,
                                    "transcribeFile decode progress: $pct% (${System.currentTimeMillis() - tRecognizerCreate}ms elapsed)",
                                )
                            }
                        }
                    }
                }
                val tDecodeDone = System.currentTimeMillis()

                // Flushes text still pending after the last utterance boundary; it must run before
                // the recognizer is closed.
                val finalJson = recognizer.finalResult
                val tFinalEnd = System.currentTimeMillis()
                val tailText = extractText(finalJson)
                if (tailText.isNotEmpty()) {
                    if (accumulatedText.isNotEmpty()) accumulatedText.append(' ')
                    accumulatedText.append(tailText)
                }
                val transcript = accumulatedText.toString().trim()

                val decodeMs = tDecodeDone - tRecognizerCreate
                val refFinalMs = tFinalEnd - tDecodeDone
                val totalMs = tFinalEnd - t0
                val audioSec = calculatedAudioSec
                // Example: a 30000 ms decode of 120 s of audio gives 0.25. Zero-length audio
                // reports 0 instead of dividing by zero.
                val rtf = if (audioSec > 0.0) (decodeMs / 1000.0) / audioSec else 0.0
                Log.d(
                    TAG,
                    "transcribeFile timing: decodeMs=$decodeMs finalResultMs=$refFinalMs " +
                        "totalMs=$totalMs audioSec=${"%.2f".format(audioSec)} " +
                        "rtf=${"%.2f".format(rtf)} textChars=${transcript.length}",
                )
                recognizer.close()
                // Nulling stops the finally block from closing the recognizer a second time.
                recognizer = null
                Log.d(TAG, "RECOGNIZER DESTROY")
                Log.d(TAG, "TRANSCRIPTION END: ok")
                promise.resolve(transcript)
            } catch (e: Exception) {
                Log.e(TAG, "transcribeFile FAILED: audioPath=$audioPath modelDir=$modelDir", e)
                Log.d(TAG, "TRANSCRIPTION END: failed")
                // Some exceptions carry no message, hence the fallback text.
                promise.reject("TRANSCRIBE_ERROR", e.message ?: "Offline transcription failed.", e)
            } finally {
                recognizer?.close()
                if (modelLock.isHeldByCurrentThread) modelLock.unlock()
                // isHeld is false once the timeout has released the lock; any release error is
                // ignored so the worker still ends.
                try { if (wakeLock?.isHeld == true) wakeLock.release() } catch (_: Exception) {}
                Log.d(TAG, "WORKER END")
            }
        }.start()
    }

    companion object {
        private const val TAG = "LiteMeetingTranscriber"

        // Vosk's own expected sample rate for models/recordings like ours.
        private const val SAMPLE_RATE = 16000.0f

        // Canonical WAV header size; the PCM data is read from this offset.
        private const val WAV_HEADER_BYTES = 44

        // 16kHz x 1 channel x 16-bit (2 bytes) per sample = 32000 B/sec.
        private const val BYTES_PER_SECOND = 32000

        // Fixed PCM feed size per acceptWaveForm call.
        private const val READ_CHUNK_BYTES = 32 * 1024

        /**
         * Files that must exist (non-empty) in a valid unpacked Vosk model
         * directory, relative to the model root.
         */
        private val REQUIRED_RELATIVE_FILES = listOf(
            "am/final.mdl",
            "conf/model.conf",
            "graph/HCLr.fst",
            "graph/Gr.fst",
            "graph/phones/word_boundary.int",
        )

        /**
         * True if [dir] is a directory containing every required model file
         * as a non-empty file; otherwise logs what is missing.
         */
        fun isValidModelDirectory(dir: File): Boolean {
            if (!dir.isDirectory) {
                Log.d(TAG, "isValidModelDirectory: ${dir.absolutePath} is not a directory")
                return false
            }
            val missing = mutableListOf<String>()
            for (relative in REQUIRED_RELATIVE_FILES) {
                // A zero-length file counts as missing, the same as an absent one.
                if (File(dir, relative).run { !isFile || length() <= 0L }) missing.add(relative)
            }
            if (missing.isNotEmpty()) {
                // list() returns null when the directory cannot be read.
                val listed = dir.list()?.joinToString(", ") ?: "<unreadable>"
                Log.d(
                    TAG,
                    "isValidModelDirectory: ${dir.absolutePath} missing $missing -- top-level entries present: [$listed]",
                )
                return false
            }
            return true
        }

        /** Normalizes file://, file: URIs, or plain paths to [File]. */
        fun toModelFile(uri: String): File {
            var path = uri
            if (path.startsWith("file://")) {
                path = path.removePrefix("file://")
            } else if (path.startsWith("file:")) {
                path = path.removePrefix("file:")
            }
            return File(path)
        }

        /** Parses Vosk's `{"text":"..."}` JSON result into a plain string. */
        fun extractText(json: String?): String {
            // Both null and empty input give "".
            if (json.isNullOrEmpty()) return ""
            return try {
                // A result without a "text" key yields "".
                JSONObject(json).optString("text", "").trim()
            } catch (_: Exception) {
                ""
            }
        }
    }

    /**
     * JS looks the module up by this name.
     */
    override fun getName(): String = "LiteMeetingTranscriber"
}
