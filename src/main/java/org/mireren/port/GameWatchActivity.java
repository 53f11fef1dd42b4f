/*
 * Launches the game activity as a child and turns an abnormal end into a saved crash report plus a
 * dialog. Before launching, it writes a session file holding the start time and renderer; a clean
 * return deletes that file and goes back to the launcher. If the watcher process dies while the
 * game runs, the next onCreate finds the leftover file and reports that run first. report() pulls
 * together the game log, Android's recorded process exit and its trace, and device facts. It
 * writes the result to a file and shows a dialog whose copy button puts a condensed version on the
 * clipboard.
 */
package org.mireren.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;

import org.mireren.port.launcher.Launch;

/**
 * Runs {@link GameActivity} as a child via {@code startActivityForResult} and
 * shows a crash report when the game ends abnormally. A normal close
 * (RESULT_OK and exit code 0) returns silently to the launcher.
 */
public final class GameWatchActivity extends Activity {

    private static final String TAG = "MireRen";
    private static final String GAME = "org.mireren.port.GameActivity";
    /**
     * Request code used to tell the game's result apart from any other result delivered to
     * onActivityResult.
     */
    private static final int REQUEST = 1;

    /**
     * Wall-clock millis when the watched run began; it selects the session log and is the lower
     * bound for matching Android exit records.
     */
    private long started;
    private String renderer;
    /**
     * Set once the game's result arrives; onResume uses it to retry a report that has not been
     * shown yet.
     */
    private boolean returned;
    /**
     * Set once a report file is saved; it makes report() idempotent and stops further retries.
     */
    private boolean shown;
    /**
     * Exit code taken from the game's result extra; 0 when the result carries no data.
     */
    private int exitCode;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // After recreation the game is still the pending child, so only the saved state is
        // restored and no second game is launched.
        if (saved != null) {
            started = saved.getLong("started");
            returned = saved.getBoolean("returned");
            exitCode = saved.getInt("exitCode");
            renderer = saved.getString("renderer");
            return;
        }
        try {
            // The session file holds the start millis on line one and the renderer on line two;
            // split with limit 2 keeps the renderer line whole, and an empty or missing file
            // yields a single empty element.
            String[] previous = CrashReport.tail(session(), 128).trim().split("\n", 2);
            // A leftover session belongs to a game run that has not been reported yet
            if (!previous[0].isEmpty()) {
                // A malformed first line throws NumberFormatException, which is caught below, so a
                // fresh session is started instead.
                started = Long.parseLong(previous[0]);
                renderer = previous.length > 1 && !previous[1].isEmpty() ? previous[1] : null;
                // When the old run is reported, the activity stays on the dialog and no new game
                // starts; otherwise the old session is overwritten below.
                if (report()) return;
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "crash monitor storage", e);
        }
        started = System.currentTimeMillis();
        renderer = getIntent().getStringExtra("renderer");
        try {
            // The session is written before launching so a process death during play leaves it
            // behind for the next onCreate.
            CrashReport.write(session(), started + "\n" + (renderer == null ? "" : renderer));
        } catch (IOException e) {
            Log.e(TAG, "crash monitor storage", e);
        }
        Intent game = new Intent().setClassName(this, GAME);
        // Launcher extras are forwarded unchanged, and the watched flag is added after them so it
        // always wins over a copied value.
        if (getIntent().getExtras() != null) game.putExtras(getIntent().getExtras());
        game.putExtra(CrashReport.EXTRA_WATCHED, true);
        startActivityForResult(game, REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST) return;
        returned = true;
        // A result with no data Intent, for example when the child is killed, counts as exit code
        // 0 and is judged by the other evidence.
        exitCode = data != null ? data.getIntExtra(CrashReport.EXTRA_EXIT_CODE, 0) : 0;
        if (resultCode == RESULT_OK && exitCode == 0) { close(); return; }
        // Report after a short delay; fall back to the launcher when there is nothing to show
        new Handler().postDelayed(() -> {
            // isFinishing guards against showing a dialog after close() or Exit has already run.
            if (!isFinishing() && !report()) close();
        }, 600);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retry the report shortly after coming back to the foreground
        if (returned && !shown) new Handler().postDelayed(() -> {
            if (!isFinishing() && !shown && !report()) close();
        }, 650);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putLong("started", started);
        out.putBoolean("returned", returned);
        out.putInt("exitCode", exitCode);
        out.putString("renderer", renderer);
    }

    /**
     * Returns true when a report is saved and its dialog shown, or was already shown; false when
     * there is nothing to report or any step throws, and callers then return to the launcher.
     */
    private boolean report() {
        if (shown) return true;
        try {
            boolean ru = russian();
            String tail = "";
            File log = CrashReport.sessionLog(this, started);
            if (log != null) {
                try {
                    tail = CrashReport.tail(log, 64 * 1024);
                } catch (IOException e) {
                    tail = "(" + log + ": " + e + ")";
                }
            }
            String reason = CrashReport.logReason(tail, ru);
            ApplicationExitInfo exit = exitInfo();
            // Planned or user-driven stops are filtered first; the next check drops the case with
            // no log reason, no exit record and a zero code.
            if (quiet(exit, reason)) return false;
            if (reason == null && exit == null && exitCode == 0) return false;

            String cause;
            // Cause priority: log-derived reason, then a nonzero exit code, then the platform exit
            // record, then generic text; for example code 3 with no log reason gives "Game exited
            // with code 3".
            if (reason != null) cause = reason;
            else if (exitCode != 0) cause = (ru ? "Игра завершилась с кодом " : "Game exited with code ") + exitCode;
            else if (exit != null) cause = CrashReport.exitReason(
                exit.getReason(), exit.getStatus(), exit.getDescription(), ru);
            else cause = say("Game process stopped unexpectedly",
                "Процесс игры неожиданно завершился");
            // Empty when there is no exit record; a blank description is left out and a long one
            // is shortened to 80 characters.
            String platformReason = exit == null ? "" : "\n" + say("Android exit reason: ", "Причина выхода Android: ")
                + exit.getReason() + ", status: " + exit.getStatus()
                + (exit.getDescription() == null || exit.getDescription().trim().isEmpty()
                ? "" : " (" + CrashReport.shorten(exit.getDescription().trim(), 80) + ")");

            StringBuilder report = new StringBuilder()
                .append("MireRen crash report\n")
                .append("Time: ").append(OffsetDateTime.now().withNano(0));
            // The version line is optional: any failure here is swallowed and the report continues
            // without it.
            try {
                PackageInfo app = getPackageManager().getPackageInfo(getPackageName(), 0);
                report.append("\nVersion: ").append(app.versionName).append(" (");
                // getLongVersionCode exists from API 28; older releases only have versionCode.
                if (Build.VERSION.SDK_INT >= 28) report.append(app.getLongVersionCode());
                else report.append(app.versionCode);
                report.append(')');
            } catch (Exception ignored) {}
            // The build could be recompiled without a version change — identify the exact .so.
            String soId = CrashReport.buildId(new File(getApplicationInfo().nativeLibraryDir,
                "libbioshock.so"));
            // An empty id means none was found, and the line is omitted.
            if (!soId.isEmpty()) report.append("\nlibbioshock.so BuildId: ").append(soId);
            // SOC manufacturer and model fields exist only from API 31, so older devices report
            // the hardware name.
            String soc = Build.VERSION.SDK_INT >= 31
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE;
            report.append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append("), ").append(soc)
                .append("\nAndroid: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                .append("\nBuild fingerprint: ").append(Build.FINGERPRINT)
                .append("\nRenderer: ").append(renderer);
            // The profile is taken as the name of the directory holding the session log.
            if (log != null)
                report.append("\nProfile: ").append(log.getParentFile() != null
                    ? log.getParentFile().getName() : "?");

            // Session facts taken from the beginning of mireren.log.
            String session = "";
            if (log != null) try {
                // Facts come from the first 64 KiB of the log, while the tail used elsewhere is
                // its last 64 KiB.
                session = CrashReport.sessionFacts(CrashReport.head(log, 64 * 1024)).trim();
            } catch (IOException e) { session = log + ": " + e; }
            if (!session.isEmpty()) report.append("\n\n--- Session ---\n").append(session);

            report.append("\n\n").append(cause).append(platformReason);
            // The dialog shows only this summary: the cause capped at 600 characters plus the
            // platform line.
            String summary = CrashReport.shorten(cause, 600) + platformReason;
            // From here the saved report and the clipboard text diverge: memory figures go to
            // both, while long sections are full in the file and shortened or left out on the
            // clipboard.
            StringBuilder clipboard = new StringBuilder(report.toString());
            // Memory lines appear only when at least one of PSS or RSS is nonzero.
            if (exit != null && (exit.getPss() > 0 || exit.getRss() > 0)) {
                String memory = "\nLast PSS (KiB): " + exit.getPss() + "\nLast RSS (KiB): " + exit.getRss();
                report.append(memory);
                clipboard.append(memory);
            }

            // Names resolve to the second, so two reports written in the same second share one
            // name.
            String name = "mireren-crash-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                    .format(new Date()) + ".txt";
            // Always-available fallback inside the app's own files
            File fallback = new File(new File(getFilesDir(), "crashes"), name);
            // The preferred location comes from reportDirectory; the internal fallback above is
            // used if writing here fails.
            File file = new File(CrashReport.reportDirectory(getFilesDir()), name);

            // Native crashes on Android 12+ deliver a tombstone; other exits deliver a text trace.
            String stack = "";
            // try-with-resources closes the trace stream; a record without a trace leaves stack
            // empty.
            if (exit != null) try (InputStream trace = exit.getTraceInputStream()) {
                if (trace != null) {
                    if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                        && Build.VERSION.SDK_INT >= 31) {
                        File tombstone = CrashReport.saveTombstone(file, fallback, trace);
                        String note = "\nAndroid tombstone: " + tombstone.getAbsolutePath();
                        report.append(note);
                        clipboard.append(note);
                        stack = CrashReport.nativeStackTrace(tombstone);
                        // The abort message is read from the first 64 KiB of the saved tombstone.
                        try (InputStream raw = Files.newInputStream(tombstone.toPath(),
                            LinkOption.NOFOLLOW_LINKS)) {
                            String abort = CrashReport.nativeAbortMessage(readTracePrefix(raw, 64 * 1024));
                            if (!abort.isEmpty()) {
                                report.append("\nAbort message: ").append(abort);
                                clipboard.append("\nAbort message: ")
                                    .append(CrashReport.shorten(abort, 800));
                            }
                        }
                    } else {
                        // Non-native traces are read up to 64 KiB as UTF-8; the report gets it
                        // whole, the stack section a 4000-character cut.
                        String raw = new String(readTracePrefix(trace, 64 * 1024),
                            StandardCharsets.UTF_8);
                        report.append("\n\n--- Android trace ---\n").append(raw);
                        stack = CrashReport.shorten(raw.trim(), 4000);
                    }
                }
            } catch (IOException e) {
                // A trace read failure is noted instead of failing the report; the clipboard gets
                // at most 320 characters of it.
                String note = "\nAndroid trace: " + e;
                report.append(note);
                clipboard.append(CrashReport.shorten(note, 320));
            }

            if (!stack.isEmpty())
                report.append("\n\n--- Stack trace ---\n").append(stack);
            report.append("\n\n--- mireren.log (").append(log != null ? log.getAbsolutePath() : "not written")
                .append(", last 64 KiB) ---\n").append(tail);
            String contents = report.toString();

            try {
                CrashReport.write(file, contents);
            } catch (IOException e) {
                // Fall back to internal storage when the report directory is not writable.
                if (file.equals(fallback)) throw e;
                file = fallback;
                CrashReport.write(file, contents);
            }
            // The report is saved; a deletion failure only gets logged so the dialog is still shown.
            if (session().exists() && !session().delete())
                Log.w(TAG, "Cannot retire crash session");
            // Marked shown only after the file is saved, so a failed save leaves retries possible.
            shown = true;
            Log.i(TAG, "[crash-report] saved " + file.getAbsolutePath()
                + ": " + cause.replace('\n', ' '));
            String where = say("Report saved: ", "Отчёт сохранён: ") + file.getAbsolutePath();
            String dialogText = summary + "\n\n" + where + "\n\n"
                + say("Copy the report and send it to the port's author, or send the file.",
                    "Скопируйте отчёт и отправьте его автору порта или отправьте сам файл.");
            clipboard.append("\n\n").append(where);
            // The clipboard ends with the report location, the stack and a condensed log excerpt,
            // after the header lines copied earlier.
            if (!stack.isEmpty())
                clipboard.append("\n\n--- Stack trace ---\n").append(stack);
            if (!tail.isEmpty())
                clipboard.append("\n\n").append(CrashReport.logExcerpt(tail, 30, 48));
            String detail = clipboard.toString();

            // Not cancelable, so Back cannot dismiss it; the user must choose Launcher or Exit to
            // leave.
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(say("The game crashed", "Игра завершилась с ошибкой"))
                .setMessage(dialogText)
                .setPositiveButton(say("Copy to clipboard", "Скопировать в буфер обмена"), null)
                .setNeutralButton(say("Launcher", "В лаунчер"), (d, w) -> close())
                .setNegativeButton(say("Exit", "Выйти"), (d, w) -> finishAndRemoveTask())
                .setCancelable(false)
                .create();
            // The positive button is given a null listener above and a real one here, because a
            // listener set on the shown button does not dismiss the dialog; the views exist only
            // once it is shown.
            dialog.setOnShowListener(d -> {
                TextView text = dialog.findViewById(android.R.id.message);
                if (text != null) text.setTextIsSelectable(true);
                // A custom listener keeps the dialog open after copying.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
                    Toast.makeText(this, CrashReport.copy(this, detail)
                        ? say("Report copied", "Отчёт скопирован")
                        : say("Could not copy the report", "Не удалось скопировать отчёт"),
                        Toast.LENGTH_SHORT).show());
            });
            dialog.show();
            return true;
        } catch (Exception e) {
            // Any failure while building the report ends here, and callers treat the false result
            // as nothing to show.
            Log.e(TAG, "crash report", e);
            return false;
        }
    }

    /** Uses the language passed by the launcher, falling back to the system locale. */
    private boolean russian() {
        // A launcher-supplied code such as "ru" or "ru-RU" selects Russian; without it the default
        // locale's language decides.
        String code = getIntent().getStringExtra(CrashReport.EXTRA_LANGUAGE);
        if (code == null) code = Locale.getDefault().getLanguage();
        return code.startsWith("ru");
    }

    /**
     * Calls russian() on each use, so every string follows the current Intent extras.
     */
    private String say(String english, String russian) {
        return russian() ? russian : english;
    }

    /**
     * Reads until limit bytes or end of stream; each read asks for at most the remaining amount,
     * so the result never exceeds limit; a 64 KiB limit takes 16 full 4096-byte reads.
     */
    private static byte[] readTracePrefix(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (result.size() < limit) {
            int n = in.read(buffer, 0, Math.min(buffer.length, limit - result.size()));
            if (n < 0) break;
            result.write(buffer, 0, n);
        }
        return result.toByteArray();
    }

    /** Retires the crash session and returns to the launcher. */
    private void close() {
        // Deleting the session file keeps the next onCreate from reporting this run again.
        if (session().exists() && !session().delete())
            Log.w(TAG, "Cannot retire crash session");
        // The distribution extra from the original launch is handed back when reopening the
        // launcher.
        Launch.openLauncher(this, getIntent().getStringExtra("launcher.distribution"));
        finish();
    }

    private File session() { return new File(getFilesDir(), "crash-watch-session.txt"); }

    /** Latest recorded exit of this package's main process since the game started (Android 11+). */
    private ApplicationExitInfo exitInfo() {
        // ApplicationExitInfo exists only from API 30, so older releases never get an exit record.
        if (Build.VERSION.SDK_INT < 30) return null;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return null;
        // Asks for up to 16 records for all processes of this package and returns the first that
        // is the main process and is not older than the session start.
        for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(
            getPackageName(), 0, 16))
            if (getPackageName().equals(exit.getProcessName())
                && exit.getTimestamp() >= started)
                return exit;
        return null;
    }

    /** True when the game stopped without an error and no report should be shown. */
    private boolean quiet(ApplicationExitInfo exit, String reason) {
        // Any log reason or nonzero exit code is always reported, whatever else is known.
        if (reason != null || exitCode != 0) return false;
        // A stop the game planned itself is not a crash.
        if (CrashReport.plannedStop(this, started) != null) return true;
        if (exit == null) return false;
        int source = exit.getReason();
        // User stops, package updates or state changes, and a self-exit with status 0 count as
        // quiet; a self-exit with any other status is reported.
        return source == ApplicationExitInfo.REASON_USER_REQUESTED
            || source == ApplicationExitInfo.REASON_USER_STOPPED
            || source == ApplicationExitInfo.REASON_PACKAGE_UPDATED
            || source == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
            || (source == ApplicationExitInfo.REASON_EXIT_SELF && exit.getStatus() == 0);
    }
}
