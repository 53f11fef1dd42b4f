/*
 * Holds the launcher's user-facing strings in four languages and picks one language column for the
 * whole process. Callers pass an int row constant to t() or fmt(). Both go through column(), which
 * on first use reads the language saved under "choices", falls back to system() when none is
 * saved, maps the code to a column with index() and caches it until reset() is called. size() and
 * failure() build on t() and fmt() to turn byte counts and Failure records into text. of() picks
 * one language out of JSON language maps using the same cached language.
 */
package org.mireren.port.launcher;

import android.content.Context;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** The launcher's own strings: the chosen or system language when the launcher has one, otherwise English. */
final class Texts
{
    /**
     * Private and empty so the class cannot be instantiated; every member is static and is reached
     * as Texts.t(...), Texts.fmt(...) and so on.
     */
    private Texts() {}

    /**
     * Each int constant is the position of its row in TEXTS, counted from zero: PLAY = 0 picks the
     * first row and GRALLOC_LINEAR = 265 the last. The numbers are written out by hand, so a row
     * inserted between two others would make every later constant point one row too early. New
     * rows therefore go after the last one, with the next number.
     */
    static final int PLAY = 0;
    static final int RETURN = 1;
    static final int READY = 2;
    /**
     * Row 3 holds one %s slot, so it is meant for fmt(); read through t(), it comes back with the
     * literal "%s" still in the text.
     */
    static final int MISSING = 3;
    static final int NOT_FOUND_YET = 4;
    static final int GAME_FILES = 5;
    /**
     * Rows such as this one contain non-ASCII characters (the single ellipsis character, Cyrillic,
     * typographic quotes), so the source file has to be compiled as UTF-8 for the strings to come
     * out intact.
     */
    static final int FOLDER = 6;
    static final int ARCHIVE = 7;
    static final int IMPORT_FOLDER = 8;
    static final int IMPORT_ARCHIVE = 9;
    static final int FIXED_HINT = 10;
    static final int SEARCHING = 11;
    static final int READING = 12;
    static final int NOTHING_FOUND = 13;
    static final int IMPORT_TITLE = 14;
    /**
     * Row 15 uses four positional slots, %1$s to %4$s, and every language keeps the same
     * numbering, so fmt() needs four arguments. With fewer, String.format throws
     * MissingFormatArgumentException. The "\n" breaks inside the row split the message over
     * several lines.
     */
    static final int IMPORT_BODY = 15;
    static final int REPLACE = 16;
    static final int COPY = 17;
    static final int MOVE = 18;
    static final int UNPACK = 19;
    static final int USE_HERE = 20;
    static final int PLAY_FROM_ARCHIVE = 21;
    /**
     * Row 22 is a long text joined with + across source lines; the compiler joins these constants
     * into one string. The single %s near its end takes one argument.
     */
    static final int ARCHIVE_STORED = 22;
    static final int CANCEL = 23;
    /**
     * Row 24 is the same word in all four languages. Such a row still needs one entry per column,
     * because t() indexes it with the cached column, and a shorter row would throw
     * ArrayIndexOutOfBoundsException for the later languages.
     */
    static final int OK = 24;
    static final int STOP = 25;
    static final int CONTINUE = 26;
    static final int STOP_ASK = 27;
    /**
     * Row 28 takes two %s values, the amount done first and the total second. For example,
     * fmt(ctx, PROGRESS, "1.2 GB", "3.4 GB") gives "1.2 GB of 3.4 GB" in English. The values are
     * passed already formatted, for instance by size().
     */
    static final int PROGRESS = 28;
    static final int DONE = 29;
    /**
     * Row 30 has three slots: %1$s is a folder, %2$s an archive name and %3$s a size. The "\n\n"
     * puts a blank line between the statement and the question.
     */
    static final int DELETE_ARCHIVE = 30;
    static final int DELETE = 31;
    static final int KEEP = 32;
    static final int INTERRUPTED = 33;
    /**
     * Rows 34 to 39 are short job names without slots, so t() returns them ready to show.
     */
    static final int JOB_UNPACK = 34;
    static final int JOB_COPY = 35;
    static final int JOB_MOVE = 36;
    static final int JOB_CLEAN = 37;
    static final int JOB_INDEX = 38;
    static final int JOB_TEXTURES = 39;
    /**
     * The all-files permission text in row 40 is joined with + in the German and Polish columns
     * only; the string value is the same as if it were written on one line.
     */
    static final int PERM_FILES = 40;
    static final int ALLOW = 41;
    static final int PERM_LAN = 42;
    /**
     * PICKER_DISABLED and PICKER_MISSING (rows 43 and 44) each have a longer twin at rows 130 and
     * 131 that adds a sentence about the built-in browser. They are separate rows, so editing one
     * does not change its twin.
     */
    static final int PICKER_DISABLED = 43;
    static final int PICKER_MISSING = 44;
    static final int ENABLE = 45;
    static final int BUILTIN = 46;
    static final int ALWAYS_BUILTIN = 47;
    static final int BROWSER_FOLDER = 48;
    static final int BROWSER_ZIP = 49;
    static final int BROWSER_SELECT = 50;
    static final int BROWSER_UP = 51;
    static final int BROWSER_EMPTY = 52;
    static final int BROWSER_DENIED = 53;
    static final int INTERNAL = 54;
    static final int DOWNLOADS = 55;
    /**
     * In row 56 the English and German columns put the size before the word, while the Russian and
     * Polish columns put it after. A single %s therefore lets each language place the value where
     * its grammar needs it.
     */
    static final int FREE = 56;
    static final int HAS_GAME = 57;
    static final int ZIP_STORED = 58;
    static final int RENDERER = 59;
    static final int AVAILABLE = 60;
    static final int UNAVAILABLE = 61;
    /**
     * Row 62 takes two %s values, the GPU name first and a version text second; the word Vulkan is
     * the same in every language.
     */
    static final int GPU = 62;
    /**
     * Row 63 uses %1$d and %2$d, so both arguments must be integral values such as Integer or
     * Long. A String there makes String.format throw IllegalFormatConversionException.
     */
    static final int R_ANDROID = 63;
    static final int R_LIBRARIES = 64;
    static final int R_VULKAN = 65;
    static final int R_NO_VULKAN = 66;
    /**
     * Row 67 mixes %1$d and %2$d, two integral bounds, with %3$s for the detected chip text; the
     * dash between the two numbers is part of the stored row.
     */
    static final int R_ADRENO = 67;
    static final int R_CONVERTED = 68;
    /**
     * Row 69 has three %s slots in the same order in every language, so fmt() needs three
     * arguments.
     */
    static final int N_FALLBACK = 69;
    /**
     * In row 70, %2$s sits directly after the word for menu with no space before it. The value
     * passed there must therefore bring its own leading space, as the LAST_EXIT row does, or be an
     * empty string, which leaves the sentence unchanged.
     */
    static final int N_FAILED = 70;
    static final int SELECTED_RENDERER = 71;
    static final int OPTIONS = 72;
    static final int SKIP_INTRO = 73;
    static final int SPACE = 74;
    static final int CLEAN = 75;
    static final int CLEAN_SCAN = 76;
    static final int CLEAN_NONE = 77;
    /**
     * Row 78 takes %1$d, an integral count, and %2$s, a size text. For example, fmt(ctx,
     * CLEAN_ASK, 12, size(ctx, 3_500_000)) gives "Remove 12 files (3.5 MB)? Saves and settings
     * stay." in English on an English-locale device.
     */
    static final int CLEAN_ASK = 78;
    static final int CLEAN_DONE = 79;
    static final int ABOUT = 80;
    /**
     * Row 81 has one %s; any version text passed to fmt() appears unchanged after the word for
     * version.
     */
    static final int VERSION = 81;
    static final int GITHUB = 82;
    static final int RELEASES = 83;
    static final int LICENSES = 84;
    static final int LANGUAGE = 85;
    static final int SYSTEM_LANGUAGE = 86;
    static final int CHECK_UPDATES = 87;
    static final int CHECKING = 88;
    static final int UP_TO_DATE = 89;
    /**
     * Row 90 has two %s values: the version on offer first, the installed one second; passing them
     * in the other order swaps them in the message.
     */
    static final int UPDATE_AVAILABLE = 90;
    static final int DOWNLOAD = 91;
    static final int WHATS_NEW = 92;
    static final int SKIP_VERSION = 93;
    static final int UPDATE_FAILED = 94;
    static final int UPDATE_SIGNER = 95;
    static final int UPDATE_AUTO = 96;
    static final int UPDATE_BANNER = 97;
    static final int TEXTURES = 98;
    static final int TEX_WHY = 99;
    static final int TEX_CONVERT = 100;
    static final int TEX_UNDO = 101;
    static final int TEX_DONE = 102;
    /**
     * Row 103 takes an integral count for %1$d and a size text for %2$s; TEX_ESTIMATE and
     * MOD_ARCHIVES use the same pair of slots.
     */
    static final int TEX_FOUND = 103;
    /**
     * Rows 104 to 119 hold the error texts. failure() reaches E_NOT_ZIP through E_SPACE and
     * E_MD5_MISMATCH by Failure code; E_NO_PATH and E_PICKER have no case there and have to be
     * read by name.
     */
    static final int E_NOT_ZIP = 104;
    static final int E_SPLIT = 105;
    static final int E_NOT_FOUND = 106;
    static final int E_UNSAFE = 107;
    static final int E_METHOD = 108;
    static final int E_ENCRYPTED = 109;
    static final int E_CORRUPT = 110;
    static final int E_FULL = 111;
    static final int E_READ_ONLY = 112;
    /**
     * Row 113 is the catch-all: failure() sends every code without its own case here and puts
     * Failure.detail into its %s.
     */
    static final int E_IO = 113;
    static final int E_CANCELLED = 114;
    static final int E_REMOTE = 115;
    static final int E_CHANGED = 116;
    static final int E_SPACE = 117;
    static final int E_NO_PATH = 118;
    static final int E_PICKER = 119;
    /**
     * GB and MB (rows 120 and 121) and KB (row 132) are the unit words that size() appends. KB
     * sits apart from the other two, so the three are not a contiguous range and are named one by
     * one.
     */
    static final int GB = 120;
    static final int MB = 121;
    /**
     * Row 122 starts with a space and wraps its argument in parentheses, so fmt(ctx, LAST_EXIT,
     * t(ctx, CRASHED)) gives " (the game crashed)" in English. This leading space is what slots
     * written right after a word, as in N_FAILED and N_FAILED_DEFAULT, need.
     */
    static final int LAST_EXIT = 122;
    static final int CRASHED = 123;
    /**
     * Row 124 has one %s; the German column capitalizes the word because German nouns are
     * capitalized, and the English one does not.
     */
    static final int BUILD = 124;
    static final int PERM_NOTIFY = 125;
    static final int TEX_NOTHING = 126;
    static final int NOT_IN_BUILD = 127;
    static final int CHOOSE_PART = 128;
    static final int DOWNLOADING = 129;
    /**
     * Row 130 is the longer form of row 43; see PICKER_DISABLED.
     */
    static final int PICKER_DISABLED_BUILTIN = 130;
    static final int PICKER_MISSING_BUILTIN = 131;
    static final int KB = 132;
    static final int NEEDS_FILES_ACCESS = 133;
    static final int REFUSED = 134;
    /**
     * Like N_FAILED, row 135 has its only %s right after the word for menu and before the full
     * stop, so an empty string leaves a complete sentence and a value needs its own leading space.
     */
    static final int N_FAILED_DEFAULT = 135;
    static final int LAN_TITLE = 136;
    static final int LAN_WHY = 137;
    static final int NOT_NOW = 138;
    static final int NOTIFY_TITLE = 139;
    static final int R_UNCHECKED = 140;
    static final int R_CHECKING = 141;
    static final int R_CRASH = 142;
    static final int R_ERROR = 143;
    static final int R_BC = 144;
    static final int R_ROBUSTNESS = 145;
    static final int R_PRESENT = 146;
    static final int R_FEATURES = 147;
    static final int R_NOT_TURNIP = 148;
    static final int R_VULKAN13 = 149;
    static final int R_UNFIT = 150;
    /**
     * Row 151 has two %s slots and row 140 has none, so the two N_/R_ unchecked texts are read
     * through different calls: fmt() for this one, t() for R_UNCHECKED.
     */
    static final int N_UNCHECKED = 151;
    static final int TEX_REMOVE = 152;
    static final int TEX_REMOVE_ASK = 153;
    static final int TEX_GONE = 154;
    /**
     * Row 155 has one %s. TURNIP_BUILTIN's row starts in lower case in all four columns, which
     * lets it fill a slot in the middle of a sentence such as this one.
     */
    static final int TURNIP_DRIVER = 155;
    static final int TURNIP_BUILTIN = 156;
    static final int TURNIP_CHOOSE = 157;
    static final int TURNIP_RESET = 158;
    static final int TURNIP_COPYING = 159;
    static final int TURNIP_HINT = 160;
    static final int E_TURNIP = 161;
    static final int TEX_DXT_YES = 162;
    static final int TEX_DXT_NO = 163;
    static final int TEX_DXT_UNKNOWN = 164;
    static final int TEX_ORIGINALS = 165;
    static final int TEX_STATUS = 166;
    static final int TEX_CHECK_FAILED = 167;
    static final int COPY_DIAGNOSTICS = 168;
    static final int DIAGNOSTICS_COPIED = 169;
    static final int E_CLIPBOARD = 170;
    static final int RETRY_CHECK = 171;
    static final int OTHER_ARCHIVE = 172;
    /**
     * Row 173 puts its %s between the words of a short label ending in an ellipsis; the German and
     * Polish columns keep the value in the same place.
     */
    static final int FOLDER_FOR = 173;
    /**
     * Row 174 takes two %s values, the missing edition first and the place searched second; its
     * continuation lines are indented further than other rows, which changes only the layout, not
     * the strings.
     */
    static final int NO_EDITION = 174;
    static final int GOG_IMPORT = 175;
    static final int GOG_HINT = 176;
    static final int GOG_PICK = 177;
    static final int GOG_READING = 178;
    static final int GOG_BAD_INPUT = 179;
    static final int GOG_NOT_FOUND = 180;
    static final int GOG_EDITION = 181;
    /**
     * Row 198 has two slots and a blank line ("\n\n") before the second, which finishes the
     * sentence that starts just before it. The value passed as %2$s therefore has to read as the
     * end of that sentence; R_OPTION's row, for example, starts in lower case.
     */
    static final int GOG_DESTINATION = 182;
    static final int GOG_INSTALLING = 183;
    static final int GROUP_PICK = 184;
    static final int CHOOSE_GAME_FILES = 185;
    static final int TURNIP_DOWNLOAD = 186;
    static final int TURNIP_REPOS = 187;
    static final int TURNIP_LOADING = 188;
    static final int TURNIP_NO_RELEASES = 189;
    static final int TURNIP_RELEASE = 190;
    static final int TURNIP_NEWER = 191;
    static final int TURNIP_OLDER = 192;
    static final int TURNIP_NO_NOTES = 193;
    static final int TURNIP_NO_FILES = 194;
    static final int TURNIP_CLEAN = 195;
    /**
     * Row 212 puts its %s inside quotation marks that differ per column (curly, angled or
     * low-high), so the caller passes the bare option name without quotes.
     */
    static final int R_MALI = 196;
    static final int HYPEROS_TITLE = 197;
    static final int HYPEROS_WHY = 198;
    static final int HYPEROS_LOG = 199;
    static final int HYPEROS_OPEN = 200;
    static final int HYPEROS_NEVER = 201;
    static final int HYPEROS_CLOSE = 202;
    static final int HYPEROS_FAILED = 203;
    static final int HYPEROS_SETTING = 204;
    static final int TEX_SAMPLE = 205;
    static final int VERIFY_MD5 = 206;
    static final int E_MD5_MISMATCH = 207;
    static final int PANVK_DRIVER = 208;
    /**
     * Row 225 has two %s values, a renderer first and a texture format list second, in the same
     * order in every column.
     */
    static final int PANVK_HINT = 209;
    static final int E_PANVK = 210;
    static final int BROWSER_DRIVER = 211;
    /**
     * Row 228 takes an integral API level for %1$d and a text for %2$s; a String as the first
     * argument makes String.format throw IllegalFormatConversionException.
     */
    static final int R_OPTION = 212;
    static final int TEX_ARCHIVE_HELP = 213;
    static final int MOD_TEXTURES = 214;
    static final int MOD_ARCHIVES = 215;
    static final int MOD_CONVERT = 216;
    static final int MOD_CONVERT_PLAY = 217;
    static final int MOD_IGNORE = 218;
    static final int MOD_WHY = 219;
    static final int HUD_SETTINGS = 220;
    static final int TEX_MISSING = 221;
    static final int TEX_SUPPORTED = 222;
    static final int TEX_UNCHECKED = 223;
    static final int TEX_COMPARE = 224;
    static final int TEX_OFFER = 225;
    static final int TEX_MODE_ORIGINAL = 226;
    static final int GL_REQUIRED = 227;
    static final int MODE_MIN = 228;
    static final int VK_SYSTEM = 229;
    static final int TEX_NO_TARGET = 230;
    static final int TEX_UNKNOWN_SOURCE = 231;
    /**
     * Row 248 has three %s slots: the old choice, a reason, and the new choice. The Russian column
     * wraps both names in angled quotes, so the values are passed without quotes.
     */
    static final int LAST_CRASH = 232;
    static final int E_SAVE_OPTION = 233;
    /**
     * Row 250 has two %s slots; the renderer name comes first and the texture formats second.
     */
    static final int TEX_ESTIMATE = 234;
    static final int R_QUALCOMM = 235;
    static final int RF_TITLE = 236;
    static final int RF_START = 237;
    static final int RF_LOST = 238;
    static final int RF_DETAIL = 239;
    static final int RF_OFFER = 240;
    static final int RF_NONE = 241;
    static final int RF_START_WITH = 242;
    static final int RF_NOTE = 243;
    static final int TEX_ALL_SUPPORTED = 244;
    static final int TEX_CONVERT_ONLY = 245;
    static final int TEX_CONVERT_ALL = 246;
    static final int TEX_COVERS = 247;
    static final int R_SWITCHED = 248;
    /**
     * Row 265 is the last row in TEXTS. A new string goes after it with constant 266, and LAST
     * then has to become 266 as well.
     */
    static final int TEX_REQUIRED = 249;
    static final int TEX_UNREADABLE = 250;
    static final int TEX_QUALITY = 251;
    static final int TEX_QUALITY_LINE = 252;
    static final int TEX_DECODED = 253;
    static final int TEX_ATC = 254;
    static final int ARCHIVE_UNAVAILABLE = 255;
    /**
     * BROWSER_ZIP (row 49) and this row 256 read the same in English, but the Russian and German
     * columns differ between a heading form and an action form, so the two constants are not
     * interchangeable.
     */
    static final int CHOOSE_ZIP = 256;
    static final int FOUND_DOWNLOAD_ARCHIVE = 257;
    static final int USE_DOWNLOAD_ARCHIVE = 258;
    static final int CHOOSE_DOWNLOAD_ARCHIVE = 259;
    static final int STORAGE_SETTINGS = 260;
    static final int GAME_LANGUAGE = 261;
    static final int VOICE_LANGUAGE = 262;
    static final int SAME_AS_GAME = 263;
    static final int CRASH_MONITORING = 264;
    static final int GRALLOC_LINEAR = 265;
    /**
     * LAST is the index of the final row, so TEXTS must hold LAST + 1 = 266 rows. It shares its
     * value with GRALLOC_LINEAR and has to move with every appended row.
     */
    static final int LAST = 265;

    /** Language codes, in the order of the rows below (en, ru, de, pl). */
    static final String[] LANGUAGES = { "en", "ru", "de", "pl" };

    /** Each row lists a string in the order of LANGUAGES. The index constants above follow the rows. */
    private static final String[][] TEXTS = {
        {"Play", "Играть", "Spielen", "Graj"},
        {"Return to the game", "Вернуться в игру", "Zurück zum Spiel", "Wróć do gry"},
        {"Ready to play", "Готово к запуску", "Bereit zum Spielen", "Gotowe do gry"},
        {"Files are missing: %s", "Не хватает файлов: %s", "Es fehlen Dateien: %s",
                "Brakuje plików: %s"},
        {"Not found yet", "Ещё не найдено", "Noch nicht gefunden", "Jeszcze nie znaleziono"},
        {"Game files", "Файлы игры", "Spieldateien", "Pliki gry"},
        {"Folder…", "Папка…", "Ordner…", "Folder…"},
        {"ZIP archive…", "ZIP-архив…", "ZIP-Archiv…", "Archiwum ZIP…"},
        {"Import from a folder…", "Импорт из папки…", "Aus einem Ordner importieren…",
                "Importuj z folderu…"},
        {"Import from a ZIP…", "Импорт из ZIP…", "Aus einem ZIP importieren…",
                "Importuj z ZIP…"},
        {"The port reads this part only from this folder.",
                "Порт читает эту часть только из этой папки.",
                "Der Port liest diesen Teil nur aus diesem Ordner.",
                "Port czyta tę część tylko z tego folderu."},
        {"Looking for the game…", "Ищу игру…", "Suche das Spiel…", "Szukam gry…"},
        {"Reading the archive…", "Читаю архив…", "Lese das Archiv…", "Czytam archiwum…"},
        {"No game files were found there.", "Там не найдено файлов игры.",
                "Dort wurden keine Spieldateien gefunden.",
                "Nie znaleziono tam plików gry."},
        {"Import the game files?", "Импортировать файлы игры?", "Spieldateien importieren?",
                "Zaimportować pliki gry?"},
        {"%1$s\n%2$s → %3$s\nFree there: %4$s",
                "%1$s\n%2$s → %3$s\nСвободно там: %4$s",
                "%1$s\n%2$s → %3$s\nDort frei: %4$s",
                "%1$s\n%2$s → %3$s\nWolne miejsce: %4$s"},
        {"The folder already holds files; they are replaced.",
                "В папке уже есть файлы — они будут заменены.",
                "Der Ordner enthält bereits Dateien; sie werden ersetzt.",
                "Folder zawiera już pliki — zostaną zastąpione."},
        {"Copy", "Скопировать", "Kopieren", "Kopiuj"},
        {"Move", "Переместить", "Verschieben", "Przenieś"},
        {"Unpack", "Распаковать", "Entpacken", "Rozpakuj"},
        {"Use this folder", "Использовать эту папку", "Diesen Ordner verwenden",
                "Użyj tego folderu"},
        {"Play from the archive", "Играть из архива", "Aus dem Archiv spielen",
                "Graj z archiwum"},
        {"The archive's files are not compressed: the game can read it as it is, without "
                + "unpacking. Keep the archive where it is. Compressed files beside it: %s.",
                "Файлы архива не сжаты: игра может читать его как есть, без распаковки. Не "
                + "перемещайте архив. Сжатых файлов, которые будут распакованы рядом: %s.",
                "Die Dateien im Archiv sind nicht komprimiert: Das Spiel kann es ohne "
                + "Entpacken lesen. Lassen Sie das Archiv, wo es ist. Komprimierte Dateien, die "
                + "daneben entpackt werden: %s.",
                "Pliki archiwum nie są skompresowane: gra może czytać je bez rozpakowywania. Nie "
                + "przenoś archiwum. Skompresowane pliki rozpakowane obok: %s."},
        {"Cancel", "Отмена", "Abbrechen", "Anuluj"},
        {"OK", "OK", "OK", "OK"},
        {"Stop", "Прервать", "Stoppen", "Przerwij"},
        {"Continue", "Продолжить", "Fortsetzen", "Kontynuuj"},
        {"Stop? What was done so far is removed.",
                "Прервать? Сделанное будет удалено.",
                "Stoppen? Bisher Erledigtes wird entfernt.",
                "Przerwać? Dotychczasowa praca zostanie usunięta."},
        {"%1$s of %2$s", "%1$s из %2$s", "%1$s von %2$s", "%1$s z %2$s"},
        {"Done", "Готово", "Fertig", "Gotowe"},
        {"The game files are in %1$s.\n\nDelete the archive %2$s (%3$s)?",
                "Файлы игры в папке %1$s.\n\nУдалить архив %2$s (%3$s)?",
                "Die Spieldateien liegen in %1$s.\n\nDas Archiv %2$s (%3$s) löschen?",
                "Pliki gry są w %1$s.\n\nUsunąć archiwum %2$s (%3$s)?"},
        {"Delete", "Удалить", "Löschen", "Usuń"},
        {"Keep", "Оставить", "Behalten", "Zachowaj"},
        {"The last import was interrupted; its leftovers are removed.",
                "Прошлый импорт прервался — его остатки удалены.",
                "Der letzte Import wurde unterbrochen; seine Reste wurden entfernt.",
                "Poprzedni import został przerwany — jego pozostałości usunięto."},
        {"Unpacking", "Распаковка", "Entpacken", "Rozpakowywanie"},
        {"Copying", "Копирование", "Kopieren", "Kopiowanie"},
        {"Moving", "Перемещение", "Verschieben", "Przenoszenie"},
        {"Removing files", "Удаление файлов", "Dateien entfernen", "Usuwanie plików"},
        {"Preparing the archive", "Подготовка архива", "Archiv vorbereiten",
                "Przygotowanie archiwum"},
        {"Converting textures", "Конвертация текстур", "Texturen konvertieren",
                "Konwersja tekstur"},
        {"The game reads its files from the device's storage: allow access to all files.",
                "Игра читает свои файлы из памяти устройства: разрешите доступ ко всем файлам.",
                "Das Spiel liest seine Dateien aus dem Gerätespeicher: Erlauben Sie den Zugriff "
                + "auf alle Dateien.",
                "Gra czyta swoje pliki z pamięci urządzenia: zezwól na dostęp do wszystkich "
                + "plików."},
        {"Allow", "Разрешить", "Erlauben", "Zezwól"},
        {"Network games over Wi-Fi (LAN) need access to devices on the local network.",
                "Для сетевой игры по Wi-Fi (LAN) нужен доступ к устройствам в локальной сети.",
                "Netzwerkspiele über WLAN (LAN) brauchen Zugriff auf Geräte im lokalen Netzwerk.",
                "Gra sieciowa przez Wi-Fi (LAN) wymaga dostępu do urządzeń w sieci lokalnej."},
        {"The system file picker (Files) is turned off on this device.",
                "Системный выбор файлов («Файлы») отключён на этом устройстве.",
                "Die Dateiauswahl des Systems („Dateien“) ist auf diesem Gerät deaktiviert.",
                "Systemowy wybór plików („Pliki”) jest wyłączony na tym urządzeniu."},
        {"This device has no system file picker.",
                "На устройстве нет системного выбора файлов.",
                "Dieses Gerät hat keine Dateiauswahl des Systems.",
                "To urządzenie nie ma systemowego wyboru plików."},
        {"Turn on", "Включить", "Aktivieren", "Włącz"},
        {"Built-in browser", "Встроенный браузер", "Eingebauter Browser",
                "Wbudowana przeglądarka"},
        {"Always use the built-in file browser", "Всегда использовать встроенный браузер файлов",
                "Immer den eingebauten Dateibrowser verwenden",
                "Zawsze używaj wbudowanej przeglądarki plików"},
        {"Choose a folder", "Выберите папку", "Ordner wählen", "Wybierz folder"},
        {"Choose a ZIP archive", "Выберите ZIP-архив", "ZIP-Archiv wählen",
                "Wybierz archiwum ZIP"},
        {"Choose this folder", "Выбрать эту папку", "Diesen Ordner wählen", "Wybierz ten folder"},
        {"Up", "Вверх", "Nach oben", "W górę"},
        {"The folder is empty", "Папка пуста", "Der Ordner ist leer", "Folder jest pusty"},
        {"No access to this folder.", "Нет доступа к этой папке.",
                "Kein Zugriff auf diesen Ordner.", "Brak dostępu do tego folderu."},
        {"Internal storage", "Внутренняя память", "Interner Speicher", "Pamięć wewnętrzna"},
        {"Downloads", "Загрузки", "Downloads", "Pobrane"},
        {"%s free", "свободно %s", "%s frei", "wolne: %s"},
        {"game files: %s", "файлы игры: %s", "Spieldateien: %s", "pliki gry: %s"},
        {"not compressed: playable without unpacking",
                "без сжатия: можно играть без распаковки",
                "nicht komprimiert: ohne Entpacken spielbar",
                "bez kompresji: można grać bez rozpakowywania"},
        {"Renderer", "Рендерер", "Renderer", "Renderer"},
        {"available", "доступно", "verfügbar", "dostępny"},
        {"unavailable", "недоступно", "nicht verfügbar", "niedostępny"},
        {"GPU: %1$s · Vulkan %2$s", "Видеочип: %1$s · Vulkan %2$s", "GPU: %1$s · Vulkan %2$s",
                "GPU: %1$s · Vulkan %2$s"},
        {"needs Android %1$d or newer (this is API %2$d)",
                "нужен Android %1$d или новее (здесь API %2$d)",
                "benötigt Android %1$d oder neuer (hier API %2$d)",
                "wymaga Androida %1$d lub nowszego (tu API %2$d)"},
        {"this build lacks %s", "в этой сборке нет %s", "in diesem Build fehlt %s",
                "w tej wersji brakuje %s"},
        {"the system driver offers Vulkan %1$s; %2$s is needed",
                "системный драйвер даёт Vulkan %1$s, а нужен %2$s",
                "der Systemtreiber bietet Vulkan %1$s; %2$s wird benötigt",
                "sterownik systemu oferuje Vulkan %1$s; potrzebny jest %2$s"},
        {"no Vulkan driver", "нет драйвера Vulkan", "kein Vulkan-Treiber",
                "brak sterownika Vulkan"},
        {"needs an Adreno %1$d–%2$d GPU; this is %3$s",
                "нужен видеочип Adreno %1$d–%2$d, здесь %3$s",
                "benötigt eine Adreno-GPU %1$d–%2$d; hier %3$s",
                "wymaga GPU Adreno %1$d–%2$d; tu %3$s"},
        {"cannot read the converted textures",
                "не читает сконвертированные текстуры",
                "kann die konvertierten Texturen nicht lesen",
                "nie odczyta skonwertowanych tekstur"},
        {"%1$s is unavailable here (%2$s): the game starts with %3$s.",
                "%1$s здесь недоступен (%2$s): игра запустится с %3$s.",
                "%1$s ist hier nicht verfügbar (%2$s): Das Spiel startet mit %3$s.",
                "%1$s jest tu niedostępny (%2$s): gra uruchomi się z %3$s."},
        {"The last start with %1$s did not reach the menu%2$s. If the game does not start, "
                + "choose %3$s.",
                "Прошлый запуск с %1$s не дошёл до меню%2$s. Если игра не запускается, "
                + "выберите %3$s.",
                "Der letzte Start mit %1$s erreichte das Menü nicht%2$s. Startet das Spiel "
                + "nicht, wählen Sie %3$s.",
                "Ostatnie uruchomienie z %1$s nie dotarło do menu%2$s. Jeśli gra się nie "
                + "uruchamia, wybierz %3$s."},
        {"Selected renderer", "Выбранный рендерер", "Ausgewählter Renderer", "Wybrany renderer"},
        {"Options", "Параметры", "Optionen", "Opcje"},
        {"Skip the opening videos", "Пропускать вступительные ролики", "Intro-Videos überspringen",
                "Pomijaj filmy wprowadzające"},
        {"Storage", "Место", "Speicher", "Miejsce"},
        {"Remove files the game does not use…", "Удалить файлы, которые игра не использует…",
                "Vom Spiel nicht genutzte Dateien entfernen…",
                "Usuń pliki, których gra nie używa…"},
        {"Counting…", "Подсчёт…", "Zähle…", "Liczenie…"},
        {"Nothing to remove.", "Удалять нечего.", "Nichts zu entfernen.",
                "Nie ma nic do usunięcia."},
        {"Remove %1$d files (%2$s)? Saves and settings stay.",
                "Удалить файлов: %1$d (%2$s)? Сохранения и настройки останутся.",
                "%1$d Dateien (%2$s) entfernen? Spielstände und Einstellungen bleiben.",
                "Usunąć plików: %1$d (%2$s)? Zapisy i ustawienia zostaną."},
        {"Freed: %s", "Освобождено: %s", "Freigegeben: %s", "Zwolniono: %s"},
        {"About", "О порте", "Über den Port", "O porcie"},
        {"Version %s", "Версия %s", "Version %s", "Wersja %s"},
        {"GitHub", "GitHub", "GitHub", "GitHub"},
        {"Releases", "Релизы", "Releases", "Wydania"},
        {"Licenses", "Лицензии", "Lizenzen", "Licencje"},
        {"Language", "Язык", "Sprache", "Język"},
        {"System", "Системный", "System", "Systemowy"},
        {"Check for updates", "Проверить обновления", "Nach Updates suchen",
                "Sprawdź aktualizacje"},
        {"Checking…", "Проверяю…", "Prüfe…", "Sprawdzam…"},
        {"This is the latest version.", "Это последняя версия.", "Das ist die neueste Version.",
                "To najnowsza wersja."},
        {"Version %1$s is available (installed: %2$s).",
                "Доступна версия %1$s (установлена %2$s).",
                "Version %1$s ist verfügbar (installiert: %2$s).",
                "Dostępna jest wersja %1$s (zainstalowana: %2$s)."},
        {"Download", "Скачать", "Herunterladen", "Pobierz"},
        {"What's new", "Что нового", "Neuigkeiten", "Co nowego"},
        {"Skip this version", "Пропустить эту версию", "Diese Version überspringen",
                "Pomiń tę wersję"},
        {"Could not check for updates: %s", "Не удалось проверить обновления: %s",
                "Update-Prüfung fehlgeschlagen: %s", "Nie udało się sprawdzić aktualizacji: %s"},
        {"This release is signed with another key: it cannot be installed over this one. Back "
                + "up your saves before reinstalling.",
                "Этот релиз подписан другим ключом: поверх текущей версии он не установится. "
                + "Перед переустановкой сохраните сохранения.",
                "Dieses Release ist mit einem anderen Schlüssel signiert und lässt sich nicht "
                + "darüber installieren. Sichern Sie vor einer Neuinstallation Ihre Spielstände.",
                "To wydanie jest podpisane innym kluczem: nie zainstaluje się na obecnej wersji. "
                + "Przed ponowną instalacją zrób kopię zapisów."},
        {"Check for updates automatically", "Проверять обновления автоматически",
                "Automatisch nach Updates suchen", "Automatycznie sprawdzaj aktualizacje"},
        {"Port update %s is available: see the launcher.",
                "Доступно обновление порта %s — подробности в лаунчере.",
                "Port-Update %s ist verfügbar: Details im Launcher.",
                "Dostępna aktualizacja portu %s — szczegóły w launcherze."},
        {"Textures", "Текстуры", "Texturen", "Tekstury"},
        {"Converting unsupported textures can reduce decoding time and memory usage.",
                "Конвертация неподдерживаемых текстур может ускорить загрузку и уменьшить "
                + "расход памяти.",
                "Das Konvertieren nicht unterstützter Texturen kann Ladezeit und Speicherbedarf "
                + "reduzieren.",
                "Konwersja nieobsługiwanych tekstur może skrócić czas ładowania i zmniejszyć "
                + "zużycie pamięci."},
        {"Convert to %s", "Сконвертировать в %s", "In %s konvertieren", "Konwertuj do %s"},
        {"Delete the converted textures", "Удалить сконвертированные текстуры",
                "Konvertierte Texturen löschen", "Usuń skonwertowane tekstury"},
        {"Converted to %1$s: %2$s.", "Сконвертировано в %1$s: %2$s.",
                "In %1$s konvertiert: %2$s.", "Skonwertowano do %1$s: %2$s."},
        {"Textures to convert: %1$d (%2$s).", "Текстур для конвертации: %1$d (%2$s).",
                "Zu konvertierende Texturen: %1$d (%2$s).",
                "Tekstur do konwersji: %1$d (%2$s)."},
        {"This is not a ZIP archive, or it is damaged.",
                "Это не ZIP-архив, или он повреждён.",
                "Das ist kein ZIP-Archiv, oder es ist beschädigt.",
                "To nie jest archiwum ZIP albo jest uszkodzone."},
        {"The archive is split into parts: join them into one ZIP.",
                "Архив разбит на части: соберите его в один ZIP.",
                "Das Archiv ist in Teile aufgeteilt: Fügen Sie sie zu einem ZIP zusammen.",
                "Archiwum jest podzielone na części: połącz je w jeden ZIP."},
        {"No game files were found in it.", "В нём не найдено файлов игры.",
                "Darin wurden keine Spieldateien gefunden.",
                "Nie znaleziono w nim plików gry."},
        {"The archive has a path leading out of its folder: %s",
                "В архиве есть путь, ведущий за пределы его папки: %s",
                "Das Archiv enthält einen Pfad, der aus seinem Ordner führt: %s",
                "Archiwum zawiera ścieżkę wychodzącą poza jego folder: %s"},
        {"The archive is packed with %s; a ZIP packed with Deflate, Deflate64 or not packed is "
                + "needed.",
                "Архив сжат методом %s; нужен ZIP со сжатием Deflate, Deflate64 или без сжатия.",
                "Das Archiv ist mit %s gepackt; nötig ist ein ZIP mit Deflate, Deflate64 oder "
                + "ohne Kompression.",
                "Archiwum spakowano metodą %s; potrzebny jest ZIP z kompresją Deflate, "
                + "Deflate64 lub bez kompresji."},
        {"The archive is encrypted.", "Архив зашифрован.", "Das Archiv ist verschlüsselt.",
                "Archiwum jest zaszyfrowane."},
        {"%s came out damaged (CRC): the archive is damaged.",
                "%s распаковался с ошибкой (CRC): архив повреждён.",
                "%s ist beschädigt (CRC): Das Archiv ist beschädigt.",
                "%s jest uszkodzony (CRC): archiwum jest uszkodzone."},
        {"The storage ran out of space.", "В хранилище кончилось место.", "Der Speicher ist voll.",
                "Zabrakło miejsca w pamięci."},
        {"The app cannot write there (%s): choose a folder in the device's storage.",
                "Приложение не может писать туда (%s): выберите папку в памяти устройства.",
                "Die App kann dort nicht schreiben (%s): Wählen Sie einen Ordner im "
                + "Gerätespeicher.",
                "Aplikacja nie może tam zapisywać (%s): wybierz folder w pamięci urządzenia."},
        {"Error: %s", "Ошибка: %s", "Fehler: %s", "Błąd: %s"},
        {"Stopped; nothing was changed.", "Остановлено; ничего не изменено.",
                "Gestoppt; nichts wurde geändert.", "Zatrzymano; nic nie zmieniono."},
        {"This file is not on the device (a cloud?): copy it to the device first.",
                "Этого файла нет на устройстве (облако?): сначала скопируйте его на устройство.",
                "Diese Datei ist nicht auf dem Gerät (Cloud?): Kopieren Sie sie zuerst auf das "
                + "Gerät.",
                "Tego pliku nie ma na urządzeniu (chmura?): najpierw skopiuj go na urządzenie."},
        {"Some files changed while working; nothing was removed.",
                "Часть файлов изменилась во время работы — ничего не удалено.",
                "Einige Dateien haben sich währenddessen geändert; nichts wurde entfernt.",
                "Część plików zmieniła się w trakcie — nic nie usunięto."},
        {"Not enough space: %1$s needed, %2$s free.",
                "Не хватает места: нужно %1$s, свободно %2$s.",
                "Nicht genug Platz: %1$s nötig, %2$s frei.",
                "Za mało miejsca: potrzeba %1$s, wolne %2$s."},
        {"This is not in the device's storage (a cloud?): choose a folder on the device.",
                "Это не в памяти устройства (облако?): выберите папку на устройстве.",
                "Das liegt nicht im Gerätespeicher (Cloud?): Wählen Sie einen Ordner auf dem "
                + "Gerät.",
                "To nie jest w pamięci urządzenia (chmura?): wybierz folder na urządzeniu."},
        {"The file picker could not be opened: %s", "Не удалось открыть выбор файлов: %s",
                "Die Dateiauswahl ließ sich nicht öffnen: %s",
                "Nie udało się otworzyć wyboru plików: %s"},
        {"GB", "ГБ", "GB", "GB"},
        {"MB", "МБ", "MB", "MB"},
        {" (%s)", " (%s)", " (%s)", " (%s)"},
        {"the game crashed", "игра упала", "das Spiel ist abgestürzt", "gra uległa awarii"},
        {"build %s", "сборка %s", "Build %s", "kompilacja %s"},
        {"Android will ask to allow notifications: they show the progress of this work while "
                + "the launcher is in the background.",
                "Android спросит разрешение на уведомления: в них виден ход работы, пока "
                + "лаунчер свёрнут.",
                "Android fragt nach Benachrichtigungen: Sie zeigen den Fortschritt dieser Arbeit, "
                + "solange der Launcher im Hintergrund ist.",
                "Android zapyta o zgodę na powiadomienia: pokazują postęp tej pracy, gdy "
                + "launcher jest w tle."},
        {"There are no textures to convert.", "Текстур для конвертации нет.",
                "Es gibt keine Texturen zu konvertieren.", "Nie ma tekstur do konwersji."},
        {"This game is not available in the installed build.",
                "Эта игра недоступна в установленной сборке.",
                "Dieses Spiel ist im installierten Build nicht verfügbar.",
                "Ta gra nie jest dostępna w zainstalowanej wersji."},
        {"Where are these files?", "Где лежат эти файлы?", "Wo liegen diese Dateien?",
                "Gdzie są te pliki?"},
        {"Downloading %s", "Загрузка %s", "Lade %s herunter", "Pobieranie %s"},
        {"The system file picker (Files) is turned off on this device. The built-in browser is "
                + "used instead.",
                "Системный выбор файлов («Файлы») отключён на этом устройстве. Вместо него "
                + "используется встроенный браузер.",
                "Die Dateiauswahl des Systems („Dateien“) ist auf diesem Gerät deaktiviert. "
                + "Stattdessen wird der eingebaute Browser verwendet.",
                "Systemowy wybór plików („Pliki”) jest wyłączony na tym urządzeniu. Zamiast "
                + "niego używana jest wbudowana przeglądarka."},
        {"This device has no system file picker. The built-in browser is used instead.",
                "На устройстве нет системного выбора файлов. Вместо него используется встроенный "
                + "браузер.",
                "Dieses Gerät hat keine Dateiauswahl des Systems. Stattdessen wird der eingebaute "
                + "Browser verwendet.",
                "To urządzenie nie ma systemowego wyboru plików. Zamiast niego używana jest "
                + "wbudowana przeglądarka."},
        {"KB", "КБ", "KB", "KB"},
        {"Needs access to all files", "Нужен доступ ко всем файлам", "Zugriff auf alle Dateien nötig",
                "Wymaga dostępu do wszystkich plików"},
        {"The last start stopped before the game began: %s",
                "Прошлый запуск остановился до начала игры: %s",
                "Der letzte Start brach vor Spielbeginn ab: %s",
                "Ostatnie uruchomienie zatrzymało się przed startem gry: %s"},
        {"The last start did not reach the menu%s.", "Прошлый запуск не дошёл до меню%s.",
                "Der letzte Start erreichte das Menü nicht%s.", "Ostatnie uruchomienie nie dotarło do menu%s."},
        {"Network games (LAN)", "Сетевая игра (LAN)", "Netzwerkspiele (LAN)",
                "Gra sieciowa (LAN)"},
        {"To find network games on your Wi-Fi (LAN) and join them, the game needs access to "
                + "devices on the local network. Android asks for it as \"Nearby devices\"; the "
                + "game does not use your location. Without it the game still starts, only without "
                + "LAN games; you can allow it later on the launcher's card.",
                "Чтобы находить сетевые игры в вашей сети Wi-Fi (LAN) и подключаться к ним, игре "
                + "нужен доступ к устройствам в локальной сети. Android спросит его как "
                + "«Устройства поблизости»; местоположение игра не использует. Без разрешения игра "
                + "тоже запустится, только без игры по LAN; разрешить можно позже на карточке "
                + "лаунчера.",
                "Um Netzwerkspiele in Ihrem WLAN (LAN) zu finden und ihnen beizutreten, braucht "
                + "das Spiel Zugriff auf Geräte im lokalen Netzwerk. Android fragt danach als "
                + "„Geräte in der Nähe“; Ihren Standort verwendet das Spiel nicht. Ohne die "
                + "Erlaubnis startet das Spiel trotzdem, nur ohne LAN-Spiele; Sie können sie "
                + "später auf der Karte im Launcher erlauben.",
                "Aby znajdować gry sieciowe w twojej sieci Wi-Fi (LAN) i do nich dołączać, gra "
                + "potrzebuje dostępu do urządzeń w sieci lokalnej. Android zapyta o to jako "
                + "„Urządzenia w pobliżu”; gra nie używa twojej lokalizacji. Bez tej zgody gra też "
                + "się uruchomi, tylko bez gry przez LAN; możesz zezwolić później na karcie "
                + "launchera."},
        {"Not now", "Не сейчас", "Nicht jetzt", "Nie teraz"},
        {"Progress notifications", "Уведомления о ходе работы",
                "Fortschrittsbenachrichtigungen", "Powiadomienia o postępie"},
        {"not checked on this device yet", "ещё не проверен на этом устройстве",
                "auf diesem Gerät noch nicht geprüft", "jeszcze nie sprawdzony na tym urządzeniu"},
        {"checking the graphics driver…", "проверяю видеодрайвер…",
                "Grafiktreiber wird geprüft…", "sprawdzam sterownik grafiki…"},
        {"the driver check crashed", "проверка драйвера завершилась сбоем",
                "die Treiberprüfung ist abgestürzt", "sprawdzanie sterownika uległo awarii"},
        {"Vulkan is unavailable: %s", "Vulkan недоступен: %s", "Vulkan ist nicht verfügbar: %s",
                "Vulkan jest niedostępny: %s"},
        {"the GPU cannot sample BC (DXT) compressed textures, the format of the game's textures",
                "видеочип не читает сжатые текстуры BC (DXT), в которых хранятся текстуры игры",
                "die GPU kann keine BC-(DXT-)komprimierten Texturen lesen, das Format der "
                + "Spieltexturen",
                "GPU nie odczytuje tekstur skompresowanych BC (DXT), w których zapisane są "
                + "tekstury gry"},
        {"the driver lacks VK_EXT_robustness2", "в драйвере нет VK_EXT_robustness2",
                "dem Treiber fehlt VK_EXT_robustness2", "sterownikowi brakuje VK_EXT_robustness2"},
        {"the driver cannot show Vulkan on an Android surface",
                "драйвер не выводит Vulkan на экран Android",
                "der Treiber kann Vulkan nicht auf einer Android-Oberfläche anzeigen",
                "sterownik nie wyświetla Vulkana na powierzchni Androida"},
        {"missing Vulkan features DXVK needs: %s",
                "нет возможностей Vulkan, нужных DXVK: %s",
                "es fehlen Vulkan-Funktionen, die DXVK braucht: %s",
                "brak funkcji Vulkana potrzebnych DXVK: %s"},
        {"adrenotools did not load Turnip", "adrenotools не загрузил Turnip",
                "adrenotools hat Turnip nicht geladen", "adrenotools nie załadował Turnipa"},
        {"the driver offers Vulkan %s; DXVK needs Vulkan 1.3",
                "драйвер даёт Vulkan %s, а DXVK нужен Vulkan 1.3",
                "der Treiber bietet Vulkan %s; DXVK braucht Vulkan 1.3",
                "sterownik oferuje Vulkana %s; DXVK potrzebuje Vulkana 1.3"},
        {"the driver does not qualify", "драйвер не подходит", "der Treiber ist nicht geeignet",
                "sterownik się nie nadaje"},
        {"%1$s has not been checked on this device yet; if the game does not start, choose "
                + "%2$s.",
                "%1$s ещё не проверен на этом устройстве; если игра не запустится, выберите %2$s.",
                "%1$s wurde auf diesem Gerät noch nicht geprüft; startet das Spiel nicht, wählen "
                + "Sie %2$s.",
                "%1$s nie został jeszcze sprawdzony na tym urządzeniu; jeśli gra się nie "
                + "uruchomi, wybierz %2$s."},
        {"Delete the original textures (%s)…", "Удалить оригинальные текстуры (%s)…",
                "Originaltexturen löschen (%s)…", "Usuń oryginalne tekstury (%s)…"},
        {"The game will use only the converted textures: the originals are removed from its "
                + "files, which frees %s. This cannot be undone: to convert again or into the "
                + "other format, import the game files anew.",
                "Игра будет использовать только сконвертированные текстуры: оригиналы удаляются "
                + "из её файлов, освободится %s. Это необратимо: чтобы сконвертировать заново или "
                + "в другой формат, файлы игры придётся импортировать снова.",
                "Das Spiel verwendet dann nur die konvertierten Texturen: Die Originale werden aus "
                + "seinen Dateien entfernt, das gibt %s frei. Das lässt sich nicht rückgängig "
                + "machen: Um erneut oder in das andere Format zu konvertieren, importieren Sie "
                + "die Spieldateien neu.",
                "Gra będzie używać tylko przekonwertowanych tekstur: oryginały zostaną usunięte z "
                + "jej plików, co zwolni %s. Tego nie można cofnąć: aby przekonwertować ponownie "
                + "lub do innego formatu, zaimportuj pliki gry od nowa."},
        {"The original textures are deleted; the conversion can no longer be undone.",
                "Оригинальные текстуры удалены; конвертацию больше нельзя отменить.",
                "Die Originaltexturen sind gelöscht; die Konvertierung lässt sich nicht mehr "
                + "rückgängig machen.",
                "Oryginalne tekstury zostały usunięte; konwersji nie można już cofnąć."},
        {"Turnip driver: %s", "Драйвер Turnip: %s", "Turnip-Treiber: %s",
                "Sterownik Turnip: %s"},
        {"the port's own", "встроенный в порт", "der des Ports", "wbudowany w port"},
        {"Own driver…", "Свой драйвер…", "Eigener Treiber…", "Własny sterownik…"},
        {"Use the port's driver", "Вернуть встроенный", "Treiber des Ports nehmen",
                "Użyj wbudowanego"},
        {"Copying the driver…", "Копирую драйвер…", "Kopiere den Treiber…", "Kopiuję sterownik…"},
        {"A Turnip driver package for adrenotools (a ZIP with meta.json) or its .so library. "
                + "The driver check runs again for it.",
                "Пакет драйвера Turnip для adrenotools (ZIP с meta.json) или его библиотека .so. "
                + "Проверка драйвера пройдёт для него заново.",
                "Ein Turnip-Treiberpaket für adrenotools (ein ZIP mit meta.json) oder seine "
                + ".so-Bibliothek. Die Treiberprüfung läuft dafür erneut.",
                "Pakiet sterownika Turnip dla adrenotools (ZIP z meta.json) albo jego biblioteka "
                + ".so. Sprawdzenie sterownika odbędzie się dla niego ponownie."},
        {"This is no Turnip driver: %s", "Это не драйвер Turnip: %s", "Das ist kein Turnip-Treiber: %s",
                "To nie jest sterownik Turnip: %s"},
        {"DXT is supported", "DXT поддерживается", "DXT wird unterstützt", "DXT jest obsługiwany"},
        {"DXT is not supported", "DXT не поддерживается", "DXT wird nicht unterstützt",
                "DXT nie jest obsługiwany"},
        {"DXT support could not be checked.", "Не удалось проверить поддержку DXT.",
                "Die DXT-Unterstützung konnte nicht geprüft werden.",
                "Nie udało się sprawdzić obsługi DXT."},
        {"Original textures", "Оригинальные текстуры", "Originaltexturen",
                "Oryginalne tekstury"},
        {"Converted to %s", "Конвертировано в %s", "In %s konvertiert", "Przekonwertowano do %s"},
        {"Texture check failed", "Не удалось проверить текстуры", "Texturprüfung fehlgeschlagen",
                "Nie udało się sprawdzić tekstur"},
        {"Copy diagnostic report", "Скопировать отчёт диагностики",
                "Diagnosebericht kopieren", "Kopiuj raport diagnostyczny"},
        {"Diagnostic report copied", "Отчёт диагностики скопирован",
                "Diagnosebericht kopiert", "Raport diagnostyczny skopiowany"},
        {"Could not copy the report", "Не удалось скопировать отчёт",
                "Bericht konnte nicht kopiert werden", "Nie udało się skopiować raportu"},
        {"Check again", "Повторить проверку", "Erneut prüfen", "Sprawdź ponownie"},
        {"Choose another archive…", "Выбрать другой архив…", "Anderes Archiv wählen…",
                "Wybierz inne archiwum…"},
        {"Folder for %s…", "Папка для %s…", "Ordner für %s…", "Folder dla %s…"},
        {"%1$s was not found in %2$s. The other editions' folders were kept.",
                "%1$s не найдена в %2$s. Папки остальных изданий сохранены.",
                "%1$s wurde in %2$s nicht gefunden. Die Ordner der anderen Editionen wurden "
                        + "beibehalten.",
                "Nie znaleziono %1$s w %2$s. Foldery pozostałych edycji zostały zachowane."},
        {"Install from GOG…", "Установить из GOG…", "Aus GOG installieren…",
                "Zainstaluj z GOG…"},
        {"Choose the offline setup EXE in device storage. Keep all its BIN files beside it. All "
                + "files access is required.",
                "Выберите EXE офлайн-установщика в памяти устройства. Все его BIN должны лежать "
                        + "рядом. Нужен доступ ко всем файлам.",
                "Wählen Sie die Offline-Setup-EXE im Gerätespeicher. Alle BIN-Dateien müssen "
                        + "daneben liegen. Zugriff auf alle Dateien ist nötig.",
                "Wybierz EXE instalatora offline w pamięci urządzenia. Wszystkie pliki BIN muszą "
                        + "znajdować się obok. Wymagany jest dostęp do wszystkich plików."},
        {"Choose a GOG setup EXE", "Выберите EXE установщика GOG", "GOG-Setup-EXE wählen",
                "Wybierz EXE instalatora GOG"},
        {"Reading the GOG installer…", "Читаю установщик GOG…", "GOG-Installer wird gelesen…",
                "Odczytywanie instalatora GOG…"},
        {"Could not read the GOG installer. Check the complete EXE and all adjacent BIN files.",
                "Не удалось прочитать установщик GOG. Проверьте полную загрузку EXE и всех "
                        + "соседних BIN.",
                "GOG-Installer konnte nicht gelesen werden. Prüfen Sie die vollständige EXE und "
                        + "alle benachbarten BIN-Dateien.",
                "Nie można odczytać instalatora GOG. Sprawdź kompletny EXE i wszystkie sąsiednie "
                        + "pliki BIN."},
        {"This installer does not contain the game files required by this port.",
                "В этом установщике нет файлов игры, необходимых этому порту.",
                "Dieser Installer enthält nicht die von diesem Port benötigten Spieldateien.",
                "Ten instalator nie zawiera plików gry wymaganych przez ten port."},
        {"Choose the edition to install", "Выберите издание для установки",
                "Zu installierende Edition wählen", "Wybierz edycję do instalacji"},
        {"The installer is kept. Editions in the same package use one shared folder. The other "
                        + "game package's folder is kept. Choose another destination to use an "
                        + "empty folder or create a game folder inside a chosen parent.",
                "Установщик сохранится. Издания одного комплекта используют общую папку. Каталог "
                        + "другого комплекта останется прежним. Можно выбрать пустую папку или "
                        + "родительский каталог для новой папки игры.",
                "Der Installer bleibt erhalten. Editionen desselben Pakets verwenden einen "
                        + "gemeinsamen Ordner. Der Ordner des anderen Spielpakets bleibt erhalten. "
                        + "Als neues Ziel können Sie einen leeren Ordner oder den übergeordneten "
                        + "Ordner für einen neuen Spielordner wählen.",
                "Instalator zostanie zachowany. Edycje z jednego pakietu używają wspólnego "
                        + "folderu. Folder drugiego pakietu gry nie zmieni się. Możesz wybrać "
                        + "pusty folder lub katalog nadrzędny dla nowego folderu gry."},
        {"Installing from GOG", "Установка из GOG", "Installation aus GOG",
                "Instalacja z GOG"},
        {"Earlier editions used different folders. Choose one complete shared installation; "
                        + "existing files are kept.",
                "Раньше у изданий были разные папки. Выберите одну полную общую установку; "
                        + "существующие файлы сохранятся.",
                "Die Editionen verwendeten bisher verschiedene Ordner. Wählen Sie eine "
                        + "vollständige gemeinsame Installation; vorhandene Dateien bleiben "
                        + "erhalten.",
                "Edycje używały wcześniej różnych folderów. Wybierz jedną kompletną wspólną "
                        + "instalację; istniejące pliki zostaną zachowane."},
        {"Choose the game data folder or ZIP archive in the Game files section below.",
                "Укажите путь к игровым данным или ZIP-архив в разделе «Файлы игры» ниже.",
                "Wählen Sie den Spieldatenordner oder das ZIP-Archiv unten unter Spieldateien.",
                "Wskaż folder z danymi gry lub archiwum ZIP w sekcji Pliki gry poniżej."},
        {"Download a Turnip driver", "Скачать драйвер Turnip", "Turnip-Treiber herunterladen",
                "Pobierz sterownik Turnip"},
        {"Turnip repositories", "Репозитории Turnip", "Turnip-Repositories", "Repozytoria Turnip"},
        {"Loading releases…", "Загрузка релизов…", "Veröffentlichungen werden geladen…",
                "Wczytywanie wydań…"},
        {"This repository has no releases.", "В этом репозитории нет релизов.",
                "Dieses Repository hat keine Veröffentlichungen.", "To repozytorium nie ma wydań."},
        {"Turnip release", "Релиз Turnip", "Turnip-Veröffentlichung", "Wydanie Turnip"},
        {"Newer release", "Более новый релиз", "Neuere Veröffentlichung", "Nowsze wydanie"},
        {"Older release", "Более старый релиз", "Ältere Veröffentlichung", "Starsze wydanie"},
        {"No release notes.", "Нет описания релиза.", "Keine Versionshinweise.",
                "Brak opisu wydania."},
        {"This release has no driver packages (.zip or .so).",
                "В этом релизе нет пакетов драйверов (.zip или .so).",
                "Diese Veröffentlichung enthält keine Treiberpakete (.zip oder .so).",
                "To wydanie nie zawiera pakietów sterowników (.zip lub .so)."},
        {"Delete unused external drivers", "Удалить неиспользуемые внешние драйверы",
                "Nicht verwendete externe Treiber löschen", "Usuń nieużywane sterowniki zewnętrzne"},
        {"requires an ARM Mali or Immortalis GPU. Detected %1$s",
                "требуется видеочип ARM Mali или Immortalis. Обнаружен %1$s",
                "benötigt eine ARM Mali- oder Immortalis-GPU. Erkannt wurde %1$s",
                "wymaga układu ARM Mali lub Immortalis. Wykryto %1$s"},
        {"Smoother play on %s", "Плавная игра на %s", "Flüssiger spielen unter %s",
                "Płynniejsza gra na %s"},
        {"%1$s keeps the processor and the graphics chip of an app that is not on its list of "
                + "games at power-saving speeds, so even a flagship chip works at half its "
                + "strength. This causes stutter and long frames at any graphics settings.\n\nFor "
                        + "full performance, %2$s",
                "%1$s держит процессор и видеочип приложения, которого нет в её списке игр, на "
                        + "частотах энергосбережения, поэтому даже флагманский чип работает "
                        + "вполсилы. Из-за этого возможны подтормаживания и долгие кадры при любых "
                        + "настройках графики.\n\nДля полной производительности %2$s",
                "%1$s hält Prozessor und Grafikchip einer App, die nicht in der Spieleliste steht, "
                        + "auf Stromspartakt, sodass selbst ein Flaggschiff-Chip nur mit halber "
                        + "Kraft arbeitet. Das führt bei jeder Grafikeinstellung zu Rucklern und "
                        + "langen Frames.\n\nFür die volle Leistung %2$s",
                "%1$s utrzymuje procesor i układ graficzny aplikacji, której nie ma na liście "
                        + "gier, na oszczędnych częstotliwościach, więc nawet flagowy układ "
                        + "pracuje na pół mocy. Powoduje to przycięcia i długie klatki przy "
                        + "dowolnych ustawieniach grafiki.\n\nAby uzyskać pełną wydajność, %2$s"},
        {"Game log: %s\nLogs of earlier sessions are in the same folder; attach them to a bug "
                + "report.",
                "Журнал игры: %s\nЖурналы прошлых запусков лежат в той же папке; приложите их к "
                        + "сообщению об ошибке.",
                "Spielprotokoll: %s\nProtokolle früherer Sitzungen liegen im selben Ordner; "
                        + "hängen Sie sie an einen Fehlerbericht an.",
                "Dziennik gry: %s\nDzienniki wcześniejszych sesji są w tym samym folderze; "
                        + "dołącz je do zgłoszenia błędu."},
        {"Open %s", "Открыть %s", "%s öffnen", "Otwórz: %s"},
        {"Don't show again", "Больше не показывать", "Nicht mehr anzeigen",
                "Nie pokazuj ponownie"},
        {"Close", "Закрыть", "Schließen", "Zamknij"},
        {"%s could not be opened. Find it among the apps or in the system settings.",
                "Не удалось открыть %s. Найдите его среди приложений или в настройках системы.",
                "%s ließ sich nicht öffnen. Suchen Sie es unter den Apps oder in den "
                        + "Systemeinstellungen.",
                "Nie udało się otworzyć: %s. Znajdź to narzędzie wśród aplikacji lub w "
                        + "ustawieniach systemu."},
        {"Game mode tip at start", "Совет об игровом режиме при запуске",
                "Spielmodus-Hinweis beim Start", "Wskazówka o trybie gry przy starcie"},
        {"One texture package checked. All packages will be scanned when conversion starts.",
                "Проверен один пакет текстур. Все пакеты будут проверены при запуске "
                        + "конвертации.",
                "Ein Texturpaket geprüft. Alle Pakete werden erst bei der Konvertierung "
                        + "durchsucht.",
                "Sprawdzono jeden pakiet tekstur. Wszystkie pakiety zostaną sprawdzone po "
                        + "rozpoczęciu konwersji."},
        {"Checking the archive's MD5…", "Проверка MD5 архива…", "MD5-Prüfsumme des Archivs wird geprüft…",
                "Sprawdzanie sumy MD5 archiwum…"},
        {"The archive's MD5 checksum does not match the checksum in its file name (%s).",
                "Контрольная сумма MD5 архива не совпадает с указанной в имени файла (%s).",
                "Die MD5-Prüfsumme des Archivs stimmt nicht mit der Prüfsumme im Dateinamen "
                        + "überein (%s).",
                "Suma kontrolna MD5 archiwum nie zgadza się z sumą podaną w nazwie pliku (%s)."},
        {"PanVK driver (%s)", "Драйвер PanVK (%s)", "PanVK-Treiber (%s)",
                "Sterownik PanVK (%s)"},
        {"Choose a PanVK ZIP package or its .so library. The launcher checks the selected "
                + "driver.",
                "Выберите пакет PanVK в ZIP или библиотеку .so. Лаунчер проверит выбранный драйвер.",
                "Wählen Sie ein PanVK-ZIP-Paket oder seine .so-Bibliothek. Der Launcher prüft den "
                        + "ausgewählten Treiber.",
                "Wybierz pakiet PanVK ZIP lub jego bibliotekę .so. Program uruchamiający sprawdzi "
                        + "wybrany sterownik."},
        {"Could not import the PanVK driver (%s)", "Не удалось импортировать драйвер PanVK (%s)",
                "PanVK-Treiber konnte nicht importiert werden (%s)",
                "Nie udało się zaimportować sterownika PanVK (%s)"},
        {"Choose a Vulkan driver", "Выберите драйвер Vulkan", "Vulkan-Treiber auswählen",
                "Wybierz sterownik Vulkan"},
        {"turn on “%s” in the options", "включите «%s» в опциях",
                "„%s“ in den Optionen aktivieren", "włącz „%s” w opcjach"},
        {"Check the app’s file access. If the archive was copied, copy its folder again or "
                        + "verify the game in GOG Galaxy.",
                "Проверьте доступ приложения к файлам. Если архив скопирован, скопируйте папку "
                        + "заново или проверьте игру в GOG Galaxy.",
                "Prüfen Sie den Dateizugriff der App. Kopieren Sie den Ordner erneut oder "
                        + "überprüfen Sie das Spiel in GOG Galaxy.",
                "Sprawdź dostęp aplikacji do plików. Skopiuj folder ponownie lub zweryfikuj grę "
                        + "w GOG Galaxy."},
        {"Mod textures", "Текстуры модов", "Mod-Texturen", "Tekstury modów"},
        {"Mod archives to check: %1$d (%2$s)", "Архивов модов для проверки: %1$d (%2$s)",
                "Zu prüfende Mod-Archive: %1$d (%2$s)", "Archiwa modów do sprawdzenia: %1$d (%2$s)"},
        {"Convert mods", "Конвертировать моды", "Mods konvertieren", "Konwertuj mody"},
        {"Convert and play", "Конвертировать и играть", "Konvertieren und spielen",
                "Konwertuj i graj"},
        {"Don’t offer for these mods", "Не предлагать для этих модов",
                "Für diese Mods nicht anbieten", "Nie proponuj dla tych modów"},
        {"Conversion runs in the background. Compatible textures can load faster and use less "
                        + "memory.",
                "Конвертация идёт в фоне. Совместимые текстуры могут загружаться быстрее и "
                        + "занимать меньше памяти.",
                "Die Konvertierung läuft im Hintergrund. Kompatible Texturen können schneller "
                        + "laden und weniger Speicher belegen.",
                "Konwersja działa w tle. Zgodne tekstury mogą wczytywać się szybciej i zużywać "
                        + "mniej pamięci."},
        {"FPS display settings", "Настроить отображение FPS", "FPS-Anzeige anpassen",
                "Ustawienia licznika FPS"},
        {"Unsupported: %s", "Нет поддержки: %s", "Nicht unterstützt: %s", "Brak obsługi: %s"},
        {"Supported: %s", "Поддерживаются: %s", "Unterstützt: %s", "Obsługiwane: %s"},
        {"Support not checked: %s", "Поддержка не проверена: %s",
                "Unterstützung ungeprüft: %s", "Brak wyniku dla: %s"},
        {"ETC2 is widely supported on mobile GPUs. ASTC offers a choice of block sizes; larger "
                        + "blocks use less memory but retain less detail.",
                "ETC2 широко поддерживается мобильными GPU. В ASTC размер блока определяет "
                        + "качество и объём памяти. Чем крупнее блок, тем меньше памяти и "
                        + "деталей.",
                "ETC2 wird von vielen mobilen GPUs unterstützt. Bei ASTC sparen größere Blöcke "
                        + "Speicher und verringern den Detailgrad.",
                "ETC2 obsługuje wiele mobilnych GPU. W ASTC większe bloki oszczędzają pamięć "
                        + "kosztem szczegółów."},
        {"%1$s cannot sample %2$s. Converting textures may improve performance. You can remove "
                        + "the converted textures under Textures later.",
                "Режим %1$s не поддерживает %2$s. Конвертация текстур может улучшить "
                        + "производительность. Позже копии можно удалить в разделе «Текстуры».",
                "%1$s unterstützt %2$s nicht. Eine Konvertierung kann die Leistung verbessern. "
                        + "Die konvertierten Texturen lassen sich später unter Texturen entfernen.",
                "%1$s nie obsługuje %2$s. Konwersja może poprawić wydajność. "
                        + "Przekonwertowane kopie można później usunąć w sekcji Tekstury."},
        {"This renderer reads the original game textures.",
                "Этот режим читает исходные текстуры игры.",
                "Dieser Renderer liest die Originaltexturen des Spiels.",
                "Ten renderer odczytuje oryginalne tekstury gry."},
        {"Requires OpenGL ES %s", "Требуется OpenGL ES %s", "Benötigt OpenGL ES %s",
                "Wymaga OpenGL ES %s"},
        {"Minimum: Android API %1$d · %2$s", "Минимум: Android API %1$d · %2$s",
                "Minimum: Android-API %1$d · %2$s", "Minimum: Android API %1$d · %2$s"},
        {"Vulkan (system driver)", "Vulkan (системный драйвер)", "Vulkan (Systemtreiber)",
                "Vulkan (sterownik systemowy)"},
        {"The selected driver supports none of this converter’s output formats.",
                "Выбранный драйвер не поддерживает форматы этого конвертера.",
                "Der gewählte Treiber unterstützt keines der Zielformate.",
                "Wybrany sterownik nie obsługuje formatów wyjściowych tego konwertera."},
        {"Source formats have not been identified", "Форматы исходных текстур не определены",
                "Quellformate noch unbekannt", "Formaty źródłowe są nieznane"},
        {"Last game failure", "Последний сбой игры", "Letzter Spielabsturz", "Ostatnia awaria gry"},
        {"Could not save the setting.", "Не удалось сохранить настройку.",
                "Die Einstellung konnte nicht gespeichert werden.",
                "Nie udało się zapisać ustawienia."},
        {"Estimated textures: %1$d (%2$s).", "Оценка количества текстур: %1$d (%2$s).",
                "Geschätzte Texturen: %1$d (%2$s).",
                "Szacowana liczba tekstur: %1$d (%2$s)."},
        {"Requires a Qualcomm Adreno GPU. Detected %s",
                "Требуется видеочип Qualcomm Adreno. Обнаружен %s",
                "Erfordert eine Qualcomm-Adreno-GPU. Erkannt: %s",
                "Wymaga układu Qualcomm Adreno. Wykryto %s"},
        {"The renderer failed", "Сбой рендерера", "Der Renderer ist ausgefallen",
                "Awaria renderera"},
        {"%s could not start on this device, so the game was stopped. No other renderer was "
                + "started in its place.",
                "Не удалось запустить %s на этом устройстве, поэтому игра остановлена. Другой "
                + "рендерер вместо него не запускался.",
                "%s konnte auf diesem Gerät nicht starten, daher wurde das Spiel beendet. An "
                + "seiner Stelle wurde kein anderer Renderer gestartet.",
                "Nie udało się uruchomić %s na tym urządzeniu, więc gra została zatrzymana. "
                + "Żaden inny renderer nie został uruchomiony w jego miejsce."},
        {"With %s the graphics driver stopped responding (the GPU device was lost), so the "
                + "game was stopped. No other renderer was started in its place.",
                "С %s видеодрайвер перестал отвечать (потеряно устройство GPU), поэтому игра "
                + "остановлена. Другой рендерер вместо него не запускался.",
                "Mit %s reagierte der Grafiktreiber nicht mehr (das GPU-Gerät ging verloren), "
                + "daher wurde das Spiel beendet. An seiner Stelle wurde kein anderer Renderer "
                + "gestartet.",
                "Z %s sterownik grafiki przestał odpowiadać (utracono urządzenie GPU), więc "
                + "gra została zatrzymana. Żaden inny renderer nie został uruchomiony w jego "
                + "miejsce."},
        {"Details: %s", "Подробности: %s", "Details: %s", "Szczegóły: %s"},
        {"Start the game with %s? It becomes the selected renderer.",
                "Запустить игру с %s? Он станет выбранным рендерером.",
                "Das Spiel mit %s starten? Er wird zum ausgewählten Renderer.",
                "Uruchomić grę z %s? Stanie się wybranym rendererem."},
        {"No other renderer is available on this device.",
                "Других доступных рендереров на этом устройстве нет.",
                "Auf diesem Gerät ist kein anderer Renderer verfügbar.",
                "Na tym urządzeniu nie ma innego dostępnego renderera."},
        {"Start with %s", "Запустить с %s", "Mit %s starten", "Uruchom z %s"},
        {"The last start stopped because %1$s failed: %2$s",
                "Прошлый запуск остановлен из-за сбоя %1$s: %2$s",
                "Der letzte Start wurde beendet, weil %1$s ausfiel: %2$s",
                "Ostatnie uruchomienie zatrzymano z powodu awarii %1$s: %2$s"},
        {"All the game's textures are supported", "Все текстуры игры поддерживаются",
                "Alle Texturen des Spiels werden unterstützt",
                "Wszystkie tekstury gry są obsługiwane"},
        {"Only textures in these formats are converted: %s. All others stay original.",
                "Конвертируются только текстуры в форматах: %s. Остальные остаются оригинальными.",
                "Nur Texturen in diesen Formaten werden konvertiert: %s. Alle anderen bleiben im "
                + "Original.",
                "Konwertowane są tylko tekstury w formatach: %s. Pozostałe zostają oryginalne."},
        {"This converter re-encodes all of the game's textures (%s), not only the unsupported "
                + "ones.",
                "Этот конвертер перекодирует все текстуры игры (%s), а не только неподдерживаемые.",
                "Dieser Konverter kodiert alle Texturen des Spiels neu (%s), nicht nur die nicht "
                + "unterstützten.",
                "Ten konwerter przekodowuje wszystkie tekstury gry (%s), nie tylko nieobsługiwane."},
        {"Converted source formats: %s", "Сконвертированы исходные форматы: %s",
                "Konvertierte Quellformate: %s", "Skonwertowane formaty źródłowe: %s"},
        {"The selected renderer %1$s is no longer available here (%2$s). Switched to %3$s.",
                "Выбранный рендерер «%1$s» стал недоступен (%2$s). Выбран «%3$s».",
                "Der gewählte Renderer %1$s ist hier nicht mehr verfügbar (%2$s). Gewechselt zu "
                + "%3$s.",
                "Wybrany renderer %1$s nie jest już tu dostępny (%2$s). Przełączono na %3$s."},
        {"This game cannot start with %s without the conversion: the renderer cannot read "
                + "these original textures.",
                "Без конвертации игра не запустится с рендерером «%s»: он не читает эти исходные "
                + "текстуры.",
                "Ohne die Umwandlung startet das Spiel mit %s nicht: der Renderer kann diese "
                + "Originaltexturen nicht lesen.",
                "Bez konwersji gra nie uruchomi się z %s: renderer nie odczyta tych oryginalnych "
                + "tekstur."},
        {"%1$s cannot read the game's textures (%2$s), and the converter makes no format it "
                + "reads. Choose another renderer.",
                "«%1$s» не читает текстуры игры (%2$s), а конвертер не создаёт формат, который "
                + "он читает. Выберите другой рендерер.",
                "%1$s kann die Texturen des Spiels (%2$s) nicht lesen, und der Konverter erzeugt "
                + "kein Format, das er liest. Wählen Sie einen anderen Renderer.",
                "%1$s nie odczyta tekstur gry (%2$s), a konwerter nie tworzy formatu, który "
                + "odczytuje. Wybierz inny renderer."},
        {"Quality of the converted textures", "Качество сконвертированных текстур",
                "Qualität der konvertierten Texturen", "Jakość przekonwertowanych tekstur"},
        {"Quality of the converted textures: %s. It can be changed under Textures.",
                "Качество сконвертированных текстур: %s. Его можно изменить в разделе «Текстуры».",
                "Qualität der konvertierten Texturen: %s. Sie lässt sich unter Texturen ändern.",
                "Jakość przekonwertowanych tekstur: %s. Można ją zmienić w sekcji Tekstury."},
        {"Originals decoded: %s", "Оригиналы декодируются: %s",
                "Originale werden dekodiert: %s", "Dekodowane oryginały: %s"},
        {"Originals transcoded to ATC: %s", "Оригиналы перекодируются в ATC: %s",
                "Originale werden in ATC umkodiert: %s", "Oryginały transkodowane do ATC: %s"},
        {"The game archive is unavailable. Choose the ZIP again.",
                "Архив игры недоступен. Выберите ZIP заново.",
                "Auf das Spielarchiv kann nicht zugegriffen werden. Wählen Sie die ZIP-Datei erneut.",
                "Archiwum gry jest niedostępne. Wybierz plik ZIP ponownie."},
        {"Choose a ZIP archive", "Выбрать ZIP-архив", "ZIP-Archiv auswählen",
                "Wybierz archiwum ZIP"},
        {"Found in Downloads: %s", "В «Загрузках» найден архив %s",
                "Unter Downloads gefunden: %s", "W folderze Pobrane znaleziono %s"},
        {"Use this archive", "Использовать этот архив", "Dieses Archiv verwenden",
                "Użyj tego archiwum"},
        {"Choose an archive from Downloads", "Выбрать архив из «Загрузок»",
                "Archiv aus Downloads auswählen", "Wybierz archiwum z folderu Pobrane"},
        {"File access settings", "Настройки доступа к файлам", "Einstellungen für den Dateizugriff",
                "Ustawienia dostępu do plików"},
        {"Game language", "Язык игры", "Spielsprache", "Język gry"},
        {"Voice language", "Язык озвучки", "Sprache der Sprachausgabe", "Język dialogów"},
        {"Same as the game", "Как в игре", "Wie im Spiel", "Jak w grze"},
        {"Crash monitoring", "Отслеживание сбоев", "Absturzüberwachung", "Monitorowanie awarii"},
        {"PanVK: linear buffers (MESA_GRALLOC_LINEAR)", "PanVK: линейные буферы (MESA_GRALLOC_LINEAR)",
                "PanVK: lineare Puffer (MESA_GRALLOC_LINEAR)", "PanVK: bufory liniowe (MESA_GRALLOC_LINEAR)"}
    };

    /** Cached column of the current language in LANGUAGES; -1 until it is read. */
    private static int column = -1;

    /** The two-letter code of the current language. */
    static String language(Context context)
    {
        // The column comes from column(), which index() keeps between 0 and 3, so this lookup
        // stays in range. The result is the launcher's code, not the device's raw code: on a
        // device set to Ukrainian with nothing saved it returns "ru", and on one set to French it
        // returns "en".
        return LANGUAGES[column(context)];
    }

    /**
     * Returns the cached column and reads it only once, under the class lock. It is synchronized
     * together with reset(), so a reset cannot run in the middle of a first read, and two threads
     * making the first call at the same time compute the value only once.
     */
    static synchronized int column(Context context)
    {
        // -1 marks "not read yet". index() never returns a negative number, so after the first
        // pass this branch is skipped until reset() puts -1 back. The first call fixes the column
        // for every later call, even one that passes another context or null.
        if (column < 0)
        {
            // A language chosen in the launcher wins over the system language.
            String chosen = "";
            // Without a context the saved choice cannot be read, so only the system language
            // decides. That result is cached like any other, so a first call with null keeps the
            // system language until reset().
            if (context != null)
                chosen = State.read(context, "choices").getProperty("language", "");
            // An empty saved value means no choice was made, so system() is asked instead.
            // Example: a saved "pl" gives column 3; nothing saved on a German device gives "de"
            // from system() and column 2; a saved code that is not in LANGUAGES, such as "fr",
            // falls to column 0.
            column = index(chosen.isEmpty() ? system() : chosen);
        }
        return column;
    }

    /** The column of a language code, or English when it is not listed. */
    static int index(String language)
    {
        // Linear scan over the four codes with equals(), so matching is exact and case-sensitive:
        // "DE" or "de-AT" finds no column. A null language never equals a listed code and also
        // falls through.
        for (int i = 0; i < LANGUAGES.length; i++)
            if (LANGUAGES[i].equals(language))
                return i;
        // Unlisted, empty and null codes all end here with column 0, English, because "en" is the
        // first entry of LANGUAGES; moving "en" from the front would change this fallback.
        return 0;
    }

    /** The language the device prefers. */
    static String system()
    {
        // getLanguage() returns only the language part of the default locale, without the country.
        // For example, a German (Austria) locale gives "de", so regional variants share one
        // column.
        String language = Locale.getDefault().getLanguage();
        // Ukrainian and Belarusian fall back to Russian.
        if ("uk".equals(language) || "be".equals(language))
            return "ru";
        // Other codes pass through unchanged; index() later turns any code without a column into
        // English.
        return language;
    }

    /**
     * Looks up the row first and the column second. An index outside 0..LAST throws
     * ArrayIndexOutOfBoundsException, and so would a row with fewer than four entries. The text
     * comes back as stored, with any %s or %1$d slots left in place.
     */
    static String t(Context context, int index)
    {
        // Each call goes through the synchronized column(), so it takes the class lock even once
        // the column is cached.
        return TEXTS[index][column(context)];
    }

    /** A localized text formatted with its arguments. */
    static String fmt(Context context, int index, Object... args)
    {
        // Numbers follow Locale.getDefault(), the device locale, not the language chosen in the
        // launcher. Slots are filled by position: extra arguments are ignored, too few throw
        // MissingFormatArgumentException, and a null argument for %s prints "null".
        return String.format(Locale.getDefault(), t(context, index), args);
    }

    /** Forgets the cached column, so the next call reads the language again. */
    static synchronized void reset()
    {
        // Putting -1 back makes the next column() call read the saved choice and the system
        // language again. Texts already fetched keep their old language, since nothing here
        // refreshes them.
        column = -1;
    }

    /** A size in the device's own notation with localized units (1 MB is 10⁶ bytes here). */
    static String size(Context context, long bytes)
    {
        // Negative counts are clamped to 0, which the KB branch then prints as "0 KB".
        bytes = Math.max(0L, bytes);
        // The same default locale as in fmt() sets the decimal separator, while t() picks the unit
        // word. A German device with Russian chosen therefore shows 1,500,000,000 bytes as "1,5
        // ГБ".
        Locale locale = Locale.getDefault();
        // Units are decimal: 10⁹ bytes make a GB. From 1,000,000,000 bytes up, one decimal is
        // shown: 1,500,000,000 gives "1.5 GB", and 12,345,678,901 gives "12.3 GB".
        if (bytes >= 1000L * 1000 * 1000)
            return String.format(locale, "%.1f %s", bytes / 1e9, t(context, GB));
        // From 100,000 bytes the value is shown in MB. Below 10,000,000 it has one decimal, so
        // 400,000 gives "0.4 MB" and 5,300,000 gives "5.3 MB"; from 10,000,000 it has none, so
        // 250,000,000 gives "250 MB". Because the GB branch starts only at 10⁹, 999,999,999 rounds
        // to "1000 MB".
        if (bytes >= 100L * 1000)
            return String.format(locale, bytes >= 1000L * 10000 ? "%.0f %s" : "%.1f %s",
                    bytes / 1e6, t(context, MB));
        // Below 100,000 bytes the value is shown in KB: a whole number from 10,000 bytes and for
        // 0, one decimal below that. So 0 gives "0 KB", 2,500 gives "2.5 KB", 99,999 rounds to
        // "100 KB", and 40 bytes gives "0.0 KB".
        return String.format(locale, bytes >= 1000L * 10 || bytes == 0 ? "%.0f %s" : "%.1f %s",
                bytes / 1e3, t(context, KB));
    }

    /** A localized message for a failure; codes without their own text report a generic error. */
    static String failure(Context context, Failure f)
    {
        // Dispatches on Failure.code. Codes 1 to 9 and 11 to 14 have their own case; any other
        // code, including 10, zero and negative codes, goes to the default.
        switch (f.code)
        {
        // Cases 1, 2, 3, 6, 11, 12 and 13 map to fixed texts and ignore f.detail; cases whose row
        // has a %s pass f.detail to fmt().
        case 1: return t(context, E_NOT_ZIP);
        case 2: return t(context, E_SPLIT);
        case 3: return t(context, E_NOT_FOUND);
        // f.detail fills the %s; if it is null, String.format prints "null" in its place.
        case 4: return fmt(context, E_UNSAFE, f.detail);
        case 5: return fmt(context, E_METHOD, f.detail);
        case 6: return t(context, E_ENCRYPTED);
        case 7: return fmt(context, E_CORRUPT, f.detail);
        // Case 8 reports missing space. When both byte counts are zero or more, it prints them
        // through size(): required 2,000,000,000 and available 500,000,000 give "Not enough space:
        // 2.0 GB needed, 500 MB free.". If either count is negative, both are treated as unknown
        // and only the short E_FULL text is used.
        case 8:
            return f.required < 0 || f.available < 0 ? t(context, E_FULL)
                    : fmt(context, E_SPACE, size(context, f.required), size(context, f.available));
        case 9: return fmt(context, E_READ_ONLY, f.detail);
        case 11: return t(context, E_CANCELLED);
        case 12: return t(context, E_REMOTE);
        case 13: return t(context, E_CHANGED);
        case 14: return fmt(context, E_MD5_MISMATCH, f.detail);
        // Every unlisted code lands here, so a new code shows as a generic error with its detail
        // until it gets its own case and row.
        default: return fmt(context, E_IO, f.detail);
        }
    }

    /** Reads a JSON text that comes in a language map such as { "en": "...", "ru": "..." }. */
    static String of(Context context, Object value)
    {
        // A null value gives an empty text, never the word "null".
        if (value == null)
            return "";
        // Anything that is not a JSONObject is taken as the text itself: a String passes through,
        // and a number such as 3 becomes "3".
        if (!(value instanceof JSONObject))
            return String.valueOf(value);
        JSONObject languages = (JSONObject) value;
        // Tries the launcher's current language first, the same code t() uses, for example "pl"
        // when Polish is chosen; optString with "" as the fallback turns a missing key into "".
        String current = languages.optString(language(context), "");
        // A key that is missing and a key holding an empty string count the same, and both fall
        // back to "en".
        String text = current.isEmpty() ? languages.optString("en", "") : current;
        // When neither the current language nor "en" has text, the value of the first key the
        // JSONObject iterator yields is used, whatever language that is. For {"pl": "Graj"} read
        // with German chosen, "de" and "en" are both missing, so "Graj" comes back.
        if (text.isEmpty())
        {
            Iterator<String> keys = languages.keys();
            // Only that first key is tried. If its value is also empty, the result stays "", and
            // an empty map {} gives "" the same way.
            if (keys.hasNext())
                text = languages.optString(keys.next(), "");
        }
        // The result is "" only when every key tried was missing or empty; callers get no other
        // signal that no language matched.
        return text;
    }
}
