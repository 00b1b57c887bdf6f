/*
 * Keeps crash-loop state in one private SharedPreferences file: recent crash times, the last crash
 * summary, and whether Safe Mode is on. It also records why and when Safe Mode began, the app
 * version it began under, and whether it was reported. recordCrash and setActive write with
 * commit, while markReported, clearCrashes and the version reset in getStatus use apply. getStatus
 * returns a snapshot map of this state. The constructor is private, so everyone goes through the
 * single static instance.
 */
package app.nativebridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Crash-loop protection store: Safe Mode activates if the app crashes 2+ times
 * within 10 minutes, and is cleared automatically if the app version changed.
 */
public final class SafeModeStore {
    public static final SafeModeStore instance = new SafeModeStore();
    private static final String PREFS_NAME = "easy_safe_mode";

    private static final String KEY_ACTIVE = "active";
    private static final String KEY_REASON = "reason";
    private static final String KEY_ENTERED_AT = "entered_at";
    private static final String KEY_LAST_CRASH = "last_crash";
    private static final String KEY_CRASH_TIMES = "crashes"; // comma-separated epoch ms
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_REPORTED = "reported";
    /**
     * Ten minutes, or 600000 ms. A stored crash time counts as recent only when now minus that
     * time is strictly less than this.
     */
    private static final long AUTO_WINDOW_MS = 10L * 60L * 1000L;
    /**
     * The count includes the crash being recorded, so a single earlier crash inside the window is
     * enough.
     */
    private static final int AUTO_THRESHOLD = 2;

    private SafeModeStore() {
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Records a crash and enters Safe Mode once enough recent crashes pile up.
    public final void recordCrash(Context context, String summary) {
        try {
            SharedPreferences sp = prefs(context);
            long now = System.currentTimeMillis();
            List<Long> times = parseTimes(sp.getString(KEY_CRASH_TIMES, ""));
            List<Long> recent = new ArrayList<>();
            for (Long t : times) {
                // With stored "1000,500000" and now 700000, the first time is 699000 ms old and
                // dropped while 500000 is kept. recent then becomes [500000, 700000], which
                // reaches the threshold.
                if (now - t < AUTO_WINDOW_MS) recent.add(t);
            }
            recent = CollectionsKt.plus(recent, now);
            while (recent.size() > 5) recent.remove(0);

            SharedPreferences.Editor editor = sp.edit()
                    .putString(KEY_CRASH_TIMES, timesToString(recent))
                    .putString(KEY_LAST_CRASH, StringsKt.take(summary, 300));
            // Skipped when Safe Mode is already active, so the reason, entry time and version from
            // the first entry stay in place.
            if (recent.size() >= AUTO_THRESHOLD && !sp.getBoolean(KEY_ACTIVE, false)) {
                editor.putBoolean(KEY_ACTIVE, true)
                        .putString(KEY_REASON, "auto")
                        .putLong(KEY_ENTERED_AT, now)
                        .putLong(KEY_VERSION_CODE, getVersionCode(context))
                        .putBoolean(KEY_REPORTED, false);
            }
            // commit writes synchronously, so the crash record is stored before this method
            // returns. Any failure is swallowed.
            editor.commit();
        } catch (Throwable ignored) {
        }
    }

    // Turns Safe Mode on or off and clears the crash history.
    public final void setActive(Context context, boolean active, String reason) {
        // Crash history is cleared whether Safe Mode is turned on or off. Turning it off leaves
        // the reason, entry time, version and reported flag as they were.
        SharedPreferences.Editor editor = prefs(context).edit()
                .putBoolean(KEY_ACTIVE, active)
                .putString(KEY_CRASH_TIMES, "");
        if (active) {
            editor.putString(KEY_REASON, reason)
                    .putLong(KEY_ENTERED_AT, System.currentTimeMillis())
                    .putLong(KEY_VERSION_CODE, getVersionCode(context))
                    .putBoolean(KEY_REPORTED, false);
        }
        editor.commit();
    }

    public final void markReported(Context context) {
        prefs(context).edit().putBoolean(KEY_REPORTED, true).apply();
    }

    public final void clearCrashes(Context context) {
        prefs(context).edit().putString(KEY_CRASH_TIMES, "").apply();
    }

    public final Map getStatus(Context context) {
        SharedPreferences sp = prefs(context);
        // Reset if app version changed since Safe Mode began.
        if (sp.getBoolean(KEY_ACTIVE, false)) {
            long storedVersionCode = sp.getLong(KEY_VERSION_CODE, 0L);
            // A missing stored version reads as 0L.
            if (storedVersionCode != getVersionCode(context)) {
                // apply updates the in-memory preferences at once, so the reads below already see
                // the reset. The stored reason is not cleared.
                sp.edit().putBoolean(KEY_ACTIVE, false).putString(KEY_CRASH_TIMES, "").apply();
            }
        }
        String reason = sp.getString(KEY_REASON, "");
        String lastCrash = sp.getString(KEY_LAST_CRASH, "");
        // enteredAt is converted to a double. recentCrashes counts every stored entry, up to five,
        // not only those still inside the window.
        return MapsKt.mapOf(
                TuplesKt.to("active", sp.getBoolean(KEY_ACTIVE, false)),
                TuplesKt.to(KEY_REASON, reason == null ? "" : reason),
                TuplesKt.to("enteredAt", (double) sp.getLong(KEY_ENTERED_AT, 0L)),
                TuplesKt.to("lastCrash", lastCrash == null ? "" : lastCrash),
                TuplesKt.to("recentCrashes", countRecent(sp.getString(KEY_CRASH_TIMES, ""))),
                TuplesKt.to(KEY_REPORTED, sp.getBoolean(KEY_REPORTED, false))
        );
    }

    /**
     * Empty or null input splits into one blank part and yields 0, while "1,2" yields 2.
     */
    private int countRecent(String raw) {
        int count = 0;
        for (String part : StringsKt.split(raw != null ? raw : "", new char[]{','}, false, 0)) {
            if (!StringsKt.isBlank(part)) count++;
        }
        return count;
    }

    /**
     * Parts that are not whole numbers are skipped, so an empty string gives an empty list.
     */
    private List<Long> parseTimes(String raw) {
        List<Long> out = new ArrayList<>();
        for (String part : StringsKt.split(raw != null ? raw : "", new char[]{','}, false, 0)) {
            Long v = StringsKt.toLongOrNull(part);
            if (v != null) out.add(v);
        }
        return out;
    }

    private String timesToString(List<Long> times) {
        // A limit of -1 means no truncation, so "..." never appears; for example, [5, 9] becomes
        // "5,9".
        return CollectionsKt.joinToString(times, ",", "", "", -1, "...", null);
    }

    public final long getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28 and above use the long version code, and older releases use the int
            // versionCode. If the package cannot be found, the method returns 0L.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return 0L;
    }

}
