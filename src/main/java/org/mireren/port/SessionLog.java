package org.mireren.port;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The per-profile runtime log.
 *
 * Every run appends a small header - the app version, the device, Android version and the ABI -
 * and, when Android reports how the previous run ended, a line describing whether the game
 * closed itself, was killed by the system or crashed.
 *
 * A Java-level crash is caught by a handler installed here; other exits are described by the
 * system's exit info on the next run.
 */
final class SessionLog {

    /** The current session's log. */
    static final String LOG = "mireren.log";

    /**
     * Shared preferences file holding, per process name, the last log directory ("profile:") and
     * the last reported exit timestamp ("reported_exit:").
     */
    private static final String PREFERENCES = "session_log";

    /** Only the head of an ANR trace is kept. */
    private static final int TRACE_LIMIT = 64 * 1024;

    /**
     * The timestamp of the last exit already written into the log, per process.
     * Keeps an exit from being appended again on every launch.
     */
    private static final String REPORTED = "reported_exit";

    /**
     * Guarded by the synchronized begin(), so only the first call in a process does any work.
     */
    private static boolean begun;

    private SessionLog() {}

    /**
     * Starts the session once per process: rotates the log down one step and installs
     * uncaught-exception reporting. Does nothing further when logging is disabled.
     */
    static synchronized void begin(Context context, File logDirectory, boolean enabled) {
        // The flag is set before the enabled check, so a later call in the same process is ignored
        // even when the first one had logging off.
        if (begun) return;
        begun = true;

        // The log directory last used is remembered per process.
        String process = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName()
                                                     : context.getPackageName();
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The default is the current path, so a first run with nothing stored counts as unchanged.
        String previous = preferences.getString("profile:" + process,
                                                logDirectory.getAbsolutePath());
        // After a run with logging off, "" was stored, so this run counts as a changed profile and
        // skips the exit lookup.
        boolean profileChanged = !logDirectory.getAbsolutePath().equals(previous);
        // While logging is off, no directory is remembered.
        preferences.edit().putString("profile:" + process,
                                     enabled ? logDirectory.getAbsolutePath() : "").apply();

        if (!enabled) return;

        File current = new File(logDirectory, LOG);
        File previous1 = new File(logDirectory, "mireren.1.log");
        File previous2 = new File(logDirectory, "mireren.2.log");

        // The previous exit is only looked up when this directory already holds a log.
        String exit = !profileChanged && current.isFile() ? previousExit(context) : null;

        // Three numbered files: the current session plus two runs back.
        if (previous1.exists() && (!previous2.exists() || previous2.delete()))
            rename(previous1, previous2);
        // Runs after previous1 has moved to previous2, so the oldest log is the one dropped.
        if (current.exists()) rename(current, previous1);

        // The exit goes to the tail of the log of the run that ended.
        if (exit != null) append(previous1, exit);

        // The exit description also goes into the new header, but only its first line.
        StringBuilder header = new StringBuilder(header(context));
        // describe() always ends its first line with '\n', so indexOf never returns -1 here.
        if (exit != null) header.append("[session] ")
                             .append(exit.substring(0, exit.indexOf('\n')))
                             .append('\n');
        append(current, header.toString());

        // Captured before installing, so the new handler chains to the earlier one instead of to
        // itself.
        Thread.UncaughtExceptionHandler chained = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Written before the earlier handler runs, because that handler may end the process.
            append(current, "[java] uncaught exception on thread \"" + thread.getName() + "\": "
                    + Log.getStackTraceString(error));
            // Without an earlier handler the process exits by itself.
            if (chained != null) chained.uncaughtException(thread, error);
            else System.exit(10);
        });
    }

    private static String header(Context context) {
        String version = "?";
        try {
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases only have the int versionCode.
            version = info.versionName + " ("
                    + (Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                                                   : info.versionCode)
                    + ")";
        } catch (Exception ignored) {
            // The version stays unknown.
        }
        // SoC names need API 31; older releases report the hardware name.
        String soc = Build.VERSION.SDK_INT >= 31
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                : Build.HARDWARE;
        // SUPPORTED_ABIS[0] is the device's preferred ABI.
        return "[session] MireRen " + version + " started "
                + time(System.currentTimeMillis()) + " on "
                + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
                + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), " + soc + ", "
                + Build.SUPPORTED_ABIS[0] + '\n';
    }

    /**
     * Describes the most recent unreported exit of this process, or null.
     *
     * "Unreported" is remembered per process name by the timestamp of the newest exit that was
     * written, so the next launch sees only newer exits.
     */
    private static String previousExit(Context context) {
        // ApplicationExitInfo exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return null;
        try {
            // Up to 16 records for the package; pid 0 means all of its processes.
            List<ApplicationExitInfo> reasons =
                    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                            .getHistoricalProcessExitReasons(context.getPackageName(), 0, 16);
            String process = Application.getProcessName();
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String key = REPORTED + ":" + process;
            // Newest first.
            for (ApplicationExitInfo info : reasons) {
                // Records of other processes of the package are skipped.
                if (!process.equals(info.getProcessName())) continue;
                // The first matching record is the newest, so when it is not newer than the stored
                // timestamp, nothing older needs to be checked.
                if (info.getTimestamp() <= preferences.getLong(key, 0)) return null;
                // Stored before describing, so the same exit is not written again on the next
                // launch.
                preferences.edit().putLong(key, info.getTimestamp()).apply();
                return describe(info);
            }
        } catch (RuntimeException error) {
            // Failures only reach logcat; the session then starts without an exit line.
            Log.w("MireRen", "exit reasons: " + error);
        }
        return null;
    }

    private static String describe(ApplicationExitInfo info) {
        int reason = info.getReason();
        int status = info.getStatus();
        // The status means an exit code for a self-exit and a signal number for signaled and
        // native-crash exits. Exit code 70 is flagged as an engine error.
        String detail = reason == ApplicationExitInfo.REASON_EXIT_SELF
                ? "exit code " + status + (status == 70 ? " (an engine error, reported above)" : "")
                : (reason == ApplicationExitInfo.REASON_SIGNALED
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        ? "signal " : "status ") + status;
        StringBuilder line = new StringBuilder("[exit] the game process ended ")
                .append(time(info.getTimestamp()))
                .append(": ").append(reason(reason)).append(", ").append(detail);
        if (info.getDescription() != null)
            line.append(", \"").append(info.getDescription()).append('"');
        // PSS and RSS are reported in kB; dividing by 1024 rounds down, so 1536000 kB shows as
        // 1500 MiB.
        line.append(", memory ").append(info.getPss() / 1024)
                .append(" MiB PSS / ").append(info.getRss() / 1024).append(" MiB RSS\n");
        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE)
            line.append("[exit] Android kept a tombstone of this native crash (adb bugreport)\n");
        // An ANR's trace shows where the main thread stood.
        if (reason == ApplicationExitInfo.REASON_ANR) try {
            InputStream in = info.getTraceInputStream();
            if (in != null) try {
                // The loop stops at 64 KiB or when read() returns -1 or 0, so a longer trace is
                // cut.
                byte[] buffer = new byte[TRACE_LIMIT];
                int read = 0;
                for (int n; read < TRACE_LIMIT
                        && (n = in.read(buffer, read, TRACE_LIMIT - read)) > 0; )
                    read += n;
                // A multi-byte character cut at the limit decodes as a replacement character.
                line.append("[exit] ANR trace (first ").append(read).append(" bytes):\n")
                        .append(new String(buffer, 0, read, StandardCharsets.UTF_8))
                        .append('\n');
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException error) {
            // A trace that cannot be read is noted in the log, and the exit line is still
            // returned.
            line.append("[exit] ANR trace unavailable: ").append(error).append('\n');
        }
        return line.toString();
    }

    /**
     * Unlisted codes keep their number through the default case.
     */
    private static String reason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:      return "the game closed itself";
            case ApplicationExitInfo.REASON_SIGNALED:       return "killed by a signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY:     return "killed by Android for low memory";
            case ApplicationExitInfo.REASON_CRASH:          return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:   return "native crash";
            case ApplicationExitInfo.REASON_ANR:            return "not responding (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                                                            return "initialization failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                                                            return "a permission changed";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                                                            return "killed for excessive resource use";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "stopped by the user (swiped away or force stop)";
            case ApplicationExitInfo.REASON_USER_STOPPED:   return "stopped with the user";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:return "a dependency died";
            case ApplicationExitInfo.REASON_OTHER:          return "other system reason";
            case ApplicationExitInfo.REASON_FREEZER:        return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                                                            return "package state changed";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:return "package updated";
            default:                                        return "unknown reason " + reason;
        }
    }

    /** Appends text, terminated as a whole line. */
    static void append(File file, String text) {
        // Opened in append mode and closed on every call; a write failure only reaches logcat.
        try (OutputStream out = new FileOutputStream(file, true)) {
            // Text without a trailing newline gets one, so empty text writes a single "\n".
            out.write((text.endsWith("\n") ? text : text + '\n')
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.w("MireRen", "log " + file + ": " + error);
        }
    }

    /**
     * Does not throw; on failure the source file stays where it was.
     */
    private static void rename(File from, File to) {
        // A failed move is only logged.
        if (!from.renameTo(to)) Log.w("MireRen", "log not moved: " + from + " -> " + to);
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe and the exception
     * handler can run on any thread. It uses the default time zone.
     */
    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }
}
