package org.mireren.port.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The launcher's stored state: one properties file a name in the app's private storage. */
final class State
{
    private State() {}

    private static File file(Context context, String name)
    {
        return new File(context.getFilesDir(), "launcher/" + name + ".properties");
    }

    /** The stored properties of a name; empty when nothing was stored or it can't be read. */
    static synchronized Properties read(Context context, String name)
    {
        Properties properties = new Properties();
        File file = file(context, name);
        if (file.isFile())
            try (InputStream input = new FileInputStream(file))
            {
                properties.load(input);
            }
            catch (IOException exception)
            {
                Log.w("MireRen", "launcher state " + name + ": " + exception);
            }
        return properties;
    }

    /** Replaces the stored properties of a name, through a temporary file. */
    static synchronized void write(Context context, String name, Properties properties)
    {
        File file = file(context, name);
        File temporary = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(temporary))
        {
            properties.store(output, null);
        }
        catch (IOException exception)
        {
            Log.w("MireRen", "launcher state " + name + ": " + exception);
            return;
        }
        if (!temporary.renameTo(file))
            Log.w("MireRen", "launcher state " + name + ": cannot replace " + file);
    }
}
