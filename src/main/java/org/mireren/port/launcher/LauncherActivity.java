/*
 * Builds the launcher screen in code and rebuilds it whole from the stored state after every
 * change. onCreate runs the hooks' migration and a GL query on a worker thread and only then calls
 * show; onResume repeats show once that has happened. Choices go through choose, which stores them
 * in the options, the choices file or the hooks, and then calls show again. The textures section
 * runs scan, convert and undo on worker threads and posts results back with runOnUiThread; the
 * converting and stopped flags link the worker to the screen and to the Stop button, and a
 * UI-thread poll prints progress while converting.
 */
package org.mireren.port.launcher;

import static org.mireren.port.launcher.Texts.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.mireren.port.LauncherHooks;
import org.mireren.port.TextureConverter;

/** The launcher: the game files' state and Play, the renderer, the options, the language and the textures. */
public class LauncherActivity extends Activity
{
    /** The renderer ids, in the order they are offered; the first is used until one is chosen. */
    private static final String[] RENDERERS = { "gles", "vulkan", "vulkan-turnip", "vulkan-panvk" };
    /** The game's text and voice languages (GameLanguage.CODES), each named in its own language. */
    private static final String[] GAME_LANGUAGES = { "int", "deu", "fra", "esp", "ita", "rus" };
    /**
     * Matches GAME_LANGUAGES by index.
     */
    private static final String[] GAME_LANGUAGE_NAMES = { "English", "Deutsch", "Français", "Español", "Italiano", "Русский" };
    /** The launcher's languages in the order of Texts.LANGUAGES, each named in its own language. */
    private static final String[] LANGUAGE_NAMES = { "English", "Русский", "Deutsch", "Polski" };
    /** What the installer checks before it starts the launcher: the folder holds the game. */
    private static final String[] GAME_CHECK_FILES = { "Builds/Release/Mireren.exe" };
    /**
     * Each of these must exist as a folder, besides each check file existing as a file.
     */
    private static final String[] GAME_CHECK_DIRS = { "Builds", "Content" };
    /** The format the texture converter writes, as the texture rows name it. */
    private static final String TEXTURE_FORMAT = "ETC2";

    /**
     * The hooks handle migration, renderer choice, option checks and the missing-file check; the
     * texture backend does scanning, converting and undoing.
     */
    private final PortHooks hooks = new LauncherHooks();
    private final TextureBackend textures = new TextureConverter();
    /** The device's GL renderer and version; empty where the device reports none. */
    private String gpu = "", driver = "";
    /**
     * migrated lets onResume rebuild the screen; converting makes show offer only Stop and keeps a
     * late scan from overwriting the progress text.
     */
    private boolean migrated, converting;
    /** Set by Stop, read by the conversion's thread when the converter returns. */
    private volatile boolean stopped;
    private ScrollView scroll;
    private TextView texturesText;
    private Button convert, undo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        scroll = new ScrollView(this);
        setContentView(scroll);
        // The migration and the GL query run off the UI thread; the screen stays an empty
        // ScrollView until both finish and show runs.
        new Thread(() -> {
            hooks.migrate(this);
            String[] gl = glStrings();
            runOnUiThread(() -> {
                gpu = gl[0];
                driver = gl[1];
                migrated = true;
                show();
            });
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Keeps getIntent current, so play forwards the newest launcher.distribution.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Coming back from the game shows the state again; before the migration there is none.
        if (migrated)
            show();
    }

    /** The GL renderer and version the device reports; empty strings where it reports none. */
    private static String[] glStrings()
    {
        // Makes a 1x1 pbuffer and an ES 2 context current only to read the GL strings, then tears
        // them down again.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig[] configs = new EGLConfig[1];
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        int[] version = new int[2], count = new int[1];
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        // The && chain means a config is only chosen after initialization succeeds, and a context
        // is only made when at least one config was found.
        if (EGL14.eglInitialize(display, version, 0, version, 1)
                && EGL14.eglChooseConfig(display, new int[] { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_NONE }, 0, configs, 0, 1, count, 0) && count[0] > 0)
        {
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
        }
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        String release = GLES20.glGetString(GLES20.GL_VERSION);
        // Unbinds the context and surface before they are destroyed, then terminates the display.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        // A null string from GL becomes "".
        return new String[] { renderer == null ? "" : renderer, release == null ? "" : release };
    }

    /** Whether a folder holds the game, by the installer's own check files. */
    private static boolean holdsGame(File folder)
    {
        // No chosen folder never counts as a game.
        if (folder == null)
            return false;
        for (String path : GAME_CHECK_FILES)
            if (!new File(folder, path).isFile())
                return false;
        for (String path : GAME_CHECK_DIRS)
            if (!new File(folder, path).isDirectory())
                return false;
        return true;
    }

    /** The renderer shown and started: the profile's, else the stored choice, else the first. */
    private String renderer()
    {
        // The profile's renderer wins; the stored option is only the fallback.
        String renderer = hooks.renderer(this);
        if (renderer == null)
            renderer = Launch.option(this, "renderer.mireren");
        return renderer == null ? RENDERERS[0] : renderer;
    }

    /** Builds the screen from the stored state, in the launcher's language, and scans the textures. */
    private void show()
    {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(8), dp(16), dp(16));

        heading(list, GAME_FILES);
        File folder = Launch.folder(this, "mireren", "game");
        // null means the folder does not hold the game; an empty list means it is ready; otherwise
        // the list names the missing parts, joined into the MISSING text.
        List<String> missing = holdsGame(folder) ? hooks.missing(this, "game", null, folder) : null;
        text(list, missing == null ? t(this, NOT_FOUND_YET) : missing.isEmpty() ? t(this, READY)
                : fmt(this, MISSING, TextUtils.join(", ", missing)));
        if (folder != null)
            text(list, folder.getPath());
        // Play works only when the game is found and nothing is missing.
        button(list, t(this, PLAY), view -> play()).setEnabled(missing != null && missing.isEmpty());

        heading(list, RENDERER);
        String renderer = renderer();
        choice(list, t(this, RENDERER), "renderer.mireren", RENDERERS, new String[] { "OpenGL ES",
                t(this, VK_SYSTEM), "Vulkan · Turnip", "Vulkan · PanVK" }, renderer);
        // Checked against the GPU and driver read in onCreate; null means no warning.
        String warning = hooks.rendererWarning(this, renderer, gpu, driver);
        if (warning != null)
            text(list, warning);

        heading(list, OPTIONS);
        String text = Launch.option(this, "game_language"), voice = Launch.option(this, "voice_language");
        choice(list, t(this, GAME_LANGUAGE), "game_language", GAME_LANGUAGES, GAME_LANGUAGE_NAMES,
                text == null ? "int" : text);
        // The voice choices are the game languages with "same" in front, so index 0 is "same" and
        // index 1 is "int".
        String[] voices = new String[GAME_LANGUAGES.length + 1], voiceNames = new String[voices.length];
        voices[0] = "same";
        voiceNames[0] = t(this, SAME_AS_GAME);
        System.arraycopy(GAME_LANGUAGES, 0, voices, 1, GAME_LANGUAGES.length);
        System.arraycopy(GAME_LANGUAGE_NAMES, 0, voiceNames, 1, GAME_LANGUAGES.length);
        choice(list, t(this, VOICE_LANGUAGE), "voice_language", voices, voiceNames, voice == null ? "same" : voice);
        // Crash monitoring stays on unless "0", as prepare reads it; the others are on only with "1".
        check(list, t(this, CRASH_MONITORING), "crash_monitoring", !"0".equals(Launch.option(this, "crash_monitoring")));
        check(list, t(this, GRALLOC_LINEAR), "mesa_gralloc_linear", "1".equals(Launch.option(this, "mesa_gralloc_linear")));
        check(list, t(this, SKIP_INTRO), "intro.mireren", "1".equals(Launch.option(this, "intro.mireren")));

        heading(list, LANGUAGE);
        String[] languages = new String[LANGUAGES.length + 1], languageNames = new String[languages.length];
        // The first entry, an empty code, is offered as the system language.
        languages[0] = "";
        languageNames[0] = t(this, SYSTEM_LANGUAGE);
        System.arraycopy(LANGUAGES, 0, languages, 1, LANGUAGES.length);
        System.arraycopy(LANGUAGE_NAMES, 0, languageNames, 1, LANGUAGES.length);
        // Read from the choices file, not the options, since choose stores the language there.
        choice(list, t(this, LANGUAGE), "language", languages, languageNames,
                State.read(this, "choices").getProperty("language", ""));

        heading(list, TEXTURES);
        // During a conversion the section shows only the job text and Stop, and no scan is
        // started.
        texturesText = text(list, converting ? t(this, JOB_TEXTURES) : t(this, CLEAN_SCAN));
        if (converting)
        {
            button(list, t(this, STOP), view -> {
                // Set before cancel, so when convert returns the worker reports the job as
                // cancelled rather than as an I/O failure.
                stopped = true;
                textures.cancel();
            });
        }
        else
        {
            convert = button(list, fmt(this, TEX_CONVERT, TEXTURE_FORMAT), view -> convert());
            undo = button(list, t(this, TEX_UNDO), view -> undo());
            // Both stay disabled until the scan's result arrives.
            convert.setEnabled(false);
            undo.setEnabled(false);
            if (folder != null)
                scan(folder);
        }

        // The old screen is replaced in one step by the newly built list.
        scroll.removeAllViews();
        scroll.addView(list);
    }

    private void play()
    {
        // The game activity is named by class name, and forwards the renderer shown, the
        // distribution and the skip-intro option.
        Intent intent = new Intent().setClassName(this, "org.mireren.port.GameActivity")
                .putExtra("renderer", renderer())
                .putExtra("launcher.distribution", getIntent().getStringExtra("launcher.distribution"))
                .putExtra("skipIntro", "1".equals(Launch.option(this, "intro.mireren")));
        // The hooks may change the intent before it is started.
        hooks.prepare(this, "game", intent);
        startActivity(intent);
    }

    /** Stores a choice: the renderer also where the port reads it, the language for Texts. */
    private void choose(String key, String value)
    {
        if ("language".equals(key))
        {
            Properties choices = State.read(this, "choices");
            choices.setProperty("language", value);
            State.write(this, "choices", choices);
            // Clears the text cache, so the show below builds the screen in the new language.
            Texts.reset();
        }
        else if ("renderer.mireren".equals(key))
        {
            Launch.setOption(this, key, value);
            // The renderer is also passed to the hooks, besides being stored as an option.
            hooks.setRenderer(this, value);
        }
        else
        {
            // A refused value is not stored, so the screen shows the old one again.
            String problem = hooks.optionProblem(this, key, value);
            if (problem == null)
                Launch.setOption(this, key, value);
            else
                Toast.makeText(this, problem, Toast.LENGTH_LONG).show();
        }
        // Every choice rebuilds the screen, so a refused value shows its old state again.
        show();
    }

    private void scan(File folder)
    {
        new Thread(() -> {
            TextureBackend.Scan scan = textures.scan(folder);
            runOnUiThread(() -> {
                // A scan that returns after a conversion began leaves the progress text and
                // buttons alone.
                if (converting)
                    return;
                if (scan.failure != null)
                    texturesText.setText(t(this, TEX_CHECK_FAILED) + "\n" + scan.failure);
                else
                {
                    String text = scan.textures == 0 ? t(this, TEX_NOTHING)
                            : fmt(this, TEX_FOUND, scan.textures, size(this, scan.bytes));
                    if (!scan.formats.isEmpty())
                        text += "\n" + fmt(this, TEX_UNCHECKED, TextUtils.join(", ", scan.formats));
                    if (scan.converted != 0)
                        text += "\n" + fmt(this, TEX_DONE, TEXTURE_FORMAT, size(this, scan.convertedBytes));
                    texturesText.setText(text);
                }
                // Convert is offered only when textures were found and none are converted yet;
                // Undo only when some are converted.
                convert.setEnabled(scan.failure == null && scan.textures > 0 && scan.converted == 0);
                undo.setEnabled(scan.failure == null && scan.converted != 0);
            });
        }).start();
    }

    private void convert()
    {
        File folder = Launch.folder(this, "mireren", "game");
        // Set before show, so show builds the Stop button instead of Convert and Undo.
        converting = true;
        // Cleared so that a Stop from an earlier job cannot mark this one cancelled.
        stopped = false;
        show();
        new Thread(() -> {
            // No quality choice is offered, so the converter gets 0.
            int result = textures.convert(folder, Runtime.getRuntime().availableProcessors(), 0);
            // Result 0 is success; any other result is a cancellation if Stop was pressed, else an
            // I/O failure with the backend's message.
            String failure = result == 0 ? null : stopped ? t(this, E_CANCELLED) : fmt(this, E_IO, textures.message());
            runOnUiThread(() -> {
                converting = false;
                finished(failure);
            });
        }).start();
        // Polls the progress every 200 ms on the UI thread; the poll ends on its own once
        // converting is false.
        scroll.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!converting)
                    return;
                // Elements 2 and 3 of the array are shown as the two sizes of the PROGRESS text.
                long[] progress = textures.progress();
                texturesText.setText(t(LauncherActivity.this, JOB_TEXTURES) + "\n" + fmt(LauncherActivity.this,
                        PROGRESS, size(LauncherActivity.this, progress[2]), size(LauncherActivity.this, progress[3])));
                scroll.postDelayed(this, 200);
            }
        });
    }

    private void undo()
    {
        File folder = Launch.folder(this, "mireren", "game");
        new Thread(() -> {
            // Undo shows no progress; the screen stays as it is until finished rebuilds it.
            String failure = textures.undo(folder) == 0 ? null : fmt(this, E_IO, textures.message());
            runOnUiThread(() -> finished(failure));
        }).start();
    }

    /** Shows the textures' new state and, when the job failed, why. */
    private void finished(String failure)
    {
        if (failure != null)
            Toast.makeText(this, failure, Toast.LENGTH_LONG).show();
        // Rebuilding the screen also starts a new scan, which reports the textures' new state.
        show();
    }

    private int dp(int value)
    {
        // Converts dp to pixels by the screen density; for example, 16 dp at density 2 gives 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void heading(LinearLayout list, int index)
    {
        TextView heading = text(list, t(this, index));
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Space above the heading sets each section apart from the one before it.
        heading.setPadding(0, dp(16), 0, dp(4));
    }

    private TextView text(LinearLayout list, String text)
    {
        TextView view = new TextView(this);
        view.setText(text);
        list.addView(view);
        return view;
    }

    private Button button(LinearLayout list, String text, View.OnClickListener action)
    {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(action);
        list.addView(button);
        return button;
    }

    /** A button naming the current value, which offers the others in a dialog. */
    private void choice(LinearLayout list, String label, String key, String[] values, String[] names, String current)
    {
        // -1 when current is not among values: the button then shows the raw value, and the dialog
        // checks no item.
        int index = Arrays.asList(values).indexOf(current);
        button(list, label + ": " + (index < 0 ? current : names[index]), view -> new AlertDialog.Builder(this)
                .setTitle(label)
                .setSingleChoiceItems(names, index, (dialog, which) -> {
                    // The dialog closes before choose rebuilds the screen under it.
                    dialog.dismiss();
                    choose(key, values[which]);
                })
                .show());
    }

    private void check(LinearLayout list, String label, String key, boolean checked)
    {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        // Every box stores "1" or "0", the values show reads back for each option.
        box.setOnCheckedChangeListener((view, on) -> choose(key, on ? "1" : "0"));
        list.addView(box);
    }
}
