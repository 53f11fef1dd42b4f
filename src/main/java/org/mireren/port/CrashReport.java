/*
 * Gathers evidence about how the game process ended and turns it into readable report text. Native
 * tombstones are protobuf files: the frame trace is read lazily from disk through ProtoFields,
 * which share one RandomAccessFile, and the abort message is scanned from an in-memory copy. ELF
 * build ids are read from program-header notes, and excerpts, a one-line reason and session facts
 * are picked from the text log. Marker files in the app files directory hold a planned-stop reason
 * and the session log path, and count only when modified at or after a caller-given time. Each
 * file write goes through a synced temp file that is then moved atomically into place.
 */
package org.mireren.port;

import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holds static helpers only; the instance is never created because the constructor is private.
 */
final class CrashReport {
    static final String EXTRA_EXIT_CODE = "crash.exitCode";
    static final String EXTRA_LANGUAGE = "crash.language";
    static final String EXTRA_WATCHED = "crash.watched";

    /**
     * Marker file names inside the app files directory; readers trust them only if their
     * modification time is not older than a given start time.
     */
    private static final String PLANNED_STOP = "crash-planned-stop.txt";
    private static final String SESSION_LOG = "crash-session-log.txt";

    // Only log lines describing the session and graphics stack belong next to the crash.
    private static final Pattern SESSION_FACT = Pattern.compile(
            "^\\[(?:session\\]|perf-flags\\]|r10\\] (?:VULKAN_DRIVER|GLES|OpenGL|RENDERER_ACTIVE|Vulkan: .*\\bdriver\\b))");

    private CrashReport() {
    }

    /**
     * Decodes a single Android tombstone frame submessage (pc, function name and offset,
     * file name and offset, build id) into one trace line.
     */
    private static void appendNativeFrame(StringBuilder trace, ProtoFields frame, int index)
            throws IOException {
        long pc = 0;
        long fileOffset = 0;
        long functionOffset = 0;
        String fileName = "";
        String functionName = "";
        String buildId = "";
        // Each key is field number times 8 plus wire type, so 8 is field 1 as a varint, 34 is
        // field 4 length-delimited, and 66 is field 8 length-delimited; next() has already stepped
        // past any value that is not matched here.
        for (int field; (field = frame.next()) != 0; ) {
            switch (field) {
                case 8:
                    pc = frame.number;
                    break;
                case 34:
                    functionName = frame.text(256);
                    break;
                case 40:
                    functionOffset = frame.number;
                    break;
                case 50:
                    fileName = frame.text(256);
                    break;
                case 56:
                    fileOffset = frame.number;
                    break;
                case 66:
                    buildId = frame.text(64);
                    break;
            }
        }
        // Keeps the part after the last slash, so "/data/app/x/lib/arm64/libfoo.so" becomes
        // "libfoo.so".
        String shortFile = fileName.isEmpty() ? "<unknown>" : fileName.substring(
                fileName.lastIndexOf('/') + 1);
        // Prints e.g. "#03 pc 00000000001a2b3c  libfoo.so", with the pc zero-padded to 16 hex
        // digits and two spaces before the file.
        trace.append(String.format(Locale.ROOT, "\n#%02d pc %016x  %s", index, pc, shortFile));
        if (fileOffset != 0) {
            trace.append(" (offset 0x").append(Long.toHexString(fileOffset)).append(')');
        }
        if (!functionName.isEmpty()) {
            trace.append(" (").append(functionName).append('+')
                    .append(functionOffset).append(')');
        }
        // The build id is shown for every library except the game's own.
        if (!buildId.isEmpty() && !shortFile.equals("libbioshock.so")) {
            trace.append(" (BuildId: ").append(buildId).append(')');
        }
    }

    /**
     * The ELF `NT_GNU_BUILD_ID` of an on-disk object as hex, or "" if none is found.
     */
    static String buildId(File object) {
        try (RandomAccessFile file = new RandomAccessFile(object, "r")) {
            // The first 64 bytes cover the whole ELF64 header; a shorter file makes readFully
            // throw, and the catch below turns that into "".
            byte[] eIdent = new byte[64];
            file.readFully(eIdent);
            // Requires the ELF magic, class 2 (64-bit) and data encoding 1 (little-endian); 32-bit
            // or big-endian objects yield "".
            if (eIdent[0] != 0x7f || eIdent[1] != 'E' || eIdent[2] != 'L' || eIdent[3] != 'F'
                    || eIdent[4] != 2 || eIdent[5] != 1) {
                return "";
            }
            ByteBuffer header = ByteBuffer.wrap(eIdent).order(ByteOrder.LITTLE_ENDIAN);
            // Offsets 32, 54 and 56 hold e_phoff, e_phentsize and e_phnum in the ELF64 header.
            long phoff = header.getLong(32);
            int phentsize = Short.toUnsignedInt(header.getShort(54));
            int phnum = Short.toUnsignedInt(header.getShort(56));
            // The ELF claims these counts, so the 64-entry bound is a firm upper bound; it does
            // not make every header valid or every regular file safe to read.
            byte[] phdr = new byte[56];
            // 56 bytes is the ELF64 program header size, so entries declared smaller than that
            // stop the scan at once.
            for (int i = 0; i < phnum && i < 64 && phentsize >= phdr.length; i++) {
                file.seek(phoff + (long) i * phentsize);
                file.readFully(phdr);
                ByteBuffer p = ByteBuffer.wrap(phdr).order(ByteOrder.LITTLE_ENDIAN);
                if (p.getInt(0) != 4) {        // PT_NOTE
                    continue;
                }
                // p_offset sits at byte 8 and p_filesz at byte 32 of an ELF64 program header.
                long offset = p.getLong(8);
                long size = p.getLong(32);
                // 12 bytes is one note header; the 4096 cap bounds the array allocated for the
                // segment.
                if (size < 12 || size > 4096) {
                    continue;
                }
                byte[] notes = new byte[(int) size];
                file.seek(offset);
                file.readFully(notes);
                ByteBuffer n = ByteBuffer.wrap(notes).order(ByteOrder.LITTLE_ENDIAN);
                // Each note is namesz, descsz and type, then the name and the descriptor, each
                // padded to 4 bytes; with namesz 4 and descsz 20, the name starts at 12, the
                // descriptor at 16 and the next note at 36.
                for (int p0 = 0; p0 + 12 <= size; ) {
                    int namesz = n.getInt(p0);
                    int descsz = n.getInt(p0 + 4);
                    int type = n.getInt(p0 + 8);
                    // Negative or oversized lengths end this segment's walk instead of indexing
                    // outside the array.
                    if (namesz < 0 || descsz < 0 || namesz > size) {
                        break;
                    }
                    int nameOffset = p0 + 12;
                    int descOffset = nameOffset + ((namesz + 3) & ~3);
                    if ((long) descOffset + descsz > size) {
                        break;
                    }
                    // Type 3 with a 4-byte name starting "GNU" is NT_GNU_BUILD_ID; a 20-byte
                    // descriptor becomes 40 lowercase hex characters.
                    if (type == 3 && namesz == 4 && notes[nameOffset] == 'G'
                            && notes[nameOffset + 1] == 'N' && notes[nameOffset + 2] == 'U') {
                        StringBuilder id = new StringBuilder();
                        for (int b = 0; b < descsz; b++) {
                            id.append(String.format(Locale.ROOT, "%02x",
                                    notes[descOffset + b] & 0xff));
                        }
                        return id.toString();
                    }
                    p0 = descOffset + ((descsz + 3) & ~3);
                }
            }
            return "";
        } catch (IOException | RuntimeException e) {
            Log.w("MireRen", "build id of " + object + ": " + e);
            return "";
        }
    }

    /**
     * Copies {@code text} to the system clipboard and verifies it there: read it straight back and
     * keep it on disk as the last copied report. Text never appears in the log.
     */
    static boolean copy(Context context, String text) {
        try {
            // No clipboard service means nothing can be copied or verified, so the result is
            // false.
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                return false;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("MireRen crash report", text));
            ClipData readBack = clipboard.getPrimaryClip();
            // Only a clip with exactly one item counts as a read-back; anything else is treated as
            // a mismatch.
            CharSequence stored = readBack != null && readBack.getItemCount() == 1
                    ? readBack.getItemAt(0).getText() : null;
            boolean equal = stored != null && text.contentEquals(stored);
            // Logs only the length and the comparison result, never the report text.
            Log.i("MireRen", "[crash-report] copied " + text.length()
                    + " chars, read back " + (equal ? "equal" : "different"));
            if (equal) {
                // Best effort: keep the newest verified copy on disk too.
                try {
                    // The disk copy is written only after the clipboard read-back matched, and a
                    // failure here does not change the result.
                    write(new File(context.getFilesDir(), "crash-last-clipboard.txt"), text);
                } catch (IOException save) {
                    Log.w("MireRen", "crash clipboard copy: " + save);
                }
            }
            // True only when the clipboard holds exactly the given text.
            return equal;
        } catch (RuntimeException e) {
            Log.w("MireRen", "Cannot copy crash report", e);
            return false;
        }
    }

    /**
     * Human-readable exit reason: the crash log's detail unless the game exited by itself,
     * otherwise a localized phrase for the system exit reason.
     */
    static String exitReason(int reason, int status, String crashLog, boolean ru) {
        // A non-blank crash log wins for every reason except REASON_EXIT_SELF, which always
        // reports its exit code instead.
        if (crashLog != null && !crashLog.trim().isEmpty()
                && reason != ApplicationExitInfo.REASON_EXIT_SELF) {
            return crashLog.trim();
        }
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return ru ? "Игра перестала отвечать (ANR)"
                        : "The game stopped responding (ANR)";
            case ApplicationExitInfo.REASON_SIGNALED: {
                String signal;
                // For REASON_SIGNALED the status is the Linux signal number; the four known ones
                // get names and others print as numbers, e.g. 15 gives "signal 15".
                switch (status) {
                    case 11:
                        signal = "SIGSEGV";
                        break;
                    case 6:
                        signal = "SIGABRT";
                        break;
                    case 7:
                        signal = "SIGBUS";
                        break;
                    case 9:
                        signal = "SIGKILL";
                        break;
                    default:
                        signal = Integer.toString(status);
                        break;
                }
                return ru ? "Процесс игры завершён сигналом " + signal
                        : "Game process terminated by signal " + signal;
            }
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return ru ? "Игра завершилась с кодом " + status
                        : "Game exited with code " + status;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return ru ? "Android завершил игру из-за нехватки памяти"
                        : "Android stopped the game because memory was low";
            case ApplicationExitInfo.REASON_CRASH:
                return ru ? "Необработанная ошибка Java" : "Unhandled Java exception";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return ru ? "Сбой в нативном коде игры" : "Crash in native game code";
            default:
                return ru ? "Процесс игры неожиданно завершился"
                        : "Game process stopped unexpectedly";
        }
    }

    /** Whether a log line starts the fault report. */
    private static boolean faultStart(String line) {
        // These prefixes mark where logExcerpt splits the log into the part before the fault and
        // the fault itself.
        return line.startsWith("[void] host signal")
                || line.startsWith("[void] FATAL")
                || line.startsWith("[java] uncaught");
    }

    /**
     * Returns up to the given number of bytes from the start of a regular file, decoded as UTF-8;
     * a truncated read is cut back to its last newline so no partial line is returned, and ""
     * results if the read part has no newline.
     */
    static String head(File file, int bytes) throws IOException {
        // Null files, non-positive sizes, missing paths, directories and symlinks all give "".
        if (file == null || bytes <= 0 || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "";
        }
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            // The buffer never exceeds the file size, so a small file allocates only what it
            // holds.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(bytes, channel.size()));
            // Reads until the buffer is full or a read returns 0 or -1 at end of file.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            }
            String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
            if (buffer.position() < channel.size()) {
                int newline = text.lastIndexOf('\n');
                text = newline < 0 ? "" : text.substring(0, newline + 1);
            }
            return text;
        }
    }

    /**
     * A readable fragment of mireren.log for the crash report: the last {@code maxHead} lines
     * preceding the fault (consecutive duplicates collapsed) and, if a fault was logged
     * ({@code [void] host signal} / {@code [void] FATAL} / {@code [java] uncaught}), from that
     * point on (at most {@code maxFault} lines). Lines are shortened.
     */
    static String logExcerpt(String log, int maxHead, int maxFault) {
        // \R splits on any line break, so CRLF and LF logs give the same lines.
        String[] lines = log.split("\\R");
        int fault = -1;
        // Scans from the end, so the latest fault is used when several were logged.
        for (int i = lines.length - 1; i >= 0 && fault < 0; i--) {
            if (faultStart(lines[i])) {
                fault = i;
            }
        }
        int end = fault >= 0 ? fault : lines.length;
        StringBuilder out = new StringBuilder();
        out.append(fault >= 0 ? "--- mireren.log: before the fault ---\n"
                : "--- mireren.log: last lines ---\n");
        ArrayList<String> kept = new ArrayList<>();
        int run = 1;
        // Walks backwards from the fault; a line equal to the one above it only adds to the run,
        // so for lines A, B, B, B the output is A and "B (×3)". Collapsed runs count as one line
        // toward maxHead.
        for (int i = end - 1; i >= 0 && kept.size() < maxHead; i--) {
            if (i > 0 && lines[i - 1].equals(lines[i])) {
                run++;
                continue;
            }
            kept.add(shorten(lines[i], 240) + (run > 1 ? " (×" + run + ")" : ""));
            run = 1;
        }
        // The kept lines were gathered newest first, so they are emitted in reverse to restore log
        // order.
        for (int i = kept.size() - 1; i >= 0; i--) {
            out.append(kept.get(i)).append('\n');
        }
        if (fault >= 0) {
            out.append("--- mireren.log: fault ---\n");
            // The fault section starts with the fault line itself and holds at most maxFault
            // lines.
            for (int i = fault; i < lines.length && i < fault + maxFault; i++) {
                out.append(shorten(lines[i], 240)).append('\n');
            }
            // With 100 lines, the fault at index 40 and maxFault 50, the 60-line tail prints 50
            // lines and reports 10 more.
            if (lines.length - fault > maxFault) {
                out.append("… ").append(lines.length - fault - maxFault)
                        .append(" more lines in the saved report\n");
            }
        }
        return out.toString();
    }

    /**
     * A one-line reason read from the fault end of mireren.log, below its last session line (the
     * latest run's start). Returns null if that part holds no fault.
     */
    static String logReason(String log, boolean ru) {
        String[] lines = log.split("\\R");
        String signal = null;
        // Scans upward from the end, so the FATAL or uncaught line nearest the end wins.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            // A session line begins a run: faults above it belong to an earlier run.
            if (line.startsWith("[session] ")) {
                break;
            }
            if (line.startsWith("[void] FATAL: ")) {
                return (ru ? "Ошибка игры: " : "Game error: ")
                        + shorten(line.substring("[void] FATAL: ".length()), 400);
            }
            if (line.startsWith("[java] uncaught exception")) {
                return (ru ? "Необработанная ошибка Java: " : "Unhandled Java exception: ")
                        + shorten(line.substring("[java] ".length()), 400);
            }
            // Scanning upward, the first fault-signal line met is the latest one; it is held until
            // its host-signal line above it is reached.
            if (line.startsWith("[void] fault signal=") && signal == null) {
                signal = line.substring("[void] fault ".length());
            }
            if (line.startsWith("[void] host signal")) {
                // Given "[void] host signal 11" followed by "[void] fault signal=11 addr=0", the
                // reason ends in "signal=11 addr=0"; without a fault line it ends in "signal 11".
                String tail = signal != null ? signal
                        : "signal " + line.substring("[void] host signal".length()).trim();
                return (ru ? "Сбой в нативном коде игры: " : "Crash in native game code: ")
                        + shorten(tail, 200);
            }
        }
        return null;
    }

    /**
     * The message from a tombstone's abort message field, trimmed, or "" if there is none.
     */
    static String nativeAbortMessage(byte[] tombstone) throws IOException {
        // Walks the top-level fields of a tombstone held in memory; a truncated varint ends in an
        // IOException from the read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(tombstone));
        while (in.available() != 0) {
            long tag = varint(in);
            long length;
            // Wire types 0, 1, 2 and 5 are handled; group types and unknown ones stop the walk
            // with "".
            switch ((int) (tag & 7)) {
                case 0:
                    varint(in);
                    continue;
                case 1:
                    length = 8;
                    break;
                case 2:
                    length = varint(in);
                    break;
                case 5:
                    length = 4;
                    break;
                default:
                    return "";
            }
            // A declared length beyond the remaining bytes means the data is malformed, so the
            // result is "".
            if (length < 0 || length > in.available()) {
                return "";
            }
            // Tag 114 is field 14 length-delimited (14 * 8 + 2); at most 4096 bytes of it are
            // decoded.
            if (tag == 114) {
                byte[] bytes = new byte[(int) Math.min(length, 4096)];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8).trim();
            }
            // The length fits in an int here because it was checked against available() above.
            in.skipBytes((int) length);
        }
        return "";
    }

    /**
     * The fatal thread's native frames from the system crash-trace protobuf, as short
     * {@code #00 pc ... so+offset} lines ready for offline symbolication with ndk-stack or
     * llvm-symbolizer and the unstripped `.so`. Capped and read lazily frame by frame.
     * Returns "" if the fatal thread is not found.
     */
    static String nativeStackTrace(File file) throws IOException {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "";
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            // First find the fatal thread id, then its entry in the threads map.
            long fatalTid = 0;
            // First pass: reads top-level fields until tag 48, field 6 as a varint, which holds
            // the fatal thread id.
            for (ProtoFields top = new ProtoFields(in, 0, length); ; ) {
                int field = top.next();
                if (field == 0) {
                    return "";
                }
                if (field == 48) {     // Tombstone.tid: the fatal thread
                    fatalTid = top.number;
                    break;
                }
            }
            if (fatalTid == 0) {
                return "";
            }
            // Second pass rescans from the start, because the threads map may come before the tid
            // field.
            for (ProtoFields top = new ProtoFields(in, 0, length); ; ) {
                int field = top.next();
                if (field == 0) {
                    return "";
                }
                // Each threads entry is a map entry: key field 1 as a varint (tag 8) and value
                // field 2 as a Thread message (tag 18).
                if (field != 16 * 8 + 2) {     // Tombstone.threads
                    continue;
                }
                // Must follow next() directly, since message() bounds the view by the current file
                // pointer and the entry's end.
                ProtoFields entry = top.message();
                long tid = 0;
                ProtoFields thread = null;
                for (int e; (e = entry.next()) != 0; ) {
                    if (e == 8) {
                        tid = entry.number;
                    }
                    if (e == 2 * 8 + 2) { // map value: Thread
                        thread = entry.message();
                    }
                }
                if (tid == fatalTid && thread != null) {
                    return nativeThreadTrace(thread, fatalTid);
                }
            }
        }
    }

    /**
     * Builds e.g. "tid=1234 (main)" followed by one line per frame; tag 18 is Thread.name and tag
     * 34 a frame message.
     */
    private static String nativeThreadTrace(ProtoFields thread, long fatalTid) throws IOException {
        // Printed and truncated frame-by-frame, so a hostile depth cannot build a big buffer.
        final int MAX_FRAMES = 16;
        StringBuilder trace = new StringBuilder();
        int frames = 0;
        String threadName = "";
        for (int f; (f = thread.next()) != 0; ) {
            if (f == 2 * 8 + 2) {      // Thread.name
                threadName = thread.text(80);
            }
            if (f != 4 * 8 + 2) {
                continue;
            }
            if (frames < MAX_FRAMES) {
                appendNativeFrame(trace, thread.message(), frames);
            }
            // Frames past the cap are still counted, but next() skips their bytes without decoding
            // them.
            frames++;
        }
        if (frames == 0) {
            return "";
        }
        if (frames > MAX_FRAMES) {
            trace.append("\n… ").append(frames - MAX_FRAMES)
                    .append(" more frames (see tombstone)");
        }
        return "tid=" + fatalTid + (threadName.isEmpty() ? "" : " (" + threadName + ")") + trace;
    }

    /** The planned-stop reason recorded since {@code since}, or null. */
    static String plannedStop(Context context, long since) {
        File file = new File(context.getFilesDir(), PLANNED_STOP);
        // File.lastModified gives 0 for a missing file, so a missing marker counts as older than
        // any positive start time.
        if (file.lastModified() < since) {
            return null;
        }
        try {
            // Only the last 256 bytes are read; a marker that is not a regular file gives ""
            // rather than null.
            return tail(file, 256).trim();
        } catch (IOException e) {
            return null;
        }
    }

    static void plannedStop(Context context, String reason) {
        try {
            // Failures are only logged; a missing marker later reads as no planned stop.
            write(new File(context.getFilesDir(), PLANNED_STOP), reason);
        } catch (IOException e) {
            Log.w("MireRen", "crash planned stop: " + e);
        }
    }

    static void prepareDirectory(File directory) throws IOException {
        if (!directory.isDirectory()) {
            // The mkdirs result is ignored, because the check below decides whether the directory
            // can be used.
            directory.mkdirs();
        }
        // The check does not follow links, so a symlink to a directory is rejected, as is a
        // directory that cannot be written.
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
                || !directory.canWrite()) {
            throw new IOException("Cannot write to " + directory);
        }
    }

    /** Records the path of this session's log. */
    static void rememberSessionLog(Context context, File log) {
        try {
            write(new File(context.getFilesDir(), SESSION_LOG), log.getAbsolutePath());
        } catch (IOException e) {
            Log.w("MireRen", "crash session log: " + e);
        }
    }

    /**
     * Prefers MireRen/crashes under external storage and falls back to fallback/crashes, which is
     * not created here; write() prepares it later.
     */
    static File reportDirectory(File fallback) {
        File shared = new File(sharedDirectory(), "crashes");
        try {
            prepareDirectory(shared);
            return shared;
        } catch (IOException unavailable) {
            return new File(fallback, "crashes");
        }
    }

    /** Returns the readable copy. */
    static File saveTombstone(File exported, File fallback, InputStream input) throws IOException {
        // The input stream is consumed once, into the private copy, before any public copy is
        // tried.
        File privateCopy = new File(fallback.getPath() + ".pb");
        write(privateCopy, input);
        // Compares paths: when both targets are the same, only the private copy is written.
        if (exported.equals(fallback)) {
            return privateCopy;
        }
        File publicCopy = new File(exported.getPath() + ".pb");
        // If the public copy cannot be written, the private one stays and is returned.
        try (InputStream copied = Files.newInputStream(privateCopy.toPath())) {
            write(publicCopy, copied);
        } catch (IOException unavailable) {
            return privateCopy;
        }
        // The private copy is removed only after the public copy was written in full.
        if (!privateCopy.delete()) {
            Log.w("MireRen", "Cannot remove private copy of exported tombstone");
        }
        return publicCopy;
    }

    /** Up to 12 session and renderer fact lines from the log. */
    static String sessionFacts(String log) {
        StringBuilder facts = new StringBuilder();
        String[] lines = log.split("\\R");
        for (int index = 0, kept = 0; index < lines.length && kept < 12; index++) {
            // The pattern is anchored with ^, so find() matches only at line start; the first 12
            // matches in file order are kept, each cut to 240 characters.
            if (SESSION_FACT.matcher(lines[index]).find()) {
                facts.append(shorten(lines[index], 240)).append('\n');
                kept++;
            }
        }
        return facts.toString();
    }

    static File sessionLog(Context context, long since) {
        File marker = new File(context.getFilesDir(), SESSION_LOG);
        // Uses the same freshness rule as plannedStop; an older or missing marker gives null.
        if (marker.lastModified() < since) {
            return null;
        }
        try {
            // The marker holds just the absolute path written by rememberSessionLog; a blank
            // marker gives null.
            String path = tail(marker, 4096).trim();
            return path.isEmpty() ? null : new File(path);
        } catch (IOException e) {
            return null;
        }
    }

    private static File sharedDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "MireRen");
    }

    /**
     * The result can be one character longer than max because of the ellipsis, e.g.
     * shorten("abcdef", 4) gives "abcd…".
     */
    static String shorten(String line, int max) {
        return line.length() > max ? line.substring(0, max) + "\u2026" : line;
    }

    /**
     * Returns the last bytes of a regular file as UTF-8; when the read starts mid-file, the text
     * up to and including the first newline is dropped so the result begins on a line boundary.
     */
    static String tail(File file, int bytes) throws IOException {
        if (file == null || bytes <= 0 || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "";
        }
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            long size = channel.size();
            if (size <= 0) {
                return "";
            }
            // For a 1000-byte file and 256 bytes, reading starts at offset 744 and fills a
            // 256-byte buffer.
            long offset = Math.max(0, size - bytes);
            channel.position(offset);
            ByteBuffer buffer = ByteBuffer.allocate((int) (size - offset));
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            }
            String tail = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
            // Unlike head(), a window with no newline is returned whole instead of as "".
            int newline = offset > 0 ? tail.indexOf('\n') : -1;
            return newline >= 0 ? tail.substring(newline + 1) : tail;
        }
    }

    // Protobuf wire-format decoding. The tombstone is opened read-only and
    // length-delimited values are followed lazily.
    private static final class ProtoFields {
        /**
         * Views share one file and its pointer; position is where the next key starts and end is
         * the exclusive limit of this message.
         */
        private final RandomAccessFile input;
        private long position;
        private final long end;
        /**
         * Holds the value of the last varint field returned by next().
         */
        long number;

        ProtoFields(RandomAccessFile input, long position, long end) {
            this.input = input;
            this.position = position;
            this.end = end;
        }

        /**
         * Valid only right after next() returned a length-delimited key: the pointer is then at
         * the value's first byte and position at its end.
         */
        ProtoFields message() throws IOException {
            return new ProtoFields(input, input.getFilePointer(), position);
        }

        int next() throws IOException {
            // 0 can stand for the end because any real key is at least 8.
            if (position == end) {
                return 0;
            }
            // Seeks first, because nested views or text() may have moved the shared file pointer
            // since the last call.
            input.seek(position);
            long key = varint(input);
            long size;
            switch ((int) (key & 7)) {
                case 0:
                    number = varint(input);
                    size = 0;
                    break;
                case 1:
                    size = 8;
                    break;
                case 2:
                    size = varint(input);
                    break;
                case 5:
                    size = 4;
                    break;
                default:
                    throw new IOException("Unsupported tombstone field");
            }
            long value = input.getFilePointer();
            // Rejects field number 0, keys that would not fit the int return, and values that run
            // past this message; the size is compared as end - value so the sum cannot overflow.
            if (key < 8 || key > 0xffffffffL
                    || value > end || size < 0 || size > end - value) {
                throw new IOException("Invalid tombstone field");
            }
            // Only position moves past the value; the file pointer stays at its start so message()
            // or text() can read it.
            position = value + size;
            return (int) key;
        }

        String text(int limit) throws IOException {
            // The value's byte length, since position already points just past it.
            long available = position - input.getFilePointer();
            int length = (int) Math.min(limit, available);
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            // Newlines become spaces so a name cannot break the one-line frame format; a value
            // longer than the limit gets an ellipsis, e.g. a 100-byte name with limit 80 keeps 80
            // bytes.
            String text = new String(bytes, StandardCharsets.UTF_8)
                    .replace('\n', ' ').replace('\r', ' ');
            return available > limit ? text + "\u2026" : text;
        }
    }

    private static long varint(DataInput input) throws IOException {
        long value = 0;
        // Takes 7 bits per byte, low group first: bytes 0x96 0x01 give 0x16 | 1 << 7 = 150.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = input.readUnsignedByte();
            // At shift 63 only one bit is left, so a byte above 1 would overflow and ends in the
            // exception below; so does an 11th byte.
            if (shift == 63 && b > 1) {
                break;
            }
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) {
                return value;
            }
        }
        throw new IOException("Invalid tombstone varint");
    }

    private static void write(File target, InputStream source) throws IOException {
        File directory = target.getParentFile();
        prepareDirectory(directory);
        // The temp file lies in the target directory, so the final move stays on one file system
        // and can be atomic.
        File partial = File.createTempFile(".mireren-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16 * 1024];
                for (int r;
                     (r = source.read(buffer)) != -1; ) {
                    output.write(buffer, 0, r);
                }
                // Syncs before the move, so the target name never points at content that has not
                // reached the disk.
                output.getFD().sync();
            }
            Files.move(partial.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up after
            // a failure.
            Files.deleteIfExists(partial.toPath());
        }
    }

    static void write(File target, String data) throws IOException {
        // Stores the text as UTF-8 through the same temp-file-and-move path.
        write(target, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    }

}
