/*
 * Robolectric tests that press the launcher's Play and follow what it starts: GameWatchActivity,
 * which starts GameActivity for a result, or GameActivity alone when crash monitoring is off.
 * Robolectric does not pass the game's result back, so ended() hands it to the watcher through
 * receiveResult and idles so the watcher can decide. The watcher either goes back to the launcher
 * quietly or shows a crash dialog and saves a report. watched() skips the real game: it builds a
 * watcher, sets the log, planned-stop record and Android exit record, and delivers a result. The
 * fields launcher, watch, run and played describe only the latest Play; play() clears them on each
 * call.
 */
package org.mireren.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mireren.port.launcher.LauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The crash watcher as the launcher's Play joins it, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Gl.class)
public class GameWatchActivityTest {
    /**
     * The application from Phone.boot(); the clipboard, files folder and activity manager are read
     * through it.
     */
    private Application app;
    private File game;
    /**
     * Set by launcher() and cleared after each Play, so the next play() builds a new launcher.
     */
    private LauncherActivity launcher;
    private ActivityController<GameWatchActivity> watch;
    /** The game the watcher started for its result, and the GameActivity built from it. */
    private ShadowActivity.IntentForResult run;
    private ActivityController<GameActivity> played;

    @Before
    public void boot() {
        app = Phone.boot();
        // Storage is granted so the launcher and the game can use the shared MireRen folder.
        Phone.grantStorage();
        game = new File(Environment.getExternalStorageDirectory(), "MireRen/game");
        new File(game, "Content").mkdirs();
    }

    /** Leaves no engine running for the next test: its pause menu's Quit. */
    @After
    public void quit() throws Exception {
        if (GameActivityTest.quitEngine()) ended();
    }

    @Test
    public void quitReturnsToTheLauncherQuietly() throws Exception {
        play("MZ");
        // The session file in the app's files folder exists while a watched game runs.
        assertTrue(session().isFile());
        quit();
        assertTrue(watch.get().isFinishing());
        assertEquals(LauncherActivity.class.getName(), started().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A quiet quit finishes the watcher, starts the launcher, shows no dialog and deletes the
        // session file.
        assertFalse(session().exists());
    }

    @Test
    public void engineErrorShowsAndSavesTheReport() throws Exception {
        // An empty executable makes the engine fail at once.
        play("");
        ended();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game crashed", shadowOf(dialog).getTitle().toString());
        File report = new File(Environment.getExternalStorageDirectory(), "MireRen/crashes")
                .listFiles()[0];
        String cause = "Game error: the game's executable is missing or empty: "
                + new File(game, "Builds/Release/Mireren.exe");
        // The message is the cause, then the saved report's path, then more text after a blank
        // line.
        assertTrue(message(dialog).startsWith(cause + "\n\nReport saved: " + report + "\n\n"));
        String text = read(report);
        assertTrue(text, text.contains("\nRenderer: gles\nProfile: userdata\n\n--- Session ---\n[session] MireRen "));
        assertTrue(text, text.contains("\n\n" + cause + "\n\n--- mireren.log ("));
        // cause.substring(12) drops "Game error: ", which is 12 characters, so the report must end
        // with the log's own FATAL line.
        assertTrue(text, text.endsWith("[void] FATAL: " + cause.substring(12) + "\n"));
        assertFalse(session().exists());
        // Turned, the phone keeps the dialog, and no second report is written.
        RuntimeEnvironment.setQualifiers("+land");
        watch.configurationChange(app.getResources().getConfiguration());
        idle(1000);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, report.getParentFile().list().length);

        // The positive button copies the report and leaves the dialog open; the neutral one
        // finishes and opens the launcher.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Report copied", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("--- mireren.log: fault ---\n[void] FATAL: "));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(50);
        assertTrue(watch.get().isFinishing());
        assertEquals(LauncherActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void runThatNeverReturnedIsReportedWhenItsLogHoldsAFault() throws Exception {
        // After an engine error, the process ends while the game plays; at the next Play the log
        // holds no fault of that run: a new run.
        play("");
        ended();
        // This run is still playing when the process ends below.
        play("MZ");
        Phone.startProcess();
        play("MZ");
        // The log holds no fault of the interrupted run, so the watcher starts the game as usual.
        assertNotNull(run);
        quit();
        assertTrue(watch.get().isFinishing());
        // Again, but the engine logged a fault before the process ended.
        play("MZ");
        Phone.startProcess();
        Files.write(new File(game, "userdata/mireren.log").toPath(), "[void] host signal 11\n".getBytes(),
                StandardOpenOption.APPEND);
        // This time the fault appended after the process ended is found, so the watcher reports it
        // and starts no game.
        play("MZ");
        assertNull(run);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Crash in native game code: signal 11\n\n"));
        assertFalse(session().exists());
    }

    @Test
    public void monitoringOffRunsTheGameAlone() throws Exception {
        launcher();
        // Turns crash monitoring off, so Play starts GameActivity directly and no watcher exists.
        view("Crash monitoring").performClick();
        play("");
        ended();
        assertNull(watch);
        assertTrue(played.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(session().exists());
        // Unwatched, an engine error leaves no dialog, no session file and no crashes folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MireRen/crashes").exists());
    }

    @Test
    public void launchersRussianReachesTheReport() throws Exception {
        launcher();
        view("Language: System").performClick();
        idle(50);
        // Item 2 of the language picker gives the Russian texts asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        play("");
        ended();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Игра завершилась с ошибкой", shadowOf(dialog).getTitle().toString());
        assertTrue(message(dialog).startsWith("Ошибка игры: "));
        assertTrue(message(dialog).contains("\n\nОтчёт сохранён: "));
        assertEquals("В лаунчер", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The negative button finishes the watcher without starting the launcher.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertTrue(watch.get().isFinishing());
        assertNull(started());
    }

    @Test
    public void faultLinesOfTheLogGiveTheCause() {
        // A fault counts only at the start of a line, so "[game] said [void] FATAL: no" gives
        // null.
        assertNull(CrashReport.logReason("[game] quit: exit code 0\n[game] said [void] FATAL: no\n", false));
        assertEquals("Game error: no map", CrashReport.logReason("[game] x\n[void] FATAL: no map\n[game] y\n", false));
        // A true flag gives the Russian prefix.
        assertEquals("Ошибка игры: no map", CrashReport.logReason("[void] FATAL: no map", true));
        // A session line begins a run: an earlier run's fault is not this one's.
        assertNull(CrashReport.logReason("[void] FATAL: no map\n[session] game started, renderer gles\n", false));
        // The latest fault decides; a fault detail logged after the host signal names it.
        assertEquals("Crash in native game code: signal=11 addr=0x0", CrashReport.logReason(
                "[void] FATAL: old\n[void] host signal 11\n[void] fault signal=11 addr=0x0\n", false));
        assertEquals("Unhandled Java exception: uncaught exception on thread \"main\": E", CrashReport.logReason(
                "[void] host signal 6\n[java] uncaught exception on thread \"main\": E\n", false));
    }

    @Test
    public void causeIsTheLogsFaultThenTheExitCodeThenAndroidsRecord() throws Exception {
        // REASON_SIGNALED is Android exit reason 2, and status 9 is SIGKILL.
        String signal = "\nAndroid exit reason: 2, status: 9\n\n";
        // Where the shared folder can't be written, the report goes to the app's files.
        Files.write(new File(game.getParentFile(), "crashes").toPath(), new byte[0]);
        String message = watched(Activity.RESULT_CANCELED, 0, "", ApplicationExitInfo.REASON_SIGNALED, false);
        assertTrue(message, message.startsWith("Game process terminated by signal SIGKILL" + signal
                + "Report saved: " + new File(app.getFilesDir(), "crashes/mireren-crash-")));
        // A nonzero exit code comes before Android's record, even after a planned stop.
        message = watched(Activity.RESULT_OK, 3, "[game] x", ApplicationExitInfo.REASON_SIGNALED, true);
        assertTrue(message, message.startsWith("Game exited with code 3" + signal));
        message = watched(Activity.RESULT_OK, 70, "[void] FATAL: no map", ApplicationExitInfo.REASON_SIGNALED, false);
        assertTrue(message, message.startsWith("Game error: no map" + signal));
    }

    @Test
    public void plannedAndUsersStopsStayQuiet() throws Exception {
        // A cancelled run with a planned stop returns to the launcher with no dialog.
        assertNull(watched(Activity.RESULT_CANCELED, 0, "", ApplicationExitInfo.REASON_SIGNALED, true));
        assertEquals(LauncherActivity.class.getName(), started().getComponent().getClassName());
        // A user-requested exit also stays quiet.
        assertNull(watched(Activity.RESULT_CANCELED, 0, "", ApplicationExitInfo.REASON_USER_REQUESTED, false));
        // A fault in the log is reported even after a user request and a planned stop.
        assertNotNull(watched(Activity.RESULT_CANCELED, 0, "[void] FATAL: x", ApplicationExitInfo.REASON_USER_REQUESTED, true));
    }

    /**
     * A watcher as Play starts it, whose game wrote this log, maybe recorded a planned stop, and
     * ended with this result after Android recorded this exit (status 9); the report's message, or
     * null when it returned to the launcher.
     */
    private String watched(int result, int code, String log, int reason, boolean planned) throws Exception {
        Thread.sleep(5);
        // The renderer extra is what the report's "Renderer: gles" line shows.
        watch = Robolectric.buildActivity(GameWatchActivity.class, new Intent().putExtra("renderer", "gles")).setup();
        // The game the watcher asked for; started() then drains the plain list so later reads see
        // only newer starts.
        run = shadowOf(watch.get()).getNextStartedActivityForResult();
        started();
        File file = new File(game, "userdata/mireren.log");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), log.getBytes(StandardCharsets.UTF_8));
        // The session log is registered the way a real run would, so the watcher finds this log.
        CrashReport.rememberSessionLog(app, file);
        if (planned) CrashReport.plannedStop(app, "the player quit the game");
        ((ShadowActivityManager) shadowOf(app.getSystemService(ActivityManager.class))).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                        .setReason(reason).setStatus(9).setTimestamp(System.currentTimeMillis()).build());
        // Delivers the game's result with its exit code, then gives the watcher 700 ms to choose
        // between a report and the launcher.
        shadowOf(watch.get()).receiveResult(run.intent, result, new Intent().putExtra(CrashReport.EXTRA_EXIT_CODE, code));
        idle(700);
        // A finishing watcher means it went back to the launcher, so null is returned.
        return watch.get().isFinishing() ? null : message(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The launcher, once it shows its screen. */
    private void launcher() throws Exception {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits up to 250 × 20 ms for the Play button, in English or Russian, since the language
        // may have been changed.
        for (int i = 0; i < 250 && view("Play") == null && view("Играть") == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Play with this game executable, and what it starts: the watcher and its game, or the game alone. */
    private void play(String executable) throws Exception {
        File file = new File(game, "Builds/Release/Mireren.exe");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), executable.getBytes(StandardCharsets.UTF_8));
        if (launcher == null) launcher();
        while (shadowOf(launcher).getNextStartedActivityForResult() != null) shadowOf(launcher).getNextStartedActivity();
        (view("Play") != null ? view("Play") : view("Играть")).performClick();
        Intent intent = started();
        // Drops Play's own for-result entry so it is not taken for a later start.
        shadowOf(launcher).getNextStartedActivityForResult();
        launcher = null;
        watch = null;
        run = null;
        played = null;
        // A GameActivity target means monitoring is off, and no watcher takes part.
        if (intent.getComponent().getClassName().equals(GameActivity.class.getName())) {
            played = Robolectric.buildActivity(GameActivity.class, intent).setup();
        } else {
            watch = Robolectric.buildActivity(GameWatchActivity.class, intent).setup();
            run = shadowOf(watch.get()).getNextStartedActivityForResult();
            // run is null when the watcher reported a crash instead of starting the game.
            if (run != null) played = Robolectric.buildActivity(GameActivity.class, started()).setup();
        }
        // Until the game plays (a run it ended is gone) or has ended.
        for (int i = 0; played != null && i < 250 && !(GameActivity.nativeTouchContext() == 2
                && Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("engine")).count() == 1)
                && !played.get().isFinishing(); i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Waits for the engine to end; the game's result then goes back to the watcher. */
    private void ended() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("engine")) thread.join(5000);
        idle(50);
        // Only a watched game that has finished has a result to hand back.
        if (run != null && played.get().isFinishing()) {
            shadowOf(watch.get()).receiveResult(run.intent, shadowOf(played.get()).getResultCode(),
                    shadowOf(played.get()).getResultIntent());
            // The watcher gets 700 ms to show its dialog or return to the launcher.
            idle(700);
        }
    }

    /** The activity the front activity started last, or null. */
    private Intent started() {
        // Starts come from the watcher while one exists, otherwise from the launcher.
        Activity front = watch != null ? watch.get() : launcher;
        return shadowOf(front).getNextStartedActivity();
    }

    private File session() {
        // The watcher's marker for a running session; each test checks that it is gone once the
        // session ends.
        return new File(app.getFilesDir(), "crash-watch-session.txt");
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private View view(String text) {
        // Searches the launcher's window for a view showing this text.
        return Phone.find(launcher.getWindow().getDecorView(), text);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
