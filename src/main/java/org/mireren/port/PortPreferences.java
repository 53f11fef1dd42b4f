/*
 * Keeps app settings in a Java properties file with keys lower-cased in the root locale, both on
 * load and on every access. Values live in memory; put marks the set dirty only when the text
 * changes. save writes through a temp file that is re-read and compared before it replaces the
 * target. reloadIfChanged picks up outside edits by comparing modification time and length, but
 * skips this while unsaved changes exist.
 */
package org.mireren.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

final class PortPreferences {
    static final int STICK_HIDDEN = 0;
    static final int STICK_TOUCHING = 1;
    static final int STICK_ALWAYS = 2;
    /**
     * 12 is one of the values validStickDeadZone accepts.
     */
    static final int STICK_DEAD_ZONE_DEFAULT = 12;

    private final File file;
    private final Properties values = new Properties();
    /**
     * Time and size snapshot from the last load or save, used to detect outside edits.
     */
    private long lastModified;
    private long lastLength;
    private boolean dirty;

    PortPreferences(File directory) throws IOException {
        if (directory == null) throw new IOException("App storage is unavailable");
        file = new File(directory, "mireren-port.properties");
        // A missing file leaves values empty and the snapshot at zero.
        if (file.isFile()) load();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private void load() throws IOException {
        Properties loaded = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            loaded.load(input);
        }
        values.clear();
        // Keys differing only in case collapse into one entry, and whichever the iteration reaches
        // last wins.
        for (String name : loaded.stringPropertyNames())
            values.setProperty(key(name), loaded.getProperty(name));
        lastModified = file.lastModified();
        lastLength = file.length();
        dirty = false;
    }

    static boolean validStickDeadZone(int value) {
        return value == 0 || value == 5 || value == 8 || value == 12 ||
                value == 16 || value == 20 || value == 25 ||
                value == 30 || value == 40;
    }

    synchronized boolean getBoolean(String name, boolean defaultValue) {
        String value = values.getProperty(key(name));
        if (value == null) return defaultValue;
        // Only true/false in any case and 1/0 are parsed; "yes" returns the default.
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) return true;
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) return false;
        return defaultValue;
    }

    synchronized float getFloat(String name, float defaultValue) {
        try {
            // A missing key reaches parseFloat as null and its NullPointerException yields the
            // default; NaN and infinities also give the default.
            float value = Float.parseFloat(values.getProperty(key(name)));
            return Float.isFinite(value) ? value : defaultValue;
        } catch (NumberFormatException | NullPointerException ignored) {
            return defaultValue;
        }
    }

    synchronized int getInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(values.getProperty(key(name)));
        } catch (NumberFormatException | NullPointerException ignored) {
            return defaultValue;
        }
    }

    synchronized String getString(String name, String defaultValue) {
        return values.getProperty(key(name), defaultValue);
    }

    synchronized void put(String name, Object value) {
        String text = String.valueOf(value);
        String property = key(name);
        // Rewriting an identical value leaves dirty unset, so save stays a no-op.
        if (text.equals(values.getProperty(property))) return;
        values.setProperty(property, text);
        dirty = true;
    }

    synchronized boolean reloadIfChanged() throws IOException {
        // Reloading while dirty would overwrite puts not yet saved.
        if (dirty || !file.isFile() ||
                (file.lastModified() == lastModified && file.length() == lastLength))
            return false;
        Properties previous = new Properties();
        previous.putAll(values);
        load();
        // Returns true only when the contents differ, not merely the timestamp.
        return !previous.equals(values);
    }

    synchronized void save() throws IOException {
        if (!dirty) return;
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create settings directory");
        File temp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            values.store(output, "MireRen Android port");
            output.getFD().sync();
        }
        Properties check = new Properties();
        try (FileInputStream input = new FileInputStream(temp)) {
            check.load(input);
        }
        // Comparing the reparsed copy catches a temp file that did not round-trip.
        if (!check.equals(values)) {
            temp.delete();
            throw new IOException("Settings verification failed");
        }
        try {
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Refreshing the snapshot keeps this write from counting as an outside change later.
        lastModified = file.lastModified();
        lastLength = file.length();
        dirty = false;
    }
}
