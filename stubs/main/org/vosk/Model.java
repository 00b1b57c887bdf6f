/*
 * Stand-in for Vosk's Model (no Vosk model or Linux arm64 library is served); see README. Like
 * Vosk, it fails for a path that isn't a model directory; decoding is handed to Debian's
 * pocketsphinx with its own en-us model (see Recognizer).
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
  public Model(String path) throws IOException {
    if (!new File(path).isDirectory()) throw new IOException("Failed to create a model");
  }

  @Override public void close() {
  }
}
