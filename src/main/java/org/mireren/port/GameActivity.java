/*
 * Starts a game run in a fixed order in onCreate. It finds the game and profile folders, prepares
 * the profile and its session log, sets up the renderer hook, the port identity and the port
 * settings, and builds the views; only then does it start nativeMain on a thread named engine. The
 * surface reaches the engine through the SurfaceHolder callbacks, keys and motion go first to
 * GamepadInput, and the back key goes first to GameControls. The port settings are shared by the
 * overlay and the Settings dialog, whose save writes every value, saves the file and asks the
 * overlay to reload.
 */
package org.mireren.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.mireren.port.launcher.Launch;

/**
 * Hosts the native engine: prepares the profile, its session log and the port's identity, runs
 * the engine on its own thread, gives it the surface it draws on, and puts the touch overlay and
 * the gamepad in front of it. When the engine returns, the activity finishes with RESULT_OK and
 * the engine's exit code, which GameWatchActivity reads.
 */
public final class GameActivity extends Activity
        implements SurfaceHolder.Callback, InputManager.InputDeviceListener {
    /**
     * The tag of every log line written here.
     */
    private static final String TAG = "MireRen";

    static {
        // The engine library that GameWatchActivity and CrashReport name.
        System.loadLibrary("bioshock");
    }

    /**
     * Stays null when PortPreferences could not be created; onResume, text and openSettings check
     * for that.
     */
    private PortPreferences portSettings;
    private GameControls controls;
    /**
     * Created with a Handler on the main looper, and fed the key, motion, focus and device events
     * below.
     */
    private GamepadInput gamepad;

    /**
     * Runs the engine until it ends and returns its exit code. The arguments are the game folder,
     * the profile folder, the renderer, then the launcher's options as key=value.
     */
    static native int nativeMain(String[] arguments);

    /** Gives the engine the surface it draws on, or takes it away (null). */
    static native void nativeSurface(Surface surface);

    // What the overlay and the gamepad exchange with the engine; the comments of GameControls,
    // GamepadInput, UiTouchInput and InventoryBar give the meaning of each value.
    static native void nativeGamepad(boolean connected, boolean playStation, int buttons, int lt,
            int rt, int lx, int ly, int rx, int ry);
    static native int nativeRumble();
    static native boolean nativeTouch(float moveX, float moveY, float lookDx, float lookDy,
            int buttons, long context);
    static native boolean nativeTouchGyro(float moveX, float moveY, float lookDx, float lookDy,
            int buttons, long context);
    static native void nativeTouchReset();
    static native boolean nativeTouchStick(float right, float forward, long context);
    static native boolean nativeUiBegin(long context);
    static native int nativeUiControl(long context);
    static native boolean nativePointer(float fx, float fy, boolean hover);
    static native boolean nativeUiScroll(int amount, long context);
    static native long nativeTouchContext();
    static native long nativeTouchIosChoices();
    static native boolean nativeTouchWeapon(int command, int value, long context);
    static native boolean nativeText(String text, long context);
    static native boolean nativeDelete(int characters, long context);
    static native long nativeTouchDetails();
    static native int[] nativeTouchInventory(long context);
    static native boolean nativeTouchInventorySelect(int phase, int image, int itemClass,
            long context);
    static native int nativeTouchVehicle();
    static native void nativeTouchOptions(boolean enabled, int mode);
    static native void nativeTouchAim(boolean assist);

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Null when no game folder has been chosen in the launcher; the profile is then found
        // without it, and the profile's parent serves as the game folder.
        File folder = Launch.folder(this, "mireren", "game");
        File profile = LauncherHooks.profile(this, folder);
        // Without a chosen folder the profile lies in the default game folder.
        File game = folder != null ? folder : profile.getParentFile();
        // May be null when the intent carries no renderer; the engine then gets an empty string.
        String renderer = getIntent().getStringExtra("renderer");
        // The text language, used both for the engine's game_language argument and for the
        // overlay's language key.
        String text = GameLanguage.text(Launch.option(this, "game_language"));
        boolean prepared = true;
        try {
            // A failure here does not stop the views from being built below, but the engine is
            // then never started.
            CrashReport.prepareDirectory(profile);
        } catch (IOException error) {
            Log.e(TAG, "profile: " + error);
            prepared = false;
        }
        SessionLog.begin(this, profile, true);
        // A run marks its start, so no fault of an earlier run in this process counts as its own.
        SessionLog.append(new File(profile, SessionLog.LOG), "[session] game started, renderer " + renderer);
        CrashReport.rememberSessionLog(this, new File(profile, SessionLog.LOG));
        try {
            // A failure of the renderer hook is only logged, and the run goes on.
            LauncherHooks.configurePanvk(this, renderer);
        } catch (ErrnoException error) {
            Log.w(TAG, "PanVK: " + error);
        }
        try {
            // Kept in the no-backup folder, so it is left out of app backups; a failure is only
            // logged.
            PortCrypto.init(getNoBackupFilesDir());
        } catch (IOException error) {
            Log.w(TAG, "port identity: " + error);
        }
        try {
            // When this throws, portSettings stays null: no language is set, onResume skips the
            // reload, text falls back to Russian and openSettings shows nothing.
            portSettings = new PortPreferences(profile);
            // The overlay speaks the text language chosen in the launcher.
            portSettings.put("language", text.toUpperCase(Locale.ROOT));
            // Writes the language right away; null means nothing runs after the save.
            savePortSettings(null);
        } catch (IOException error) {
            Log.w(TAG, "port settings: " + error);
        }

        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        controls = new GameControls(this);
        controls.setSettingsAction(this::openSettings);
        FrameLayout content = new FrameLayout(this);
        // FrameLayout draws later children above earlier ones, so the overlay added next lies over
        // the engine's surface.
        content.addView(surface);
        content.addView(controls);
        setContentView(content);
        gamepad = new GamepadInput(new Handler(Looper.getMainLooper()));
        // A null Handler delivers the device callbacks on the calling thread's looper, here the
        // main thread.
        getSystemService(InputManager.class).registerInputDeviceListener(this, null);

        // The profile could not be prepared: code 70 is reported to GameWatchActivity without
        // starting the engine.
        if (!prepared) {
            end(70);
            return;
        }
        // The order is the one nativeMain expects: game folder, profile folder, renderer, then
        // key=value options; for example, a missing renderer extra becomes "" and skip_intro
        // defaults to false.
        String[] arguments = {game.getPath(), profile.getPath(), renderer == null ? "" : renderer,
                "game_language=" + text,
                "voice_language=" + GameLanguage.voice(text, Launch.option(this, "voice_language")),
                "skip_intro=" + getIntent().getBooleanExtra("skipIntro", false)};
        // The engine starts whether or not the surface exists yet; it gets the surface when it
        // does.
        new Thread(() -> {
            // Blocks this thread until the engine ends; end must run on the UI thread, since it
            // sets the result and finishes the activity.
            int code = nativeMain(arguments);
            runOnUiThread(() -> end(code));
        }, "engine").start();
    }

    /** Reports the engine's exit code to GameWatchActivity; exit code 0 is the user's quit. */
    private void end(int code) {
        // Only code 0 is recorded as a planned stop; any other code is left for GameWatchActivity
        // to judge.
        if (code == 0) CrashReport.plannedStop(this, "the player quit the game");
        // RESULT_OK is set for every code; the code itself travels in the extra.
        setResult(RESULT_OK, new Intent().putExtra(CrashReport.EXTRA_EXIT_CODE, code));
        finish();
    }

    /**
     * May return null, as the field may be.
     */
    PortPreferences portSettings() {
        return portSettings;
    }

    /** Saves the port settings, then runs saved (when given). */
    void savePortSettings(Runnable saved) {
        try {
            portSettings.save();
        } catch (IOException error) {
            // A failed save skips saved, so the overlay does not reload values that never reached
            // the file.
            Log.w(TAG, "port settings: " + error);
            return;
        }
        if (saved != null) saved.run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Picks up changes made to the settings file while the activity was paused.
            if (portSettings != null) portSettings.reloadIfChanged();
        } catch (IOException error) {
            Log.w(TAG, "port settings: " + error);
        }
        // Asks the overlay to reload its settings on every resume, including the first.
        controls.requestSettingsReload();
    }

    @Override
    protected void onPause() {
        // The overlay releases its state before the activity pauses.
        controls.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        getSystemService(InputManager.class).unregisterInputDeviceListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The overlay gets the back key first; only when it does not use it does the activity
        // handle it as usual.
        if (!controls.handleBack()) super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The gamepad sees every key first; keys it does not consume are dispatched as usual.
        return gamepad.key(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick and other generic motion also go to the gamepad first.
        return gamepad.motion(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus changes are passed on to the gamepad.
        gamepad.focus(focused);
    }

    @Override
    public void onInputDeviceAdded(int device) {
        // A newly added device is offered to the gamepad.
        gamepad.attach(device);
    }

    @Override
    public void onInputDeviceRemoved(int device) {
        gamepad.release(GamepadInput.attached());
    }

    @Override
    public void onInputDeviceChanged(int device) {}

    /**
     * Nothing is done here; surfaceChanged follows creation at least once, and it hands the
     * surface over.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each change of size or format hands the same surface to the engine again.
        nativeSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Tells the engine its surface is gone before the holder's surface is released.
        nativeSurface(null);
    }

    /** English or Russian by the language setting, as GameControls picks its texts. */
    private String text(String english, String russian) {
        // Russian when there are no settings or no language key ("RUS" is the default); for
        // example, "INT" gives English.
        return portSettings == null || "RUS".equals(portSettings.getString("language", "RUS"))
                ? russian : english;
    }

    /** The Additional settings that the Settings control and the pie's Options item open. */
    private void openSettings() {
        // Without settings the dialog has nothing to show or store.
        if (portSettings == null) return;
        // Each opening builds new controls from the values stored at that moment.
        Settings settings = new Settings();
        ScrollView scroller = new ScrollView(this);
        scroller.addView(settings);
        new AlertDialog.Builder(this)
                .setTitle(text("Additional settings", "Дополнительные настройки"))
                .setView(scroller)
                .setPositiveButton(text("Save", "Сохранить"), (dialog, which) -> settings.save())
                .setNeutralButton(text("Edit layout", "Изменить раскладку"),
                        (dialog, which) -> controls.requestLayoutEditor())
                .setNegativeButton(text("Cancel", "Отмена"), null)
                .show();
    }

    /** The PortPreferences keys that GameControls.reloadSettings reads. */
    private final class Settings extends LinearLayout {
        /**
         * One Runnable per control, added in the order the controls appear, each writing its own
         * value on save.
         */
        private final ArrayList<Runnable> stores = new ArrayList<>();
        /**
         * Pixels per dp, used for the padding and the slider height.
         */
        private final float dp = getResources().getDisplayMetrics().density;

        Settings() {
            super(GameActivity.this);
            setOrientation(VERTICAL);
            int pad = Math.round(dp * 24);
            setPadding(pad, 0, pad, 0);
            check("touchEnabled", true, text("Touch controls", "Сенсорное управление"));
            // values maps each button, by position, to the int that is stored; here the first
            // button stores 1.
            choice("touchScheme", 1, text("Control scheme", "Схема управления"), new int[] {1, 2, 3},
                    text("Classic", "Классическая"), text("iOS, phone", "iOS, телефон"),
                    text("iOS, tablet", "iOS, планшет"));
            slider("touchSensitivity", 0.04f, 3f, 0.22f, text("Look sensitivity", "Чувствительность обзора"));
            slider("touchAltSensitivity", 0.1f, 3f, 1f,
                    text("Look speed while alt-firing", "Скорость обзора при альтернативном огне"));
            check("touchAcceleration", true, text("Look acceleration", "Ускорение обзора"));
            check("touchInvertY", false, text("Invert vertical look", "Инвертировать обзор по вертикали"));
            check("touchAimAssist", false, text("Aim assist", "Помощь в прицеливании"));
            // The values follow the buttons' order, not their numbers: "Always", the second
            // button, stores 2, and "While firing" stores 1.
            choice("touchGyro", 0, text("Gyroscope", "Гироскоп"), new int[] {0, 2, 1, 3, 4},
                    text("Off", "Выкл."), text("Always", "Всегда"), text("While firing", "При стрельбе"),
                    text("While aiming", "При прицеливании"),
                    text("While firing or aiming", "При стрельбе или прицеливании"));
            slider("touchGyroSensitivity", 0.1f, 5f, 1f, text("Gyroscope sensitivity", "Чувствительность гироскопа"));
            slider("touchScale", 0.65f, 1.6f, 1f, text("Button size", "Размер кнопок"));
            slider("touchOpacity", 0.2f, 1f, 0.65f, text("Button opacity", "Непрозрачность кнопок"));
            slider("uiScale", 1f, 1.5f,
                    TouchLayout.defaultUiScale(getResources().getConfiguration().smallestScreenWidthDp),
                    text("Interface scale", "Масштаб интерфейса"));
            slider("iosUiScale", 0.5f, 2f, 1f, text("iOS controls scale", "Масштаб кнопок iOS"));
            // The names are the numbers themselves, each at most four characters, so these buttons
            // sit side by side.
            choice("touchStickDeadZone", PortPreferences.STICK_DEAD_ZONE_DEFAULT,
                    text("Stick dead zone, %", "Мёртвая зона стика, %"),
                    new int[] {0, 5, 8, 12, 16, 20, 25, 30, 40},
                    "0", "5", "8", "12", "16", "20", "25", "30", "40");
            choice("touchStickVisibility", PortPreferences.STICK_TOUCHING, text("Stick", "Стик"),
                    new int[] {PortPreferences.STICK_HIDDEN, PortPreferences.STICK_TOUCHING,
                            PortPreferences.STICK_ALWAYS},
                    text("Hidden", "Скрыт"), text("While touching", "При касании"),
                    text("Always shown", "Всегда виден"));
            check("touchStaticStick", false, text("Fixed stick", "Неподвижный стик"));
            check("touchLeftHanded", false, text("Left-handed", "Для левши"));
            check("touchWeaponBar", true, text("Weapon bar", "Панель оружия"));
            check("touchMore", false, text("More button", "Кнопка «Ещё»"));
            check("touchUse", true, text("Use button", "Кнопка «Использовать»"));
            check("touchVitals", true, text("Health gauge as a button", "Шкала здоровья как кнопка"));
            check("touchPrompts", true, text("Button prompts", "Подсказки кнопок"));
            // "Automatic" is longer than four characters, so this group is laid out vertically.
            choice("touchVehicleProfile", 0, text("Control profile", "Профиль управления"),
                    new int[] {0, 1, 2, 3, 4}, text("Automatic", "Автоматически"), "1", "2", "3", "4");
            check("haptic", true, text("Vibration", "Вибрация"));
            slider("hapticStrength", 0f, 1f, 1f, text("Vibration strength", "Сила вибрации"));
        }

        private void check(String key, boolean initial, String label) {
            CheckBox box = new CheckBox(getContext());
            box.setText(label);
            // The stored value when there is one, else initial.
            box.setChecked(portSettings.getBoolean(key, initial));
            addView(box);
            stores.add(() -> portSettings.put(key, box.isChecked()));
        }

        private void choice(String key, int initial, String label, int[] values, String... names) {
            TextView title = new TextView(getContext());
            title.setText(label);
            addView(title);
            RadioGroup group = new RadioGroup(getContext());
            // Short names fit side by side.
            boolean shortNames = true;
            // For example, the dead zone names "0" to "40" are all short, so that group is
            // horizontal, while the control scheme names are longer, so that group is vertical.
            for (String name : names) shortNames &= name.length() <= 4;
            group.setOrientation(shortNames ? HORIZONTAL : VERTICAL);
            int stored = portSettings.getInt(key, initial);
            for (int index = 0; index < values.length; index++) {
                RadioButton button = new RadioButton(getContext());
                button.setText(names[index]);
                // Ids start at 1, so checked - 1 gives the index into values, and -1, the id
                // getCheckedRadioButtonId returns when nothing is checked, matches no button.
                button.setId(index + 1);
                group.addView(button);
                // A stored value missing from values checks no button, which makes first -1.
                if (values[index] == stored) group.check(index + 1);
            }
            addView(group);
            // Only a changed choice is stored, so a value the list lacks stays as it is.
            int first = group.getCheckedRadioButtonId();
            stores.add(() -> {
                int checked = group.getCheckedRadioButtonId();
                // For example, a stored dead zone of 7 checks nothing (first is -1); if no button
                // is picked, nothing is stored and 7 remains.
                if (checked != first) portSettings.put(key, values[checked - 1]);
            });
        }

        /** A slider of 100 steps from min to max; values keep two decimals. */
        private void slider(String key, float min, float max, float initial, String label) {
            TextView title = new TextView(getContext());
            addView(title);
            SeekBar bar = new SeekBar(getContext());
            bar.setMax(100);
            bar.setContentDescription(label);
            addView(bar, new LinearLayout.LayoutParams(-1, Math.round(dp * 44)));
            // Clamps the stored value into range, so the position below lies in 0..100.
            float stored = Math.max(min, Math.min(max, portSettings.getFloat(key, initial)));
            // For example, a look sensitivity of 0.22 in 0.04..3 gives 0.18 / 2.96 * 100 = 6.08,
            // so position 6.
            int first = Math.round((stored - min) / (max - min) * 100);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // At its starting position the slider shows the stored value itself rather
                    // than the rounded step of that position.
                    title.setText(label + "  " + String.format(Locale.ROOT, "%.2f",
                            progress == first ? stored : step(min, max, progress)));
                }
                public void onStartTrackingTouch(SeekBar seekbar) {}
                public void onStopTrackingTouch(SeekBar seekbar) {}
            });
            // The listener is set first so that this call updates the title; when first is 0 the
            // progress does not change and no callback comes, which is why the title is also set
            // directly.
            bar.setProgress(first);
            title.setText(label + "  " + String.format(Locale.ROOT, "%.2f", stored));
            // Only a moved slider is stored, so an untouched value keeps all its digits.
            stores.add(() -> {
                if (bar.getProgress() != first) portSettings.put(key, step(min, max, bar.getProgress()));
            });
        }

        private float step(float min, float max, int progress) {
            // Maps a position to a value rounded to two decimals; for example, step(0.04, 3, 50) =
            // 0.04 + 2.96 * 0.5 = 1.52.
            return Math.round((min + (max - min) * progress / 100f) * 100) / 100f;
        }

        /** Stores every value, saves, and lets the overlay reload them. */
        void save() {
            // Each control writes its value into portSettings first, and the file is then saved
            // once.
            for (Runnable store : stores) store.run();
            // The overlay reloads only after the save succeeded.
            savePortSettings(controls::requestSettingsReload);
        }
    }
}
