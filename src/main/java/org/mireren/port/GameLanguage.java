/*
 * Checks whether a game install holds the localized files that a chosen text and voice language
 * need, and returns the relative paths that are absent. missing validates both codes and builds
 * the required path list. It then asks archived which of those paths the root's .zmi index lists
 * with a non-zero size, and for the rest falls back to contains, which probes the directory tree
 * case-insensitively through child. Russian voice streams may instead be satisfied by a pair of
 * alternative files. text and voice turn null or "same" settings into concrete codes.
 */
package org.mireren.port;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class GameLanguage {
    /**
     * Matching in valid is exact and case-sensitive; "int" needs no extra files.
     */
    static final String[] CODES = new String[] {"int", "deu", "fra", "esp", "ita", "rus"};
    /**
     * Each level adds one map path per non-"int" voice language, so a voice language requires 15
     * map paths plus 10 stream paths.
     */
    static final String[] LEVELS = new String[] {"0-lighthouse", "1-welcome", "1-medical", "2-fisheries", "2-subbay", "3-arcadia", "3-market", "4-recreation", "5-hephaestus", "5-ryan", "6-resi", "6-slums", "7-bossfight", "7-gauntlet", "7-science"};

    // Reads the "<root>.zmi" index (48-byte "ZMI1" header, then 34-byte entries each followed by its name)
    // and returns the wanted paths that are stored there with a non-zero size.
    private static Set<String> archived(File root, Set<String> wanted) {
        Set<String> found = new HashSet<>();
        // The index sits beside the root, e.g. root "/games/x" gives "/games/x.zmi"; a null root
        // or absent index yields an empty set.
        File manifest = root == null ? null : new File(root.getPath() + ".zmi");
        if (manifest == null || !manifest.isFile()) {
            return found;
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(manifest), 65536))) {
            byte[] header = new byte[48];
            input.readFully(header);
            if (header[0] != 'Z' || header[1] != 'M' || header[2] != 'I' || header[3] != '1') {
                return found;
            }
            // Entry count is little-endian in header bytes 4 to 7, e.g. bytes 02 01 00 00 give
            // 258.
            long count = (header[4] & 255L) | ((header[5] & 255L) << 8) | ((header[6] & 255L) << 16) | ((header[7] & 255L) << 24);
            byte[] entry = new byte[34];
            for (long index = 0L; index < count; index++) {
                input.readFully(entry);
                long size = 0L;
                // Size is little-endian in entry bytes 8 to 15; walking from the highest byte down
                // shifts each lower byte in.
                for (int byteIndex = 7; byteIndex >= 0; byteIndex--) {
                    size = (size << 8) | (entry[8 + byteIndex] & 255);
                }
                // The name length is 16-bit little-endian, and the name follows at once, so it is
                // read even for skipped entries to keep the stream aligned.
                int length = (entry[32] & 255) | ((entry[33] & 255) << 8);
                byte[] nameBytes = new byte[length];
                input.readFully(nameBytes);
                if (size > 0L) {
                    String relative = new String(nameBytes, StandardCharsets.UTF_8).replace('\\', '/').toLowerCase(Locale.ROOT);
                    if (wanted.contains(relative)) {
                        found.add(relative);
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // A truncated or unreadable index drops any partial results, so every path is then
            // checked on disk.
            found.clear();
        }
        return found;
    }

    /**
     * Resolves each slash-separated component, preferring the exact name, else the first
     * case-insensitive match in the listing; returns null when a component is not found or cannot
     * be listed.
     */
    private static File child(File root, String relativePath) {
        File current = root;
        for (String component : relativePath.split("/")) {
            File exact = new File(current, component);
            if (exact.exists()) {
                current = exact;
                continue;
            }
            File[] children = current.listFiles();
            File match = null;
            if (children != null) {
                for (File candidate : children) {
                    if (component.equalsIgnoreCase(candidate.getName())) {
                        match = candidate;
                        break;
                    }
                }
            }
            if (match == null) {
                return null;
            }
            current = match;
        }
        return current;
    }

    private static boolean contains(File root, Set<String> indexedEntries, String relativePath) {
        if (indexedEntries.contains(relativePath.toLowerCase(Locale.ROOT))) {
            return true;
        }
        // On disk, a path counts only as a readable regular file with non-zero length.
        File file = root == null ? null : child(root, relativePath);
        if (file != null && file.isFile() && file.canRead() && file.length() > 0L) {
            return true;
        }
        return false;
    }

    static List<String> missing(File root, String textLanguage, String voiceLanguage) {
        List<String> missing = new ArrayList<>();
        // Invalid codes return a single message instead of paths.
        if (!valid(textLanguage) || !valid(voiceLanguage)) {
            missing.add("Invalid game language");
            return missing;
        }
        List<String> required = new ArrayList<>();
        if (!"int".equals(textLanguage)) {
            required.add("Content/Localized" + textLanguage + ".lbf");
        }
        if (!"int".equals(voiceLanguage)) {
            for (String level : LEVELS) {
                required.add("Content/Maps/" + level + "_" + voiceLanguage + ".bsm");
            }
            String[] streams = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "99", "aivo"};
            for (String stream : streams) {
                required.add("Content/Sounds_Windows/streams_" + stream + "_audio." + voiceLanguage + "_fsb");
            }
        }
        // When both languages are "int", nothing is required and the index is not read.
        if (required.isEmpty()) {
            return missing;
        }
        Set<String> indexed = new HashSet<>();
        for (String path : required) {
            // Lowercased so it matches the lowercased names archived produces.
            indexed.add(path.toLowerCase(Locale.ROOT));
            // Russian streams may also be present as a .rus_fsd/.fsb pair instead.
            if (path.endsWith(".rus_fsb")) {
                // Strips the last extension, e.g. "Content/Sounds_Windows/streams_0_audio.rus_fsb"
                // becomes "content/sounds_windows/streams_0_audio".
                String base = path.substring(0, path.lastIndexOf('.')).toLowerCase(Locale.ROOT);
                indexed.add(base + ".rus_fsd");
                indexed.add(base + ".fsb");
            }
        }
        Set<String> archivedEntries = archived(root, indexed);
        for (String path : required) {
            if (contains(root, archivedEntries, path)) {
                continue;
            }
            if (path.endsWith(".rus_fsb")) {
                String base = path.substring(0, path.lastIndexOf('.'));
                // Both alternative files must be present; one alone still reports the original
                // path.
                if (contains(root, archivedEntries, base + ".rus_fsd") && contains(root, archivedEntries, base + ".fsb")) {
                    continue;
                }
            }
            missing.add(path);
        }
        return missing;
    }

    static String text(String value) {
        // A null text setting defaults to "int".
        return value == null ? "int" : value;
    }

    static boolean valid(String language) {
        for (String candidate : CODES) {
            if (candidate.equals(language)) {
                return true;
            }
        }
        return false;
    }

    static String voice(String text, String requested) {
        // Other requested values pass through unvalidated; missing rejects unknown codes later.
        return requested == null || "same".equals(requested) ? text : requested;
    }
}
