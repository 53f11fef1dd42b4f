package org.mireren.port.launcher;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/** The launcher's options and folders, as the port's code reads them. */
public final class Launch
{
    private Launch() {}

    /** The stored value of an option, or null when it is unset. */
    public static String option(Context context, String key)
    {
        return State.read(context, "options").getProperty(key);
    }

    /** Stores an option. */
    static synchronized void setOption(Context context, String key, String value)
    {
        Properties options = State.read(context, "options");
        options.setProperty(key, value);
        State.write(context, "options", options);
    }

    /** Stores the given options that are still unset, so a migration never resets a choice. */
    public static synchronized void adopt(Context context, Map<String, String> values)
    {
        Properties options = State.read(context, "options");
        for (Map.Entry<String, String> value : values.entrySet())
            if (options.getProperty(value.getKey()) == null)
                options.setProperty(value.getKey(), value.getValue());
        State.write(context, "options", options);
    }

    /** The folder chosen for a part of a game, or null when none is chosen yet. */
    public static File folder(Context context, String game, String part)
    {
        String path = option(context, "part." + game + "." + part);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /** The two-letter code of the launcher's language. */
    public static String language(Context context)
    {
        return Texts.language(context);
    }

    /** Shows the launcher again, above nothing else of the app. */
    public static void openLauncher(Context context, String distribution)
    {
        Intent intent = new Intent(context, LauncherActivity.class)
                .putExtra("launcher.distribution", distribution)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
