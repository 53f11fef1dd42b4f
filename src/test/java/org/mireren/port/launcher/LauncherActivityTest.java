/*
 * Drives LauncherActivity under Robolectric through its visible texts. Each test boots a fresh
 * Phone process with all-files access, lays out a fake game folder on the shared storage, starts
 * the activity and clicks views found by their exact text. It then checks options, profile files,
 * toasts and the intents that Play starts. The launcher's worker threads are awaited by idling the
 * main looper and sleeping briefly in turn until a condition holds. Phone.Gl replaces GLES20, so a
 * test can set the GPU renderer and driver strings the launcher reads.
 */
package org.mireren.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mireren.port.Phone;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Gl.class)
public class LauncherActivityTest {
    /**
     * The folder the launcher is expected to adopt, MireRen/game on the shared storage; install
     * and texture create files under it.
     */
    private File game;

    /**
     * Runs before each test, so every test starts with fresh statics and storage access already
     * granted.
     */
    @Before
    public void boot() {
        Phone.boot();
        Phone.grantStorage();
        Texts.reset();
        game = new File(Environment.getExternalStorageDirectory(), "MireRen/game");
    }

    @Test
    public void migrationAdoptsTheInstallersFolder() {
        // Set before the first launch, to show that migration keeps existing options.
        Launch.setOption(RuntimeEnvironment.getApplication(), "intro.mireren", "0");
        LauncherActivity launcher = start();
        assertEquals(game, Launch.folder(launcher, "mireren", "game"));
        assertEquals("0", Launch.option(launcher, "intro.mireren"));
        // The adopted path is shown on screen.
        assertTrue(texts(launcher).contains(game.getPath()));
    }

    @Test
    public void playStartsTheGameThroughTheHooksAndComesBackRefreshed() throws IOException {
        install();
        // The distribution extra arrives on the launch intent and must be passed on to the game.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                new Intent().putExtra("launcher.distribution", "test")).setup();
        LauncherActivity launcher = shown(controller.get());
        view(launcher, "Play").performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // With default options Play goes through the watch activity; with crash monitoring off it
        // starts GameActivity directly, as optionChangeIsStoredAndReachesPlay shows.
        assertEquals("org.mireren.port.GameWatchActivity", intent.getComponent().getClassName());
        // No renderer is chosen and there is no profile, so the renderer is gles; skipIntro
        // defaults to true.
        assertEquals("gles", intent.getStringExtra("renderer"));
        assertEquals("test", intent.getStringExtra("launcher.distribution"));
        assertEquals("en", intent.getStringExtra("crash.language"));
        assertTrue(intent.getBooleanExtra("skipIntro", false));

        controller.pause().stop();
        // The executable is deleted while the launcher is stopped, so returning must re-read the
        // folder to show "Not found yet".
        new File(game, "Builds/Release/Mireren.exe").delete();
        // Reopening sends an intent for LauncherActivity itself, and newIntent delivers it to the
        // same instance, whose intent is replaced, so the extra becomes "again".
        Launch.openLauncher(launcher, "again");
        Intent back = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back).start().resume();
        idle();
        assertTrue(texts(launcher).contains("Not found yet"));
        assertEquals("again", launcher.getIntent().getStringExtra("launcher.distribution"));
    }

    @Test
    public void gameFilesNotFoundReadyOrMissingLanguageFilesListed() throws IOException {
        LauncherActivity launcher = start();
        assertTrue(texts(launcher).contains("Not found yet"));
        assertFalse(view(launcher, "Play").isEnabled());
        // The texture scan runs in the background and reports the missing Content folder only
        // later.
        waitFor(() -> texts(launcher).stream().anyMatch(text -> text.startsWith("Texture check failed\nNo Content folder")));

        install();
        LauncherActivity ready = start();
        assertTrue(texts(ready).contains("Ready to play"));
        assertTrue(view(ready, "Play").isEnabled());

        new File(game, "Content/Localizedrus.lbf").createNewFile();
        // Options set through the first launcher are read by the next one started.
        Launch.setOption(launcher, "game_language", "rus");
        Launch.setOption(launcher, "voice_language", "int");
        LauncherActivity missing = start();
        assertTrue(texts(missing).contains("Files are missing: Content/Localizedrus.lbf"));
        assertFalse(view(missing, "Play").isEnabled());
    }

    @Test
    public void rendererChoiceIsStoredAndWrittenToTheProfile() throws IOException {
        install();
        LauncherActivity launcher = start();
        // Item 1 of the renderer dialog is stored as vulkan, both in the options and in the game's
        // userdata profile.
        choose(launcher, "Renderer: OpenGL ES", 1);
        assertEquals("vulkan", Launch.option(launcher, "renderer.mireren"));
        assertTrue(read(new File(game, "userdata/mireren-port.properties")).contains("renderer=vulkan"));
        assertTrue(texts(launcher).contains("Renderer: Vulkan (system driver)"));
    }

    @Test
    public void rendererIsReadBackFromTheProfile() throws IOException {
        install();
        // With only the profile naming a renderer, its dxvk-turnip is shown as Vulkan · Turnip and
        // sent to the game as vulkan-turnip.
        write(new File(game, "userdata/mireren-port.properties"), "renderer=dxvk-turnip\n");
        LauncherActivity launcher = start();
        assertTrue(texts(launcher).contains("Renderer: Vulkan · Turnip"));
        view(launcher, "Play").performClick();
        assertEquals("vulkan-turnip", shadowOf(launcher).getNextStartedActivity().getStringExtra("renderer"));
    }

    @Test
    public void rendererWarningOnlyForTheMatchingGpuAndDriver() throws IOException {
        install();
        String warning = "This driver can show a black frame. Select system Vulkan.";
        // This renderer with an r18p0 driver gets the warning; the same GPU with r19p0 gets none
        // further down.
        Phone.gl("Mali-G51", "OpenGL ES 3.2 v1.r18p0-01rel0");
        LauncherActivity launcher = start();
        assertTrue(texts(launcher).contains(warning));
        choose(launcher, "Renderer: OpenGL ES", 1);
        assertFalse(texts(launcher).contains(warning));

        Launch.setOption(launcher, "renderer.mireren", "gles");
        // The choice above wrote renderer=vulkan to the profile, and the profile is read back, so
        // it is deleted to leave only the gles option and the r19p0 driver to decide the last
        // check.
        new File(game, "userdata/mireren-port.properties").delete();
        Phone.gl("Mali-G51", "OpenGL ES 3.2 v1.r19p0-01rel0");
        assertFalse(texts(start()).contains(warning));
    }

    @Test
    public void optionChangeIsStoredAndReachesPlay() throws IOException {
        install();
        LauncherActivity launcher = start();
        // Each option view toggles on click, and idle lets the change be stored before the next
        // step.
        view(launcher, "Crash monitoring").performClick();
        idle();
        assertEquals("0", Launch.option(launcher, "crash_monitoring"));
        view(launcher, "Skip the opening videos").performClick();
        idle();
        view(launcher, "Play").performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("org.mireren.port.GameActivity", intent.getComponent().getClassName());
        // skipIntro was true by default, so one click turned it off.
        assertFalse(intent.getBooleanExtra("skipIntro", true));
    }

    @Test
    public void refusedOptionKeepsTheOldValue() throws IOException {
        install();
        LauncherActivity launcher = start();
        // Item 5 asks for a language whose files are absent, so the launcher refuses with a toast,
        // stores nothing and keeps the English label.
        choose(launcher, "Game language: English", 5);
        assertEquals("Language files not found", ShadowToast.getTextOfLatestToast());
        assertNull(Launch.option(launcher, "game_language"));
        assertTrue(texts(launcher).contains("Game language: English"));
    }

    @Test
    public void languageChoiceShowsTheScreenAgainInIt() throws IOException {
        install();
        LauncherActivity launcher = start();
        // Item 2 is Russian; the choice is kept in the choices state and the whole screen,
        // including the status line, is rebuilt in that language.
        choose(launcher, "Language: System", 2);
        assertEquals("ru", State.read(launcher, "choices").getProperty("language"));
        assertTrue(texts(launcher).contains("Играть"));
        assertTrue(texts(launcher).contains("Готово к запуску"));
    }

    @Test
    public void texturesScanConvertStopAndUndo() throws IOException {
        install();
        // a, b and c are counted: b despite its upper-case extension and c outside Textures/,
        // while d's ATI2 is not counted. Each file is 1152 bytes, so the three give 3456 bytes,
        // shown as 3.5 KB.
        texture("Textures/a.dds", "DXT1");
        texture("Textures/b.DDS", "DXT5");
        texture("c.dds", "DXT3");
        texture("d.dds", "ATI2");
        File output = new File(game, "Content/port-textures.tvt");
        LauncherActivity launcher = start();
        waitFor(() -> view(launcher, "Convert to ETC2").isEnabled());
        assertTrue(texts(launcher).contains("Textures to convert: 3 (3.5 KB).\nSupport not checked: DXT1, DXT1_SRGB, DXT3, DXT3_SRGB, DXT5"));
        assertFalse(view(launcher, "Delete the converted textures").isEnabled());

        // Stop is clicked right after the start, and nothing may be written, neither the output
        // nor its .part file.
        view(launcher, "Convert to ETC2").performClick();
        view(launcher, "Stop").performClick();
        // While a conversion runs, view can return null for the Convert label, and the null check
        // keeps the wait from throwing.
        waitFor(() -> view(launcher, "Convert to ETC2") != null && view(launcher, "Convert to ETC2").isEnabled());
        assertEquals("Stopped; nothing was changed.", ShadowToast.getTextOfLatestToast());
        assertFalse(output.exists());
        assertFalse(new File(game, "Content/port-textures.tvt.part").exists());

        view(launcher, "Convert to ETC2").performClick();
        // Progress is shown as the KB done out of the 3.5 KB total.
        waitFor(() -> texts(launcher).stream().anyMatch(text -> text.matches("Converting textures\n[0-9.]+ KB of 3.5 KB")));
        waitFor(() -> view(launcher, "Delete the converted textures") != null
                && view(launcher, "Delete the converted textures").isEnabled());
        assertTrue(output.isFile());
        assertTrue(texts(launcher).stream().anyMatch(text -> text.endsWith("\nConverted to ETC2: 3.5 KB.")));

        // Undo removes the output and makes Convert available again.
        view(launcher, "Delete the converted textures").performClick();
        waitFor(() -> view(launcher, "Convert to ETC2").isEnabled());
        assertFalse(output.exists());
    }

    private void install() throws IOException {
        // The tests treat an executable starting with MZ plus a Content folder as an installed
        // game.
        write(new File(game, "Builds/Release/Mireren.exe"), "MZ");
        new File(game, "Content").mkdirs();
    }

    /** A DDS file under Content/ with the FourCC given and 1 KB of data. */
    private void texture(String name, String fourCC) throws IOException {
        // A 128-byte header followed by 1 KB of zeros; in the DDS layout the FourCC sits at 84,
        // after the 4-byte magic, 72 header bytes and 8 pixel-format bytes.
        byte[] bytes = new byte[128 + 1024];
        System.arraycopy("DDS ".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 4);
        System.arraycopy(fourCC.getBytes(StandardCharsets.US_ASCII), 0, bytes, 84, 4);
        File file = new File(game, "Content/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
    }

    private static void write(File file, String text) throws IOException {
        // Missing folders are created first, so paths such as userdata/ work in a fresh game
        // folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static LauncherActivity start() {
        // setup runs create, start and resume, and shown then waits for the asynchronous
        // migration.
        return shown(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    /** Waits until the launcher has migrated and shows its screen. */
    private static LauncherActivity shown(LauncherActivity launcher) {
        // Either label counts, because the screen may already be in Russian.
        waitFor(() -> view(launcher, "Play") != null || view(launcher, "Играть") != null);
        return launcher;
    }

    /** Taps a choice's button and picks an item of its dialog. */
    private static void choose(Activity activity, String button, int item) {
        // Idle once so the dialog is shown before an item is picked, and again so the pick is
        // applied.
        view(activity, button).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 50 ms of Robolectric time and runs whatever falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the launcher's worker threads and the main looper run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds, each idling the looper and then sleeping 10 ms of real time for
        // worker threads, so it gives up after at least 5 seconds.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        throw new AssertionError("timed out");
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Depth-first from the decor view, with each parent's text before its children's.
        collect(activity.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** The view showing exactly this text, or null. */
    private static View view(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        // The whole text must match, and the first match in depth-first order wins; the text list
        // is discarded.
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), view -> {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
                found.add(view);
        });
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, List<String> texts, java.util.function.Consumer<View> visitor) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        // Every view reaches the visitor, not only text views.
        if (visitor != null)
            visitor.accept(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, visitor);
    }
}
