/*
 * Acts as a scriptable phone for the app under Robolectric. main hands the script path to the
 * single JUnit test through a system property. run then prepares a fresh external storage, pauses
 * the choreographer, launches the app, and runs each script line through command, then settle. The
 * runner keeps its own stack of Entry records whose last element is the front activity. It pauses
 * and stops the activities below, hands results back when one finishes, and parks intents naming
 * classes it cannot load as a system screen. Input and screen output go to the front activity's
 * latest open dialog, and to the activity itself when none is open; everything is reported on
 * standard output.
 */
package org.mireren.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;

/**
 * The device: boots the app under Robolectric from its LAUNCHER activity, follows every activity it
 * starts, and runs commands, one a line, from the file given as the first argument or from standard
 * input ("-"). See the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {Phone.Gl.class, DeviceRunner.Task.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRunner {
    // The exit status is 0 only when the JUnit run succeeded. Failures of single commands are
    // caught inside run, so they are printed but do not fail it.
    public static void main(String[] args) {
        // The test runs in Robolectric's class loader: the script reaches it as a property.
        System.setProperty("device.script", args.length > 0 ? args[0] : "-");
        // JUnitCore honours the RunWith annotation, so the test runs inside Robolectric's
        // environment and class loader.
        Result result = new JUnitCore().run(DeviceRunner.class);
        result.getFailures().forEach(failure -> System.out.println("runner failed: " + failure.getTrace()));
        System.out.flush();
        // System.exit ends the JVM even while threads started by the app are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** An activity the app started, with whom to hand its result back. */
    private static final class Entry {
        /**
         * Drives the activity's lifecycle; its get() returns the activity.
         */
        ActivityController<? extends Activity> controller;
        /**
         * The activity that asked for a result, or null for a plain start.
         */
        Activity requester;
        /**
         * The intent that started this activity, handed back as the request intent in
         * receiveResult.
         */
        Intent intent;
        /**
         * 0 or more for a start for result; -1 or any negative value for a plain start.
         */
        int requestCode;
    }

    // One frame at about 60 a second. It is both the choreographer's frame delay and the step by
    // which settle advances the clock.
    private static final Duration FRAME = Duration.ofMillis(16);
    // The app's activities in start order; the last entry is the front one.
    private final List<Entry> stack = new ArrayList<>();
    private Application app;
    // Non-null while an intent the runner cannot resolve is shown in place of the app; the app's
    // front activity is stopped meanwhile.
    private Intent systemScreen;
    // Wiped at the start of each run, so each script starts with empty external storage.
    private File storage;

    @Test
    public void run() throws Exception {
        storage = new File("target/device/sdcard").getAbsoluteFile();
        deleteTree(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        app = Phone.boot();
        // Frames come at the display's rate, as on a phone: a view that asks for one on every
        // frame (the overlay while a menu gesture runs) then lets the looper go idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
        launch();
        settle();
        // main sets this property; when the test is run directly, the default "-" reads the script
        // from standard input.
        String script = System.getProperty("device.script", "-");
        BufferedReader reader = "-".equals(script)
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : new BufferedReader(new FileReader(script, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Maven's exec keeps standard input open after its end: "exit" ends the run there.
            if (line.equals("exit")) break;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception | AssertionError e) {
                System.out.println("  failed: " + e);
            }
            // Settles even after a failed command, so activities it started or finished before
            // failing are still followed.
            settle();
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+");
        // rest is everything after the first space, keeping its inner spacing; for example, "tap
        // Start Game" gives rest "Start Game".
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "screen": screen(words.length > 1 ? words[1] : "screen"); break;
            case "tap": tap(rest); break;
            // A touch is a press and release in place over 50 ms. A drag moves between two points
            // over 200 ms, and a hold stays in place for the given milliseconds.
            case "touch": touch(f(words[1]), f(words[2]), f(words[1]), f(words[2]), 50); break;
            case "drag": touch(f(words[1]), f(words[2]), f(words[3]), f(words[4]), 200); break;
            case "hold": touch(f(words[1]), f(words[2]), f(words[1]), f(words[2]), Long.parseLong(words[3])); break;
            case "key": key(words[1]); break;
            case "stick": stick(words); break;
            // A start from the script has no requester and request code -1, so no result is handed
            // back.
            case "start": open(new Intent().setClassName(app, words[1]), null, -1); break;
            case "type": type(rest); break;
            case "back": back(); break;
            case "rotate": rotate(); break;
            case "wait": waitFor(Long.parseLong(words[1])); break;
            case "grant":
                Phone.grantStorage();
                System.out.println("  all-files access allowed");
                if (systemScreen != null) closeSystemScreen();
                break;
            case "restart": restart(); break;
            case "version":
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                        .setLongVersionCode(Long.parseLong(words[1]));
                System.out.println("  app updated to version code " + words[1]);
                break;
            case "gl":
                // The GPU's GL strings as "renderer|version", read when the launcher starts.
                Phone.gl(rest.split("\\|", 2)[0], rest.contains("|") ? rest.split("\\|", 2)[1] : "");
                System.out.println("  GL renderer and version: " + rest);
                break;
            case "file": System.out.println(new String(Files.readAllBytes(device(rest).toPath()), StandardCharsets.UTF_8)); break;
            case "ls": list(device(rest), ""); break;
            case "write":
                File target = device(words[1]);
                target.getParentFile().mkdirs();
                // The content is the line after the path and its following space, so "write
                // /sdcard/a.txt hi there" stores "hi there"; with no text, an empty file is
                // written.
                Files.write(target.toPath(), (words.length > 2 ? rest.substring(words[1].length() + 1) : "").getBytes(StandardCharsets.UTF_8));
                break;
            case "app_process": appProcess(words); break;
            default: System.out.println("  unknown command");
        }
    }

    private static float f(String word) { return Float.parseFloat(word); }

    // ---------- activities ----------

    private void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that answers MAIN with the LAUNCHER category in the app's package;
        // get(0) throws when there is none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(main, null, -1);
    }

    private Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity requester, int requestCode) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            // Class.forName throws for a null name as well, so an intent without a component also
            // lands in the catch below.
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (Exception e) {
            // Not one of the app's activities: a system screen such as the settings.
            System.out.println("  system screen: " + intent.getAction() + " " + intent.getDataString());
            // The front activity is paused and stopped as if it were covered; closeSystemScreen
            // resumes it later.
            if (front() != null) stack.get(stack.size() - 1).controller.pause().stop();
            systemScreen = intent;
            return;
        }
        // With CLEAR_TOP, the topmost activity of the same class is found, and every entry above
        // it is destroyed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() != type) continue;
                while (stack.size() > i + 1) destroy(stack.remove(stack.size() - 1));
                Entry entry = stack.get(i);
                // With SINGLE_TOP as well, that instance is kept and gets the intent. Without it,
                // the instance is destroyed too, and a new one is built below.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    entry.controller.newIntent(intent).restart().resume();
                    System.out.println("  front: " + type.getSimpleName() + " (new intent)");
                    return;
                }
                destroy(stack.remove(i));
                break;
            }
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requester = requester;
        entry.requestCode = requestCode;
        // The old front is paused before the new activity is set up and stopped only after it, in
        // the order the platform uses.
        if (front() != null) stack.get(stack.size() - 1).controller.pause();
        entry.controller = Robolectric.buildActivity(type, intent);
        stack.add(entry);
        entry.controller.setup();
        // After the add, size - 2 is the previous front.
        if (stack.size() > 1) stack.get(stack.size() - 2).controller.stop();
        System.out.println("  started: " + type.getSimpleName());
    }

    private void destroy(Entry entry) {
        ActivityController<? extends Activity> c = entry.controller;
        // Skips activities that are already destroyed, so a controller is never driven through
        // destroy twice.
        if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    /** Runs the main looper and follows what the app started or finished, until nothing changes. */
    private void settle() {
        // Caps the rounds at 50, so an app that keeps starting or finishing activities cannot hold
        // the runner forever.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            boolean changed = false;
            ShadowActivity.IntentForResult started = front() == null ? null
                    : shadowOf(front()).getNextStartedActivityForResult();
            if (started != null) {
                // The same start is also removed from the application's queue of started
                // activities.
                shadowOf(app).getNextStartedActivity();
                // Only a start with a request code of 0 or more records the current front as the
                // requester that receives the result.
                open(started.intent, started.requestCode >= 0 ? front() : null, started.requestCode);
                changed = true;
            }
            if (Task.removed) {
                // Activity.finishAndRemoveTask: the whole task ends, as on a phone.
                Task.removed = false;
                while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
                System.out.println("  finished the task (app closed)");
            }
            // Handles just the topmost finishing activity in each round; the next round sees the
            // changed stack.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (!entry.controller.get().isFinishing()) continue;
                finish(i);
                changed = true;
                break;
            }
            if (!changed) return;
        }
    }

    private void finish(int index) {
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        // After the removal, index equals size only if the removed entry was the top one.
        boolean wasFront = index == stack.size();
        activity.getWindow();
        if (wasFront && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            entry.controller.pause();
            // A result is delivered only when the activity now in front requested it with a
            // request code; otherwise it is dropped.
            if (entry.requester == below.controller.get() && entry.requestCode >= 0)
                shadowOf(below.controller.get()).receiveResult(entry.intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            // The activity below comes back through restart and resume, as when its cover closes.
            below.controller.restart().resume();
        }
        destroy(entry);
        // Read after destroy, since the shadow still holds the result that was set.
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("  finished: " + activity.getClass().getSimpleName()
                + (result == null ? "" : " (result " + shadowOf(activity).getResultCode() + " " + result.getExtras() + ")")
                + (stack.isEmpty() ? " (app closed)" : ", front: " + front().getClass().getSimpleName()));
    }

    private void closeSystemScreen() {
        systemScreen = null;
        // The front activity comes back through restart and resume, as after leaving the settings
        // screen.
        if (front() != null) stack.get(stack.size() - 1).controller.restart().resume();
        System.out.println("  back from the system screen");
    }

    private void back() {
        if (systemScreen != null) {
            closeSystemScreen();
            return;
        }
        Dialog dialog = dialog();
        // Back goes to an open dialog first, and to the front activity only when there is none.
        if (dialog != null) dialog.onBackPressed();
        else if (front() != null) front().onBackPressed();
    }

    /** Turns the phone: the front activity takes the new orientation, or is made anew for it. */
    private void rotate() {
        boolean landscape = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Flips relative to the current orientation; only the front activity receives the
        // configuration change.
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        stack.get(stack.size() - 1).controller.configurationChange(app.getResources().getConfiguration());
        System.out.println("  turned to " + (landscape ? "portrait" : "landscape"));
    }

    private void restart() {
        while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
        systemScreen = null;
        // The stack and any system screen are cleared first, so the new process starts with no
        // activity.
        Phone.startProcess();
        System.out.println("  app stopped");
        launch();
    }

    // ---------- the screen ----------

    /** The front activity's latest open dialog; those of activities below it are hidden by it. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans the shown dialogs from the newest.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            // Unwraps context wrappers until reaching an Activity, so a dialog built on a themed
            // wrapper is matched to its owner.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == front()) return shown.get(i);
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        // Taps and touches go to an open dialog's window instead of the activity behind it.
        if (dialog != null) return dialog.getWindow().getDecorView();
        return front() == null ? null : front().getWindow().getDecorView();
    }

    private void screen(String name) throws Exception {
        Activity activity = front();
        System.out.println("  activity: " + (systemScreen != null ? "(system screen) " + systemScreen.getAction()
                : activity == null ? "(none)" : activity.getClass().getName()));
        if (systemScreen != null) return;
        if (activity != null) texts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("  last toast: " + toast);
        if (activity == null) return;
        View decor = activity.getWindow().getDecorView();
        // At least 1 pixel each way, because a bitmap cannot have a zero size, as before the first
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog over the activity; for example, a 400×200 dialog on an 800×480
            // screen is drawn from (200, 140).
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // "screen" with no name writes target/screens/screen.png, replacing the previous one.
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    private void texts(View view, String indent) {
        // A hidden view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Disabled views are marked [disabled], and checkable ones that are checked are marked
            // [checked].
            String state = (view.isEnabled() ? "" : " [disabled]")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : "");
            System.out.println(indent + ((TextView) view).getText() + state);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), indent);
    }

    // ---------- input ----------

    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text exactly, not a part of it; the search is depth first, and the
        // first visible match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void tap(String text) {
        View view = root() == null ? null : find(root(), text);
        if (view == null) throw new IllegalStateException("no visible \"" + text + "\"");
        // Inside a list, the tap is sent as an item click on the nearest list ancestor, at the
        // position of the child holding the text.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent())
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                System.out.println("  chose \"" + text + "\"");
                return;
            }
        // Otherwise the nearest clickable view among the text view and its ancestors gets the
        // click.
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null)
            if (target.isClickable()) {
                // A disabled target raises an error rather than being clicked without effect.
                if (!target.isEnabled()) throw new IllegalStateException("\"" + text + "\" is disabled");
                target.performClick();
                System.out.println("  tapped \"" + text + "\"");
                return;
            }
        throw new IllegalStateException("\"" + text + "\" is not clickable");
    }

    private void touch(float x1, float y1, float x2, float y2, long ms) {
        View root = root();
        // Every event of one gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(motion(down, down, MotionEvent.ACTION_DOWN, x1, y1));
        // A touch in place needs one move; a drag gets ten moves.
        int steps = (x1 == x2 && y1 == y2) ? 1 : 10;
        for (int i = 1; i <= steps; i++) {
            // Each step idles ms / steps with integer division, so a 200 ms drag sends moves 20 ms
            // apart, and a 50 ms touch sends one move after 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / steps));
            float t = i / (float) steps;
            root.dispatchTouchEvent(motion(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * t, y1 + (y2 - y1) * t));
        }
        root.dispatchTouchEvent(motion(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2));
        System.out.println("  touched " + x1 + "," + y1 + (steps > 1 ? " to " + x2 + "," + y2 : "") + " for " + ms + " ms");
    }

    private static MotionEvent motion(long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    private void key(String name) {
        // Takes a key code name such as KEYCODE_DPAD_UP; any name it does not know is refused.
        int code = KeyEvent.keyCodeFromString(name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Down and up share one timestamp and carry the gamepad's device id and source.
            KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, GAMEPAD, 0, 0, InputDevice.SOURCE_GAMEPAD);
            Dialog dialog = dialog();
            if (dialog != null) dialog.dispatchKeyEvent(event);
            else front().dispatchKeyEvent(event);
        }
        System.out.println("  key " + name);
    }

    /** Moves the gamepad's sticks and triggers: stick lx ly rx ry [lt rt], each -1..1 (triggers 0..1). */
    private void stick(String[] words) {
        // Called before InputDevice.getDevice(GAMEPAD) below.
        Phone.gamepad(GAMEPAD);
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Values fill the axes in order, and any that are left out stay 0; "stick 0.5 0" sets X to
        // 0.5 and leaves the right stick and triggers at 0.
        for (int i = 0; i < axes.length && i + 1 < words.length; i++) coords[0].setAxisValue(axes[i], f(words[i + 1]));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, pointer, coords,
                0, 0, 1f, 1f, GAMEPAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Robolectric's events carry the device they are given, not the one their id names.
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(GAMEPAD));
        front().dispatchGenericMotionEvent(event);
        System.out.println("  stick " + String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
    }

    /** Records Activity.finishAndRemoveTask, which Robolectric takes for a plain finish. */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        /**
         * Static, because the shadow has no link to the runner; settle reads it and clears it.
         */
        static boolean removed;

        @Implementation
        protected void finishAndRemoveTask() {
            removed = true;
            // The superclass call keeps Robolectric's own finish behaviour.
            super.finishAndRemoveTask();
        }
    }

    /** The id the gamepad's events carry. */
    static final int GAMEPAD = 7;

    private void type(String text) {
        // An open dialog's focus takes precedence over the activity's.
        View focused = dialog() != null ? dialog().getCurrentFocus() : front().getWindow().getCurrentFocus();
        if (focused == null) throw new IllegalStateException("no focused view");
        InputConnection connection = focused.onCreateInputConnection(new EditorInfo());
        if (connection == null) throw new IllegalStateException(focused.getClass().getSimpleName() + " takes no text");
        // A new cursor position of 1 places the cursor after the committed text.
        connection.commitText(text, 1);
        System.out.println("  typed into " + focused.getClass().getSimpleName());
    }

    private void waitFor(long ms) throws InterruptedException {
        // Waits in 20 ms steps of real time, so background threads can post results. Each step
        // advances the looper clock as far and settles, so "wait 30" runs two steps, or 40 ms.
        for (long waited = 0; waited < ms; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
        System.out.println("  waited " + ms + " ms");
    }

    // ---------- files and programs ----------

    private File device(String path) {
        // "/sdcard" maps to the run's storage folder, and "/data/" paths to the app's data folder;
        // any other path is a path on the host.
        if (path.equals("/sdcard") || path.startsWith("/sdcard/")) return new File(storage, path.substring(7));
        if (path.startsWith("/data/")) return new File(app.getDataDir(), path.substring(6));
        return new File(path);
    }

    private static void list(File file, String indent) {
        if (!file.exists()) {
            System.out.println("  (no " + file + ")");
            return;
        }
        // Directories end with "/", and files are followed by their size in bytes.
        System.out.println("  " + indent + file.getName() + (file.isDirectory() ? "/" : " " + file.length()));
        File[] children = file.listFiles();
        if (children == null) return;
        // Sorted, so listings come out in the same order on every run.
        Arrays.sort(children);
        for (File child : children) list(child, indent + "  ");
    }

    private void appProcess(String[] words) throws Exception {
        Class<?> type = Class.forName(words[1]);
        int end = words.length;
        // "< path": standard input from a file, as a shell gives it (Maven's exec passes on its own without the end).
        if (end > 3 && words[end - 2].equals("<")) {
            System.setIn(new FileInputStream(device(words[end - 1])));
            end -= 2;
        }
        System.out.flush();
        // Calls the class's static main with the words after the class name as arguments.
        type.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(words, 2, end));
        System.out.flush();
        // Ends the JVM right after the program returns, so no later script line runs.
        System.exit(0);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // Deletes children first, because a folder that still has entries cannot be deleted; a
        // missing file gives null children and nothing happens.
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
