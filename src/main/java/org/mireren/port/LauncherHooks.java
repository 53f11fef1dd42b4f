/*
 * Implements the launcher's port hooks for this game. On migration it sets up a profile directory
 * and copies older user data into it without overwriting anything, then passes the adopted
 * settings to Launch. The profile lives under the saved game folder, or for a mounted archive
 * beside the archive image, which it finds through an inherited file descriptor. Renderer reads
 * and writes go through PortPreferences in that profile, and rendererMode maps the dxvk names onto
 * Vulkan modes. The language checks and renderer warnings return messages in the language from
 * Launch.language.
 */
package org.mireren.port;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mireren.port.launcher.Launch;
import org.mireren.port.launcher.PortHooks;

public final class LauncherHooks implements PortHooks {
    /**
     * Only vulkan-panvk touches MESA_GRALLOC_LINEAR. Any option value other than "1", including
     * null, gives "0", and an existing value is overwritten.
     */
    static void configurePanvk(Context context, String renderer) throws ErrnoException {
        if (!"vulkan-panvk".equals(renderer)) return;
        String option = Launch.option(context, "mesa_gralloc_linear");
        String value = "1".equals(option) ? "1" : "0";
        Os.setenv("MESA_GRALLOC_LINEAR", value, true);
        Log.i("MireRen", "PanVK: MESA_GRALLOC_LINEAR=" + value);
    }

    /**
     * Existing targets are never overwritten, so repeated runs only fill gaps. A source directory
     * merges into an existing directory, but its whole subtree is skipped if the target is a plain
     * file. mireren.log and mireren.log.* files are never copied.
     */
    private static void copyIfAbsent(File source, File target) throws IOException {
        if (source.getName().equals("mireren.log") ||
                source.getName().startsWith("mireren.log.")) return;
        if (!source.exists()) return;
        if (source.isDirectory()) {
            if (target.exists() && !target.isDirectory()) return;
            // A missing target directory is created, and if mkdirs fails the whole copy stops with
            // an IOException.
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("cannot create " + target);
            File[] files = source.listFiles();
            if (files == null) throw new IOException("cannot list " + source);
            for (File file : files) copyIfAbsent(file, new File(target, file.getName()));
            return;
        }
        if (target.exists()) return;
        File parent = target.getParentFile();
        // Parent directories are created for a single file, for example mireren-port.properties
        // going into a profile that was just made.
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        try (InputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            // Forces the bytes to storage before the streams close, so a file counts as copied
            // only once it is on disk.
            output.getFD().sync();
        } catch (IOException exception) {
            // A copy cut short by an error is removed, so the next run copies it again.
            target.delete();
            throw exception;
        }
    }

    private static void ensureLayout(Context context) { ensureLayout(context, null); }
    /**
     * A null gameFolder means the profile under the saved folder. A directory that cannot be
     * created is only logged, and the copies are still attempted.
     */
    static void ensureLayout(Context context, File gameFolder) {
        File current = gameFolder == null ? profile(context) : profile(context, gameFolder);
        for (File directory : new File[]{current.getParentFile(), current}) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                Log.w("MireRen", "cannot create " + directory);
            }
        }
        try {
            File external = context.getExternalFilesDir(null);
            File legacy = profile(context).getParentFile();
            // When current is the default profile itself, every target already exists, so nothing
            // is copied.
            copyIfAbsent(profile(context), current);
            copyIfAbsent(new File(external, "userdata"), current);
            copyIfAbsent(new File(external, "mireren-port.properties"), new File(current, "mireren-port.properties"));
            // Both directories sit beside the profile. The legacy copy runs first, so its files
            // win over same-named files from the external files directory.
            for (String directory : new String[]{"userdata-requirements-qa", "userdata-requirements-qa-empty-20261104"}) {
                File target = new File(current.getParentFile(), directory);
                copyIfAbsent(new File(legacy, directory), target);
                copyIfAbsent(new File(external, directory), target);
            }
            Log.i("MireRen", "profile: " + current.getAbsolutePath());
        } catch (IOException exception) {
            Log.w("MireRen", "userdata migration: " + exception);
        }
    }

    private static File profile(Context context) {
        return new File(savedFolder(context), "userdata");
    }

    static File profile(Context context, File gameFolder) {
        if (gameFolder == null) return profile(context);
        File archiveFolder = new File(context.getFilesDir(), "launcher/mount-mireren-game");
        // Any folder other than the archive mount point keeps its profile at gameFolder/userdata.
        if (!archiveFolder.equals(gameFolder)) return new File(gameFolder, "userdata");
        // A mounted archive keeps its profile beside the archive file.
        try {
            String fd = Os.getenv("PORT_MOUNT_FD_GAME");
            if (fd != null && !fd.isEmpty()) {
                // PORT_MOUNT_FD_GAME holds a descriptor number, and reading the /proc/self/fd link
                // gives the path of the open image. For example "7" reads /proc/self/fd/7. A
                // non-numeric value throws NumberFormatException, which is caught below.
                File image = new File(Os.readlink("/proc/self/fd/" + Integer.parseInt(fd)));
                if (image.isFile() && image.getParentFile() != null)
                    return new File(image.getParentFile(), "userdata");
            }
        } catch (ErrnoException | RuntimeException exception) {
            Log.w("MireRen", "archive profile path: " + exception);
        }
        // Reached when the variable is unset, the link is not a regular file, or lookup failed.
        return profile(context);
    }

    /**
     * Returns null for null or unknown names. For example "dxvk-turnip" becomes "vulkan-turnip",
     * while "gles" stays "gles".
     */
    static String rendererMode(String renderer) {
        if (renderer == null) return null;
        switch (renderer) {
            case "gles":
            case "vulkan":
            case "vulkan-turnip":
            case "vulkan-panvk":
                return renderer;
            case "dxvk":
                return "vulkan";
            case "dxvk-turnip":
                return "vulkan-turnip";
            default:
                return null;
        }
    }

    private static File savedFolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mireren_paths", Context.MODE_PRIVATE);
        File standard = new File(Environment.getExternalStorageDirectory(), "MireRen/game");
        String gameFolder = prefs.getString("gameFolder", standard.getPath());
        File folder = new File(gameFolder);
        // A saved archive mount point is swapped for the standard folder, so the default profile
        // is never placed inside the mount.
        if (folder.equals(new File(context.getFilesDir(), "launcher/mount-mireren-game")))
            return standard;
        return folder;
    }

    @Override public void migrate(Context context) {
        // The layout is made first, so the profile exists before its renderer setting is read.
        ensureLayout(context);
        Map<String, String> adopted = new HashMap<>();
        adopted.put("part.mireren.game", savedFolder(context).getAbsolutePath());
        adopted.put("intro.mireren", "1");
        try {
            String renderer = rendererMode(new PortPreferences(profile(context)).getString("renderer", null));
            if (renderer != null) adopted.put("renderer.mireren", renderer);
        } catch (IOException | RuntimeException exception) {
            Log.w("MireRen", "launcher migration: " + exception);
        }
        Launch.adopt(context, adopted);
    }

    @Override public List<String> missing(Context context, String part, String revision, File root) {
        String text = GameLanguage.text(Launch.option(context, "game_language"));
        // The voice language is derived from the text language and the voice_language option.
        return GameLanguage.missing(root, text, GameLanguage.voice(text, Launch.option(context, "voice_language")));
    }

    @Override public String optionProblem(Context context, String key, String value) {
        if (!"game_language".equals(key) && !"voice_language".equals(key)) return null;
        File folder = Launch.folder(context, "mireren", "game");
        String text = GameLanguage.text(Launch.option(context, "game_language"));
        // The key being changed gets the new value and the other side is fixed to "int". For
        // example, changing voice_language checks text "int" with the voice derived from the
        // current text and the new value.
        List<String> problems = "game_language".equals(key)
                ? GameLanguage.missing(folder, value, "int")
                : GameLanguage.missing(folder, "int", GameLanguage.voice(text, value));
        // Null means no problem, and keys other than the two language options always return null.
        return problems.isEmpty()
                ? null
                : "ru".equals(Launch.language(context)) ? "Не найдены файлы языка" : "Language files not found";
    }

    @Override public void prepare(Context context, String part, Intent intent) {
        // Crash monitoring stays on unless the option is exactly "0". When on, the launch is
        // redirected to GameWatchActivity with the UI language.
        if ("0".equals(Launch.option(context, "crash_monitoring"))) return;
        intent.setClassName(context.getPackageName(), "org.mireren.port.GameWatchActivity");
        intent.putExtra(CrashReport.EXTRA_LANGUAGE, Launch.language(context));
    }

    @Override public String renderer(Context context) {
        try {
            return rendererMode(new PortPreferences(profile(context, Launch.folder(context, "mireren", "game")))
                    .getString("renderer", null));
        } catch (IOException exception) {
            // A profile that cannot be read counts as having no stored renderer.
            return null;
        }
    }

    @Override public String rendererWarning(Context context, String mode, String gpu, String driver) {
        // Because && binds tighter than ||, each GPU is paired with its own driver version, and
        // the whole group also requires gles. For example gles, Mali-G51 and a driver containing
        // r18p0 gives the warning.
        boolean mali = "gles".equals(mode) && (
                gpu.equals("Mali-G51") && driver.contains("r18p0") ||
                gpu.equals("Mali-T830") && driver.contains("r28p0") ||
                gpu.startsWith("Mali-G76") && driver.contains("r26p0"));
        // This case applies only to PanVK on the begonia device with a Mesa driver on a Mali-G76.
        boolean begonia = "vulkan-panvk".equals(mode) && "begonia".equals(Build.DEVICE) &&
                gpu.contains("Mali-G76") && driver.contains("Mesa");
        if (!mali && !begonia) return null;
        return "ru".equals(Launch.language(context))
                ? "Этот драйвер может показывать чёрный кадр. Выберите системный Vulkan."
                : "This driver can show a black frame. Select system Vulkan.";
    }

    @Override public void setRenderer(Context context, String id) {
        try {
            // The id is stored as given, not passed through rendererMode. It is saved right after
            // put, and failures are only logged.
            PortPreferences preferences = new PortPreferences(
                    profile(context, Launch.folder(context, "mireren", "game")));
            preferences.put("renderer", id);
            preferences.save();
        } catch (IOException exception) {
            Log.w("MireRen", "launcher renderer setting: " + exception);
        }
    }
}
