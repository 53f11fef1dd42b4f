package org.mireren.port.launcher;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

/** What a port adds to the launcher: its migration, file checks, option checks and renderer. */
public interface PortHooks {
    /** Moves an older installation's settings into the launcher's options. */
    void migrate(Context context);

    /** The files of a part that are missing under root; empty when the part is complete. */
    List<String> missing(Context context, String part, String revision, File root);

    /** Why an option may not take a value, or null when it may. */
    String optionProblem(Context context, String key, String value);

    /** Adjusts the intent that starts a part before it is started. */
    void prepare(Context context, String part, Intent intent);

    /** The renderer the port uses now, or null when none is set. */
    String renderer(Context context);

    /** A warning for a renderer mode on this GPU and driver, or null. */
    String rendererWarning(Context context, String mode, String gpu, String driver);

    /** Stores the renderer where the port reads it. */
    void setRenderer(Context context, String id);
}
