/*
 * Adapts the native texconv library to TextureBackend: every call first makes sure the library is
 * loaded, then passes absolute paths to a native function, or falls back to -1, a zeroed progress
 * array or a "library is missing" message when loading failed. The in-place variants pass the same
 * directory as source and destination. scan turns the native six-value result into a Scan and
 * decodes its format bit flags into names.
 */
package org.mireren.port;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.mireren.port.launcher.TextureBackend;

/** Texture conversion backed by the native texconv library. */
public final class TextureConverter implements TextureBackend {

    /**
     * Null until the first load attempt, then holds its outcome, so a failed load is not retried
     * on later calls.
     */
    private static Boolean loaded;

    /**
     * Synchronized so that threads calling at the same time share one load attempt and all see its
     * result.
     */
    private static synchronized boolean load() {
        if (loaded == null) try {
            System.loadLibrary("texconv");
            loaded = true;
        } catch (Throwable error) {
            Log.w("MireRen", "texture converter: " + error);
            loaded = false;
        }
        return loaded;
    }

    /**
     * A null file becomes a null path, which is how the optional report file is left out.
     */
    private static String path(File file) { return file == null ? null : file.getAbsolutePath(); }

    /** Converts in place, without a report. -1 without the library. */
    @Override
    public int convert(File directory, int threads, int quality) {
        // No report file, and -1 as its limit.
        return convert(directory, directory, threads, quality, null, -1);
    }

    /** Converts in place, writing a report. */
    @Override
    public int convert(File directory, int threads, int quality, File report, int reportLimit) {
        return convert(directory, directory, threads, quality, report, reportLimit);
    }

    @Override
    public int convert(File source, File destination,
                       int threads, int quality, File report, int reportLimit) {
        return load()
                ? nativeConvert(path(source), path(destination), threads, quality,
                        path(report), reportLimit)
                : -1;
    }

    /** Reverts a conversion in place. -1 without the library. */
    @Override
    public int undo(File directory) {
        return undo(directory, directory);
    }

    @Override
    public int undo(File source, File destination) {
        return load() ? nativeUndo(path(source), path(destination)) : -1;
    }

    @Override
    public TextureBackend.Scan scan(File directory) {
        return scan(directory, directory, null, -1);
    }

    @Override
    public TextureBackend.Scan scan(File directory, File report, int reportLimit) {
        return scan(directory, directory, report, reportLimit);
    }

    /** The conversion state of a copy; the failure is set when the scan could not run. */
    @Override
    public TextureBackend.Scan scan(File source, File destination,
                                    File report, int reportLimit) {
        TextureBackend.Scan scan = new TextureBackend.Scan();
        if (!load()) {
            scan.failure = "The texture converter library is missing";
            return scan;
        }
        long[] result = nativeScan(path(source), path(destination),
                path(report), reportLimit);
        // Anything other than exactly six values is a failed scan; the native message then becomes
        // the failure text.
        if (result == null || result.length != 6) {
            scan.failure = nativeMessage();
            return scan;
        }
        scan.textures = result[0];
        scan.bytes = result[1];
        // Only this count is narrowed to int; the others stay long.
        scan.converted = (int) result[2];
        scan.convertedTextures = result[3];
        scan.convertedBytes = result[4];
        // The last value holds bit flags of the texture formats found.
        scan.formats = new ArrayList<>();
        if ((result[5] & 0x8L) != 0) {
            scan.formats.add("DXT1");
            scan.formats.add("DXT1_SRGB");
        }
        if ((result[5] & 0x80L) != 0) {
            scan.formats.add("DXT3");
            scan.formats.add("DXT3_SRGB");
        }
        // The mask covers both 0x100 and 0x1000, so DXT5 is listed when either bit is set. For
        // example, 0x100 alone yields DXT5 and DXT5_SRGB, while 0x1000 alone yields only DXT5.
        if ((result[5] & 0x1100L) != 0)
            scan.formats.add("DXT5");
        if ((result[5] & 0x100L) != 0) scan.formats.add("DXT5_SRGB");
        return scan;
    }

    @Override
    public String message() {
        return load() ? nativeMessage()
                : "The texture converter library is missing";
    }

    @Override
    public void cancel() {
        // Without the library there is nothing running to cancel.
        if (load()) nativeCancel();
    }

    @Override
    public long[] progress() {
        // Without the library, progress reads as four zeros rather than null.
        return load() ? nativeProgress() : new long[4];
    }

    private static native long[] nativeScan(String source, String destination, String report, int limit);
    private static native long[] nativeProgress();
    private static native int nativeConvert(String source, String destination, int threads, int quality, String report, int limit);
    private static native int nativeUndo(String source, String destination);
    private static native String nativeMessage();
    private static native void nativeCancel();
}
