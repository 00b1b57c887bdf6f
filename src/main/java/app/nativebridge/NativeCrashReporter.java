/*
 * Saves a summary of a throwable as a small JSON file in the app's private files directory and
 * hands it back on a later read. writeCrashReport builds a bounded stack trace and overwrites the
 * single report file. readLastCrash returns the file's text and then deletes it. Both methods
 * catch every Throwable, so neither throws to its caller.
 */
package app.nativebridge;

import android.content.Context;
import android.os.Build;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class NativeCrashReporter {
    public static final NativeCrashReporter instance = new NativeCrashReporter();

    private NativeCrashReporter() {
    }

    private static final String CRASH_FILE_NAME = "lite_last_native_crash.json";
    private static final int MAX_MESSAGE_LENGTH = 600;
    private static final int MAX_STACK_LENGTH = 8000;
    private static final int MAX_TYPE_LENGTH = 120;
    private static final int MAX_THREAD_LENGTH = 60;

    public final void writeCrashReport(Context context, Thread thread, Throwable throwable) {
        try {
            StringBuilder stackTrace = new StringBuilder();
            Throwable current = throwable;
            int causes = 0;
            int frames = 0;
            // Walks at most four throwables of the cause chain and at most 60 frames in total. For
            // example, 50 frames followed by a cause with 30 frames stops after 10 of the cause's
            // frames.
            while (current != null && causes < 4 && frames < 60) {
                if (causes > 0) {
                    stackTrace.append("Caused by: ");
                }
                stackTrace.append(current.getClass().getName()).append(": ").append(StringsKt.take(current.getMessage() == null ? "" : current.getMessage(), 300)).append('\n');
                for (StackTraceElement element : current.getStackTrace()) {
                    if (frames >= 60) break;
                    stackTrace.append("  at ").append(element.toString()).append('\n');
                    frames++;
                }
                // Stops when a throwable names itself as its cause, so it is not printed a second
                // time.
                if (current.getCause() == current) break;
                current = current.getCause();
                causes++;
            }

            // take keeps the first n characters, so each field is cut to its own limit; the whole
            // stack is cut again to 8000 characters after it is built.
            JSONObject payload = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("thread", StringsKt.take(thread.getName(), MAX_THREAD_LENGTH))
                    .put("errorName", StringsKt.take(throwable.getClass().getName(), MAX_TYPE_LENGTH))
                    .put("message", StringsKt.take(throwable.getMessage() == null ? "" : throwable.getMessage(), MAX_MESSAGE_LENGTH))
                    .put("stack", StringsKt.take(stackTrace.toString(), MAX_STACK_LENGTH))
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("model", StringsKt.take(Build.MANUFACTURER + " " + Build.MODEL, 80));

            File file = new File(context.getFilesDir(), CRASH_FILE_NAME);
            // Replaces any earlier report, so only the most recent crash is kept.
            FilesKt.writeText(file, payload.toString(), Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    public final String readLastCrash(Context context) {
        try {
            File file = new File(context.getFilesDir(), CRASH_FILE_NAME);
            if (!file.exists()) return null;
            // Caps the returned text at 16000 characters. The file is deleted only after a read
            // succeeds, because a failed read jumps straight to the catch.
            String value = StringsKt.take(FilesKt.readText(file, Charsets.UTF_8), 16000);
            file.delete();
            return value;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
