/*
 * Stand-in for Vosk's Recognizer; see README. It keeps the 16-bit mono PCM it is fed and, for the
 * final result, hands it to Debian's pocketsphinx_continuous (en-us model), answering in Vosk's
 * JSON ({"text": "..."}). It finds no utterance end while audio is fed, so all text comes with
 * the final result.
 */
package org.vosk;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Recognizer implements AutoCloseable {
  private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

  public Recognizer(Model model, float sampleRate) throws IOException {
    if (sampleRate != 16000f) throw new IOException("Only 16 kHz audio is supported");
  }

  public boolean acceptWaveForm(byte[] data, int len) {
    pcm.write(data, 0, len);
    return false;
  }

  public String getResult() {
    return result("");
  }

  public String getFinalResult() {
    File raw = null;
    try {
      raw = File.createTempFile("vosk", ".raw");
      Files.write(raw.toPath(), pcm.toByteArray());
      pcm.reset();
      ProcessBuilder builder = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(), "-logfn", "/dev/null");
      builder.redirectError(ProcessBuilder.Redirect.DISCARD);
      Process process = builder.start();
      String out;
      try (InputStream in = process.getInputStream()) {
        out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      if (process.waitFor() != 0) throw new IOException("pocketsphinx failed");
      return result(out.trim().replaceAll("\\s+", " "));
    } catch (IOException | InterruptedException e) {
      throw new RuntimeException(e);
    } finally {
      if (raw != null) raw.delete();
    }
  }

  private static String result(String text) {
    return "{\"text\": " + JSONObject.quote(text) + "}";
  }

  @Override public void close() {
  }
}
