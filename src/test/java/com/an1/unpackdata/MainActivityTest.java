/*
 * Drives the data installer activity under Robolectric against a local HTTP server and checks both
 * the dialogs a user sees and the files that land in external storage. Each test builds the served
 * data with publish, starts the server with serve, boots the phone, and then walks the installer
 * by dialog title through dialog and click until a launcher intent appears. The results arrive
 * from background threads, so await polls the main looper until a dialog or a started activity
 * shows up. The temporary site folder is the server's document root and is fresh for each test,
 * and stopServer shuts the server after each test.
 */
package com.an1.unpackdata;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mireren.port.Phone;
import org.mireren.stubs.DataServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * serve binds the server to this address's port, and every url that entry writes into a
     * manifest begins with this address.
     */
    private static final String URL = System.getenv("MIREREN_DATA_URL");
    /**
     * launcher() and the straight-to-launcher test compare this name against the class name of a
     * started intent's component.
     */
    private static final String LAUNCHER = "org.mireren.port.launcher.LauncherActivity";
    /**
     * In game.zip each entry's content is its own path, so reading Builds/Release/Mireren.exe back
     * yields that same string.
     */
    private static final String[] GAME = { "Builds/Release/Mireren.exe", "Content/readme.txt" };
    // Content/music.bin, delivered as two split parts of 100 and 200 bytes.
    private static final byte[] MUSIC = new byte[300];
    static { new Random(3).nextBytes(MUSIC); }

    /**
     * The served document root. Some tests delete or corrupt files in it to make the installer's
     * downloads fail.
     */
    @Rule public TemporaryFolder site = new TemporaryFolder();
    /**
     * Stays null in tests that never call serve, which is why stopServer checks it first.
     */
    private Server server;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    public void firstScreenAsksForStorageAccess() {
        // Storage access is not granted here, so the installer's first dialog must ask for it.
        Phone.boot();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the posts queued during setup so that the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Storage Access Required", shadowOf(dialog).getTitle().toString());
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void firstRunGetsAccessThenInstallsTheDataAndStartsTheLauncher() throws Exception {
        // total is the zip's length plus the 300 music bytes. The download dialog has to state
        // this exact number, followed by " B".
        long total = publish(1, true, GAME);
        serve();
        Phone.boot();
        var installer = Robolectric.buildActivity(MainActivity.class).setup();
        click(dialog("Storage Access Required"));
        Phone.grantStorage();
        // Replays the lifecycle of returning from the settings screen; the download dialog is
        // expected only after this resume.
        installer.pause().stop().restart().start().resume(); // back from the settings screen
        AlertDialog ask = dialog("Data Download Required");
        assertTrue(shadowOf(ask).getMessage().toString().contains(total + " B"));
        click(ask);
        launcher();
        assertEquals("Builds/Release/Mireren.exe", new String(read("Builds/Release/Mireren.exe"), UTF_8));
        assertArrayEquals(MUSIC, read("Content/music.bin"));
        // The completion marker sits beside the game folder, not inside it.
        assertTrue(new File(game().getParentFile(), ".an1_data_complete").isFile());
    }

    @Test
    public void nextStartWithCompleteDataGoesStraightToTheLauncher() throws Exception {
        install();
        // With no server running, the second start cannot download anything. No await follows, so
        // the hand-over has to happen within setup itself.
        server.stop(); // nothing can be downloaded now
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LAUNCHER, shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void versionChangeKeepsSavesAndTexturesAndDownloadsAgainUnlessOptional() throws Exception {
        install();
        // file() creates the parent folders. This save and the texture file below must survive the
        // version-2 replacement, while readme.txt, which the new zip no longer holds, has to
        // disappear.
        Files.write(file(game(), "userdata/save.txt").toPath(), "save".getBytes(UTF_8));
        Files.write(file(game(), "Content/port-textures.tvt").toPath(), "tvt".getBytes(UTF_8));
        // Manifests are named by version, so after this change the installer is expected to work
        // from manifest-2.json.
        setVersion(2);
        publish(2, true, "Builds/Release/Mireren.exe", "Content/new.txt");
        Robolectric.buildActivity(MainActivity.class).setup();
        click(dialog("Update Required"));
        launcher();
        assertFalse(new File(game(), "Content/readme.txt").exists());
        assertTrue(new File(game(), "Content/new.txt").isFile());
        assertArrayEquals("save".getBytes(UTF_8), read("userdata/save.txt"));
        assertArrayEquals("tvt".getBytes(UTF_8), read("Content/port-textures.tvt"));

        // Not mandatory with the old data present: only the manifest is served, and that suffices.
        setVersion(3);
        // Version 3 is not mandatory, and its payloads are deleted right after. Any download
        // attempt would therefore fail, so reaching the launcher shows that none was tried and
        // that version 2's files stay.
        publish(3, false, GAME);
        for (String name : new String[] { "game.zip", "music.1", "music.2" }) new File(site.getRoot(), name).delete();
        Robolectric.buildActivity(MainActivity.class).setup();
        launcher();
        assertTrue(new File(game(), "Content/new.txt").isFile());
    }

    @Test
    public void unreachableServerShowsConnectionErrorAndRetrySucceedsOnceItIsUp() throws Exception {
        // No server is running yet, so the first manifest fetch fails. The retry is clicked only
        // after serve.
        publish(1, true, GAME);
        start();
        AlertDialog error = dialog("Connection Error");
        serve();
        click(error);
        dialog("Data Download Required");
    }

    @Test
    public void partWithWrongHashFailsAndRetryDownloadsItAgain() throws Exception {
        publish(1, true, GAME);
        File part = new File(site.getRoot(), "music.2");
        byte[] good = Files.readAllBytes(part.toPath());
        // Zeros of the same length keep the size in the manifest correct but break the part's
        // SHA-256, which publish computed from the real bytes.
        Files.write(part.toPath(), new byte[good.length]);
        serve();
        start();
        click(dialog("Data Download Required"));
        AlertDialog error = dialog("Connection Error");
        // Restores the real bytes, so the retry's download of this part matches its hash.
        Files.write(part.toPath(), good);
        click(error);
        launcher();
        assertArrayEquals(MUSIC, read("Content/music.bin"));
    }

    @Test
    public void sizesBeyondTheFreeSpaceShowNotEnoughStorage() throws Exception {
        // 2^50 bytes, about one pebibyte. The manifest written for it has a single entry and no
        // mandatory field.
        long huge = 1L << 50;
        // entry leaves its object open, hence the "}" that is appended after it.
        manifest(1, "{\"totalSize\":" + huge + ",\"files\":[" + entry("game.zip", huge) + "}]}");
        serve();
        start();
        click(dialog("Data Download Required"));
        dialog("Not Enough Storage");
    }

    @Test
    public void archiveEntryLeavingTheGameFolderIsRefused() throws Exception {
        // "../escaped.txt" would resolve to the parent of the game folder; the test expects an
        // error, no file there, and no activity started.
        publish(1, true, "Builds/Release/Mireren.exe", "../escaped.txt", "Content/readme.txt");
        serve();
        start();
        click(dialog("Data Download Required"));
        dialog("Connection Error");
        assertFalse(new File(game().getParentFile(), "escaped.txt").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------- helpers ----------

    /** Serves game.zip (each entry holds its own name) and music.bin's two parts under manifest-VERSION.json. */
    private long publish(int version, boolean mandatory, String... entries) throws Exception {
        // Overwrites any zip from an earlier publish, so each version serves exactly its own
        // entries.
        File zip = new File(site.getRoot(), "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(UTF_8));
            }
        }
        Files.write(new File(site.getRoot(), "music.1").toPath(), Arrays.copyOfRange(MUSIC, 0, 100));
        Files.write(new File(site.getRoot(), "music.2").toPath(), Arrays.copyOfRange(MUSIC, 100, 300));
        // Every split part's size adds up to MUSIC's 300 bytes, so the total equals the zip length
        // plus 300.
        long total = zip.length() + MUSIC.length;
        manifest(version, "{\"totalSize\":" + total + ",\"mandatory\":" + mandatory + ",\"files\":["
                + entry("game.zip", zip.length()) + "}," + part("music.1", 0, 100) + ","
                + part("music.2", 100, 200) + "]}");
        return total;
    }

    private void manifest(int version, String json) throws Exception {
        Files.write(new File(site.getRoot(), "manifest-" + version + ".json").toPath(), json.getBytes(UTF_8));
    }

    private static String entry(String name, long size) {
        // The object is left open so that part can append its split field; every caller closes it
        // with "}".
        return "{\"name\":\"" + name + "\",\"url\":\"" + URL + "/" + name + "\",\"size\":" + size;
    }

    private static String part(String name, int offset, int size) throws Exception {
        // Hashes exactly the slice this part carries; for example, music.2 hashes bytes 100 to 299
        // of MUSIC.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(MUSIC, offset, offset + size));
        return entry(name, size) + ",\"split\":{\"file\":\"Content/music.bin\",\"offset\":" + offset
                + ",\"fileSize\":" + MUSIC.length + ",\"sha256\":\"" + HexFormat.of().formatHex(hash) + "\"}}";
    }

    private void serve() throws Exception {
        // Only the URL's port is passed; the files served are those in site.
        server = DataServer.start(site.getRoot(), URI.create(URL).getPort());
    }

    /** A phone that already allows storage access, and the installer started on it. */
    private static void start() {
        Phone.boot();
        Phone.grantStorage();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The first run, served version 1 of the data, up to the launcher. */
    private void install() throws Exception {
        publish(1, true, GAME);
        serve();
        start();
        click(dialog("Data Download Required"));
        launcher();
    }

    private static void setVersion(long code) {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the version code that Robolectric reports for the app's own package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(code);
    }

    /** Runs the main looper until the background threads have produced a result (20 s at most). */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // 1000 rounds with a 20 ms sleep each give the 20 s limit, plus the time spent idling.
        for (int i = 0; i < 1000; i++) {
            // Idling first lets results posted to the main thread by background work run before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            T found = result.get();
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static AlertDialog dialog(String title) throws InterruptedException {
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Accepts only a dialog that is still showing and has exactly this title. Any older or
            // dismissed dialog yields null, so polling goes on.
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()) ? d : null;
        });
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent launcher() throws InterruptedException {
        return await(() -> {
            // Each call removes the intent it returns from the queue, so a started activity other
            // than the launcher is dropped while waiting.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return i != null && i.getComponent() != null && LAUNCHER.equals(i.getComponent().getClassName()) ? i : null;
        });
    }

    private static File game() {
        return new File(Environment.getExternalStorageDirectory(), "MireRen/game");
    }

    private static File file(File dir, String path) {
        File f = new File(dir, path);
        // Creates the missing parent folders, so callers can write straight into a new path.
        f.getParentFile().mkdirs();
        return f;
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(game(), path).toPath());
    }
}
