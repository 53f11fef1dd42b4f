/*
 * Robolectric tests that start GameActivity on an 800×480 pixel landscape screen (800dp × 480dp at
 * mdpi), send it touches, key and joystick events, and check what the engine wrote to
 * userdata/mireren.log and userdata/mireren-port.properties in the game folder. Each test calls
 * start() first, which writes the game's executable and settings and waits for the engine to reach
 * touch context 2. Touches go through the window's decor view, and the main looper's clock is then
 * moved on so that holds and frames happen. Controls are found by label through the overlay's
 * accessibility provider. After each test, quit() closes the engine through its own pause menu so
 * that no engine thread carries over.
 */
package org.mireren.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;

/** GameActivity as the app starts it, with the engine stand-in, on the device runner's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
    /**
     * The activity under test, built by start() or directly by a test; the helpers read its window
     * and overlay.
     */
    private ActivityController<GameActivity> game;
    /**
     * The game folder under external storage; every relative path given to write() and read()
     * resolves against it.
     */
    private File folder;

    @Before
    public void boot() {
        Phone.boot();
        // Frames at the display's rate, as the device runner has them.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused and a 16 ms delay, frames only come as the looper clock is
        // idled, one per 16 ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        folder = new File(Environment.getExternalStorageDirectory(), "MireRen/game");
    }

    /** Leaves no engine running for the next test: its pause menu's Quit, as a user would. */
    @After
    public void quit() throws Exception {
        if (quitEngine()) ended();
    }

    /** The engine's Quit, through Pause and its menu's bottom row; false when no engine runs. */
    static boolean quitEngine() {
        // A negative vehicle value is read as no engine, so quit() skips waiting for the engine
        // thread.
        if (GameActivity.nativeTouchVehicle() < 0) return false;
        if (GameActivity.nativeTouchContext() == 2) GameActivity.nativeTouch(0, 0, 0, 0, 128, 2);
        GameActivity.nativePointer(0.5f, 0.9f, false);
        GameActivity.nativeTouch(0, 0, 0, 0, 1, 3);
        GameActivity.nativeTouch(0, 0, 0, 0, 0, 3);
        return true;
    }

    private void write(String path, String text) throws Exception {
        // Paths may hold folders, such as Builds/Release, so the parents are created first.
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

    /** GameActivity on a game folder that holds the game's executable, once its engine plays. */
    private void start(String settings) throws Exception {
        // Any non-empty executable will do, since a missing or empty one ends the run with an
        // engine error (see gameFolderWithoutTheExecutableIsAnEngineError).
        write("Builds/Release/Mireren.exe", "MZ");
        write("userdata/mireren-port.properties", settings);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // Polls at most 250 times with 20 ms sleeps, about 5 seconds, for touch context 2, then
        // runs 200 ms of main-looper work. A timeout does not fail here; the test's own asserts
        // catch it.
        for (int i = 0; i < 250 && GameActivity.nativeTouchContext() != 2; i++) Thread.sleep(20);
        idle(200);
    }

    /** Waits for the engine thread to end, then lets the activity take its result. */
    private void ended() throws Exception {
        // Joins every thread named "engine" for up to 5 seconds each, then idles so the activity's
        // posted finish and result run.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("engine")) thread.join(5000);
        idle(50);
    }

    private void idle(long ms) {
        // Moves the paused main looper's clock forward, running posted work and the 16 ms
        // choreographer frames due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private GameControls controls() {
        // Relies on the content view's first child being a ViewGroup whose second child is the
        // GameControls overlay; another layout would make this cast fail.
        return (GameControls) ((ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(1);
    }

    private void pointer(int action, float x, float y, long ms) {
        // Down time 0 and meta state 0; the event time is the current uptime, so hold lengths come
        // from the idle that follows.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Tagged as a touchscreen event so it is handled as a touch and not as mouse or joystick
        // input.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        game.get().getWindow().getDecorView().dispatchTouchEvent(event);
        // The idle after each event is how long the finger stays at that point before the next
        // event.
        idle(ms);
    }

    private void touch(float x, float y, long ms) {
        pointer(MotionEvent.ACTION_DOWN, x, y, ms);
        // Every tap is lifted 50 ms after the chosen hold.
        pointer(MotionEvent.ACTION_UP, x, y, 50);
    }

    private void drag(float x1, float y1, float x2, float y2) {
        pointer(MotionEvent.ACTION_DOWN, x1, y1, 20);
        // Five even steps, 20 ms apart: drag(450, 200, 550, 150) moves to (470, 190), (490, 180),
        // and so on up to (550, 150).
        for (int step = 1; step <= 5; step++)
            pointer(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 5, y1 + (y2 - y1) * step / 5, 20);
        pointer(MotionEvent.ACTION_UP, x2, y2, 50);
    }

    /** The overlay's accessibility node whose label starts so (a control, a pie item or an editor tool). */
    private AccessibilityNodeInfo node(String label) {
        // Virtual view ids 0 to 203 are scanned; the first node whose text starts with the label
        // wins, and null means none matched.
        for (int id = 0; id < 204; id++) {
            AccessibilityNodeInfo info = controls().getAccessibilityNodeProvider().createAccessibilityNodeInfo(id);
            if (info != null && info.getText().toString().startsWith(label)) return info;
        }
        return null;
    }

    private void touch(String label) {
        Rect bounds = new Rect();
        // The label must be on screen: a null node makes this call throw and fails the test.
        node(label).getBoundsInParent(bounds);
        // Taps the centre of the node's bounds, held 50 ms.
        touch(bounds.exactCenterX(), bounds.exactCenterY(), 50);
    }

    /** The Additional settings, from the vitals gauge's pie: More, then Options. */
    private AlertDialog settings() {
        // A 600 ms hold at (120, 40) is what opens the vitals gauge's pie in these tests.
        touch(120, 40, 600);
        touch("Save, load");
        touch("Additional settings");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the pause menu with the Pause control. */
    private void pause() {
        touch("Pause");
        idle(200);
    }

    @Test
    public void touchesReachTheEngine() throws Exception {
        // The settings file is empty, so every control stands in its default place.
        start("");
        // A drag in the right half is logged as "look", and the straight upward drag on the left
        // as "move 0.0 1.0".
        drag(450, 200, 550, 150);
        drag(150, 380, 150, 280);
        for (String control : new String[] {"Fire", "Jump", "Crouch", "Use", "Quick save"}) touch(control);
        String log = read("userdata/mireren.log");
        assertTrue(log, log.contains("[game] press quick-save"));
        assertTrue(log, log.contains("[game] look "));
        assertTrue(log, log.contains("[game] move 0.0 1.0"));
        for (String press : new String[] {"fire", "jump", "crouch", "use"})
            assertTrue(log, log.contains("[game] press " + press + "\n[game] release " + press));
    }

    @Test
    public void weaponControlReloadsCyclesAndHoldsForThePicker() throws Exception {
        start("");
        Rect weapon = new Rect();
        node("Tap to reload").getBoundsInParent(weapon);
        float x = weapon.exactCenterX(), y = weapon.exactCenterY();
        // A plain tap logs "press reload"; a 100 px slide to the left logs "press previous" and
        // then weapon slot 2.
        touch(x, y, 50);
        drag(x, y, x - 100, y);
        // Held, the picker opens; slid up and right, it chooses the next weapon on release.
        pointer(MotionEvent.ACTION_DOWN, x, y, 500);
        pointer(MotionEvent.ACTION_MOVE, x + 50, y - 40, 50);
        pointer(MotionEvent.ACTION_UP, x + 50, y - 40, 50);
        String log = read("userdata/mireren.log");
        assertTrue(log, log.contains("[game] press reload"));
        assertTrue(log, log.contains("[game] press previous\n[game] weapon slot 2"));
        assertTrue(log, log.contains("[game] press picker\n[game] picker row 0 step 1\n[game] picker chose slot 0"));
    }

    @Test
    public void pieAndInventorySelect() throws Exception {
        start("");
        touch(120, 40, 600);
        // Choosing the kit is logged as "press heal".
        touch("First aid kit");
        // The tap at the bottom centre of the screen, then the one 96 px above it after a 200 ms
        // idle, produce the inventory choice that the log names.
        touch(400, 448, 50);
        idle(200);
        touch(400, 352, 50);
        String log = read("userdata/mireren.log");
        assertTrue(log, log.contains("[game] press heal"));
        assertTrue(log, log.contains("[game] inventory chose row 0 image 2 class 101"));
    }

    @Test
    public void iosSchemeDrawsItsSpritesAndNextOpensItsSelector() throws Exception {
        // touchScheme=2 picks the layout whose Next button stands at (632, 233) on this screen.
        start("touchScheme=2");
        // The phone layout's Next button and the first of its selector's squares on this screen.
        float x = 632, y = 233;
        Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // Draws the overlay into an 800×480 bitmap, which needs the native graphics mode; a
        // non-zero alpha byte at Next's point means a sprite was drawn there.
        controls().draw(new Canvas(screen));
        assertTrue(Integer.toHexString(screen.getPixel((int) x, (int) y)), screen.getPixel((int) x, (int) y) >>> 24 != 0);
        // Held 200 ms on Next, then slid to (558, 168) and lifted over the selector's first
        // square.
        pointer(MotionEvent.ACTION_DOWN, x, y, 200);
        pointer(MotionEvent.ACTION_MOVE, 558, 168, 50);
        pointer(MotionEvent.ACTION_UP, 558, 168, 50);
        assertTrue(read("userdata/mireren.log"), read("userdata/mireren.log").contains("[game] selector chose slot 0"));
    }

    /** On a 4:3 tablet the pad layout stands where its table puts it: Next's tap steps the weapon. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void padSchemeFitsATabletScreen() throws Exception {
        start("touchScheme=3");
        // The 1024×768 qualifiers give a 1024×768 pixel screen at mdpi, and scheme 3 places Next
        // at (851, 410).
        touch(851, 410, 50);
        assertTrue(read("userdata/mireren.log"), read("userdata/mireren.log").contains("[game] press next"));
    }

    @Test
    public void layoutEditorMovesAControlAndButtonOptionsHideOne() throws Exception {
        start("");
        // The neutral button of the Additional settings dialog opens the layout editor.
        settings().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(200);
        // Fire is dropped at (400, 240), the centre of 800×480, so it is saved as touchxfire=0.5
        // (400/800) and touchyfire=0.5 (240/480).
        drag(660, 338, 400, 240);
        touch("Buttons");
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox screen = Phone.find(options.getWindow().getDecorView(), "Show on screen");
        // Clears "Show on screen" for the selected control, which is saved as touchdisplayfire=0,
        // and Fire then has no accessibility node.
        screen.performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // Done closes the editor; the moved position and the visibility are in the properties file
        // by the asserts below.
        touch("Done");
        String settings = read("userdata/mireren-port.properties");
        assertTrue(settings, settings.contains("touchxfire=0.5") && settings.contains("touchyfire=0.5"));
        assertTrue(settings, settings.contains("touchdisplayfire=0"));
        assertNull(node("Fire"));
    }

    @Test
    public void additionalSettingsTakeEffectAndResumeRereadsThem() throws Exception {
        start("");
        AlertDialog settings = settings();
        ((CheckBox) Phone.find(settings.getWindow().getDecorView(), "Left-handed")).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        Rect fire = new Rect();
        node("Fire").getBoundsInParent(fire);
        assertTrue(read("userdata/mireren-port.properties").contains("touchlefthanded=true"));
        assertTrue(fire.toString(), fire.centerX() < 400);
        // A change made elsewhere while the game is away is read on its return.
        game.pause();
        write("userdata/mireren-port.properties", "touchLeftHanded=false\nlanguage=INT\n");
        // The modified time is set 5 seconds ahead so that the outside write reads as newer than
        // the app's own.
        new File(folder, "userdata/mireren-port.properties").setLastModified(System.currentTimeMillis() + 5000);
        game.resume();
        idle(200);
        node("Fire").getBoundsInParent(fire);
        // After resume, Fire is back in the right half, x above 400.
        assertTrue(fire.toString(), fire.centerX() > 400);
    }

    @Test
    public void keyboardControlSendsTypedTextToThePauseMenuField() throws Exception {
        start("");
        // The Keyboard control is missing during play and is looked for only after the pause menu
        // opens.
        assertNull(node("Keyboard"));
        pause();
        touch("Keyboard");
        View focused = game.get().getWindow().getCurrentFocus();
        // The focused view's input connection takes the text; the log shows both the committed
        // text and the pause menu field's content.
        assertTrue(focused.onCreateInputConnection(new EditorInfo()).commitText("hello", 1));
        assertTrue(read("userdata/mireren.log"), read("userdata/mireren.log").contains("[game] text \"hello\", field \"hello\""));
    }

    @Test
    public void gamepadButtonsAndSticksReachTheEngine() throws Exception {
        start("");
        // Device id 7 is used for both the key event and the joystick event below.
        Phone.gamepad(7);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            game.get().dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                    InputDevice.SOURCE_GAMEPAD));
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, -1f);
        coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f);
        // One pointer with X 0.5, Y −1 and right trigger 1, sent as a joystick move.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()}, coords, 0, 0, 1f, 1f, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(stick)).setDevice(InputDevice.getDevice(7));
        game.get().dispatchGenericMotionEvent(stick);
        String log = read("userdata/mireren.log");
        // The button A press is logged as buttons 0x1000.
        assertTrue(log, log.contains("[game] pad connected buttons 0x1000, triggers 0 0, left 0 0, right 0 0"));
        // The stick event is logged as X 0.5 → 16384, Y −1 → 32767 (sign turned over), and right
        // trigger 1 → 255.
        assertTrue(log, log.contains("[game] pad connected buttons 0x0, triggers 0 255, left 16384 32767, right 0 0"));
    }

    @Test
    public void quitInThePauseMenuEndsWithExitCodeZero() throws Exception {
        start("");
        pause();
        // With the pause menu open, (400, 400) lands on its bottom row, Quit.
        touch(400, 400, 50);
        ended();
        assertTrue(game.get().isFinishing());
        // A normal quit finishes with RESULT_OK and exit code 0 in the result intent; −1 would
        // mean the extra is missing.
        assertEquals(GameActivity.RESULT_OK, shadowOf(game.get()).getResultCode());
        assertEquals(0, shadowOf(game.get()).getResultIntent().getIntExtra(CrashReport.EXTRA_EXIT_CODE, -1));
        // Quitting also leaves a planned-stop record that CrashReport finds.
        assertNotNull(CrashReport.plannedStop(game.get(), 1));
    }

    /** Issue 7: the identity GameActivity makes in its private folder, and the engine's protected save. */
    @Test
    public void identityAndProtectedSaveCarryOverToTheNextRun() throws Exception {
        start("");
        pause();
        touch("Keyboard");
        // Types "hello" into the pause menu field so that the save written on quit carries it.
        game.get().getWindow().getCurrentFocus().onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
        touch(400, 400, 50);
        ended();
        // The identity file in the no-backup folder; bytes 8 to 13 hold the adapter value, printed
        // as 12 hex digits.
        File file = new File(game.get().getNoBackupFilesDir(), "port-adapter-v1.bin");
        byte[] identity = Files.readAllBytes(file.toPath());
        StringBuilder adapter = new StringBuilder();
        for (int i = 8; i < 14; i++) adapter.append(String.format("%02x", identity[i]));
        // A new process starts the next run; its session log moves the first run's log to
        // mireren.1.log.
        Phone.startProcess();
        start("");
        // The new process's session log begins anew: the first run's is mireren.1.log.
        assertTrue(read("userdata/mireren.1.log").contains("[game] save written: adapter " + adapter + ", text \"hello\""));
        String log = read("userdata/mireren.log");
        assertTrue(log, log.contains("[game] adapter " + adapter + "\n[game] save read (\"Save\"): adapter "
                + adapter + ", text \"hello\""));
        // The second run reads the same adapter back and leaves the identity file unchanged, byte
        // for byte.
        assertArrayEquals(identity, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void gameFolderWithoutTheExecutableIsAnEngineError() throws Exception {
        // No executable is written, so the engine fails at once.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        ended();
        // An engine error returns exit code 70, and the log's last fault reads as "Game error: …".
        assertEquals(70, shadowOf(game.get()).getResultIntent().getIntExtra(CrashReport.EXTRA_EXIT_CODE, -1));
        assertTrue(CrashReport.logReason(read("userdata/mireren.log"), false).startsWith("Game error: "));
        // No planned stop is recorded for a failed run.
        assertNull(CrashReport.plannedStop(game.get(), 1));
    }

    @Test
    public void backClosesThePieBeforeTheGame() throws Exception {
        start("");
        touch(120, 40, 600);
        // With the pie open, Back closes only the pie: its Heal item is gone and the activity
        // keeps running.
        game.get().onBackPressed();
        assertNull(node("Heal"));
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void overlaySpeaksTheLauncherLanguage() throws Exception {
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "launcher/options.properties");
        options.getParentFile().mkdirs();
        // The launcher's game_language=rus overrides the game's language=INT.
        Files.write(options.toPath(), "game_language=rus\n".getBytes(StandardCharsets.UTF_8));
        start("language=INT");
        assertNotNull(node("Огонь"));
        // The overlay shows its Russian labels, and the override is written back to the game's
        // settings as language=RUS.
        assertTrue(read("userdata/mireren-port.properties").contains("language=RUS"));
    }
}
