package org.mireren.port.launcher;

import java.io.File;
import java.util.List;

/** Converts a game's textures; the launcher drives it and shows its state. */
public interface TextureBackend {
    int convert(File directory, int threads, int quality);
    int convert(File directory, int threads, int quality, File report, int reportLimit);
    int convert(File source, File destination, int threads, int quality, File report, int reportLimit);
    int undo(File directory);
    int undo(File source, File destination);
    Scan scan(File directory);
    Scan scan(File directory, File report, int reportLimit);
    Scan scan(File source, File destination, File report, int reportLimit);
    String message();
    void cancel();
    long[] progress();

    /** The conversion state of a folder; failure is set when the scan could not run. */
    class Scan {
        public String failure;
        public long textures, bytes;
        public int converted;
        public long convertedTextures, convertedBytes;
        public List<String> formats;
    }
}
