/*
 * Stand-in for ML Kit's TextRecognition, whose on-device engine is native; see README. The
 * recognizer hands the bitmap to Debian's tesseract and builds blocks and lines, with their boxes
 * in the bitmap's pixels, from its TSV output (level 2 block, 4 line, 5 word).
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognition {
  /**
   * The options are ignored; each call gives a new tesseract-backed recognizer with its own worker
   * thread.
   */
  public static TextRecognizer getClient(TextRecognizerOptions options) {
    return new TesseractRecognizer();
  }

  private static class TesseractRecognizer implements TextRecognizer {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public Task<Text> process(InputImage image) {
      TaskCompletionSource<Text> source = new TaskCompletionSource<>();
      Bitmap bitmap = image.getBitmapInternal();
      worker.execute(() -> {
        try {
          source.setResult(recognize(bitmap));
        } catch (Exception e) {
          source.setException(e);
        }
      });
      return source.getTask();
    }

    @Override public void close() {
      worker.shutdown();
    }

    @Override public Feature[] getOptionalFeatures() {
      return new Feature[0];
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
      File png = File.createTempFile("ocr", ".png");
      try {
        try (FileOutputStream out = new FileOutputStream(png)) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Recognition needs a tesseract executable on the PATH; without one, start throws
        // IOException and the task fails, whereas ML Kit's recognizer needs no outside program.
        ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv");
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        String tsv;
        try (InputStream in = process.getInputStream()) {
          tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (process.waitFor() != 0) throw new IOException("tesseract failed");
        return parse(tsv);
      } finally {
        png.delete();
      }
    }

    private static Text parse(String tsv) {
      List<Text.TextBlock> blocks = new ArrayList<>();
      List<String> blockLines = new ArrayList<>();
      List<Text.Line> lines = new ArrayList<>();
      StringBuilder line = new StringBuilder();
      Rect blockBox = null;
      Rect lineBox = null;
      for (String row : tsv.split("\n")) {
        String[] cols = row.split("\t", -1);
        if (cols.length < 12 || !cols[0].matches("\\d+")) continue;
        int level = Integer.parseInt(cols[0]);
        int left = Integer.parseInt(cols[6]);
        int top = Integer.parseInt(cols[7]);
        Rect box = new Rect(left, top, left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]));
        if (level == 2 || level == 4) {
          closeLine(lines, blockLines, line, lineBox);
          lineBox = box;
        }
        if (level == 2) {
          closeBlock(blocks, blockLines, lines, blockBox);
          blockBox = box;
        } else if (level == 5 && !cols[11].trim().isEmpty()) {
          if (line.length() > 0) line.append(' ');
          line.append(cols[11].trim());
        }
      }
      closeLine(lines, blockLines, line, lineBox);
      closeBlock(blocks, blockLines, lines, blockBox);
      List<String> texts = new ArrayList<>();
      for (Text.TextBlock block : blocks) texts.add(block.getText());
      return new Text(String.join("\n", texts), blocks);
    }

    private static void closeLine(List<Text.Line> lines, List<String> blockLines, StringBuilder line, Rect box) {
      if (line.length() == 0) return;
      lines.add(new Text.Line(line.toString(), box));
      blockLines.add(line.toString());
      line.setLength(0);
    }

    private static void closeBlock(List<Text.TextBlock> blocks, List<String> blockLines, List<Text.Line> lines, Rect box) {
      if (lines.isEmpty()) return;
      blocks.add(new Text.TextBlock(String.join("\n", blockLines), box, new ArrayList<>(lines)));
      lines.clear();
      blockLines.clear();
    }
  }
}
