/*
 * Stand-in for the game's engine library, the one GameActivity loads (GameWatchActivity and
 * CrashReport name its file). It runs no game and draws nothing: nativeMain checks the game
 * folder, reads its save and then waits until the user quits through its pause menu. Meanwhile it
 * keeps what the overlay reads back - the touch context (2 while playing, 3 in its pause menu, a
 * text UI), the weapon word and hand flags, an inventory snapshot in InventoryBar's format, the
 * iOS selector choices, and rumble for a moment after firing - and writes each input it accepts to
 * the session log (mireren.log in the profile) as "[game] ..." lines. A start while an earlier
 * run still waits (its activity is gone, as after Back or a new process) ends that run first,
 * without a save.
 *
 * The pause menu (opened by the Pause pulse) has three rows, chosen by pointer position and a
 * click: Resume, a text field (nativeText and nativeDelete edit it) and Quit, which ends
 * nativeMain with exit code 0. A game folder without Builds/Release/Mireren.exe, or with an empty
 * one, fails as the engine does: a "[void] FATAL: ..." line and exit code 70. The save
 * (mireren-save.bin in the profile) is protected with PortCrypto.transform and names
 * PortCrypto.getAdapterMacHex(), both called through JNI as the engine calls them.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define PLAYING 2
#define MENU 3
#define SLOTS 3
#define FIRE 1
#define ALT 2
#define PREVIOUS 32
#define NEXT 64
#define PAUSE 128
#define PICKER (1 << 27)

static const char *const NAMES[28] = {
    "fire", "alt", "jump", "crouch", "use", "previous", "next", "pause", "quick-save", "map",
    "ammo-up", "rescue", "help", "ability-1", "ability-2", "ability-3", "ability-4", "ability-5",
    "ability-6", "ammo-down", "log", "best", "walk", "reload", "heal", "hack", "taunt", "picker"};
static const char *const ROWS[3] = {"Resume", "text field", "Quit"};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER, logLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static char logPath[4096];
static int running, quit, superseded, held, pressRow = -1, pointerRow = -1;
static long long context;
static float moveX, moveY, stickX, stickY, pointerY;
static char field[256];
static int slot, ability = 1, plasmid, picker, pickerRow = -1, pickerStep;
static long long rumbleUntil;
static int pad[9];
static int touchEnabled = -1, touchMode = -1, aim = -1;

static void say(const char *format, ...) {
    pthread_mutex_lock(&logLock);
    FILE *log = logPath[0] ? fopen(logPath, "a") : NULL;
    if (log) {
        va_list arguments;
        va_start(arguments, format);
        vfprintf(log, format, arguments);
        va_end(arguments);
        fputc('\n', log);
        fclose(log);
    }
    pthread_mutex_unlock(&logLock);
}

static long long now(void) {
    struct timespec time;
    clock_gettime(CLOCK_MONOTONIC, &time);
    return time.tv_sec * 1000LL + time.tv_nsec / 1000000;
}

/* Low ten bits: slots held; bits 10-13: current slot; 0x4000: weapon bar; 0x10000-0x100000: both
 * hands hold something (weapon right, plasmid left) and the hand bits are valid; 0x200000: the
 * picker is open; bits 23-26: the equipped weapon's image (slot + 1). */
static int weaponWord(void) {
    return ((1 << SLOTS) - 1) | slot << 10 | 0x4000 | 0x10000 | 0x20000 | 0x40000 | 0x100000
        | (picker ? 0x200000 : 0) | (slot + 1) << 23;
}

/* 0x10: something to use at the screen centre; 0x2000: the vitals gauge; 0x8000: firing; bits
 * 16-20: the ability's image; 0x10000000: the plasmid hand is the active one. */
static int vehicleFlags(void) {
    return 0x10 | 0x2000 | (now() < rumbleUntil ? 0x8000 : 0) | ability << 16
        | (plasmid ? 0x10000000 : 0);
}

static int current(jlong touchContext, int mode) {
    return running && touchContext == context && context == mode;
}

static int menuRow(void) {
    int row = (int) (pointerY * 3);
    return row < 0 ? 0 : row > 2 ? 2 : row;
}

static void choose(int row) {
    say("[game] menu: %s%s%s%s", ROWS[row], row == 1 ? " \"" : "", row == 1 ? field : "",
        row == 1 ? "\"" : "");
    if (row == 0) context = PLAYING;
    if (row == 2) {
        quit = 1;
        pthread_cond_broadcast(&changed);
    }
}

static void fire(void) {
    rumbleUntil = now() + 250;
}

/* Buttons as TouchInput and the pie send them: an action on each newly pressed bit. */
static void buttons(int next) {
    int pressed = next & ~held, released = held & ~next;
    held = next;
    for (int bit = 0; bit < 28; bit++) {
        if (released & 1 << bit) say("[game] release %s", NAMES[bit]);
        if (!(pressed & 1 << bit)) continue;
        say("[game] press %s", NAMES[bit]);
        if (bit >= 13 && bit <= 18) ability = bit - 12;
    }
    for (int bit = 28; bit < 32; bit++)
        if (pressed & 1u << bit) say("[game] press 0x%x", 1u << bit);
    if (pressed & FIRE) fire();
    if (pressed & ALT) plasmid = !plasmid;
    if (pressed & (NEXT | PREVIOUS)) {
        slot = (slot + (pressed & NEXT ? 1 : SLOTS - 1)) % SLOTS;
        say("[game] weapon slot %d", slot);
    }
    if (pressed & PICKER) picker = 1;
    if (released & PICKER) picker = 0;
    if (pressed & PAUSE) {
        context = MENU;
        held = 0;
        pressRow = -1;
        say("[game] pause menu opened");
    }
}

static jboolean touch(const char *look, float x, float y, float dx, float dy, int next,
                      jlong touchContext) {
    pthread_mutex_lock(&lock);
    int accepted = running && touchContext == context;
    if (accepted && context == MENU) {
        /* A click: the row under the pointer at the press, chosen when the release is on it too. */
        if ((next & 1) && !(held & 1)) pressRow = menuRow();
        if (!(next & 1) && (held & 1) && menuRow() == pressRow) choose(pressRow);
        held = next & 1;
    } else if (accepted) {
        if ((int) (x * 10) != (int) (moveX * 10) || (int) (y * 10) != (int) (moveY * 10))
            say("[game] move %.1f %.1f", x, y);
        moveX = x;
        moveY = y;
        if (dx != 0 || dy != 0) say("[game] %s %.1f %.1f", look, dx, dy);
        buttons(next);
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeTouch(
        JNIEnv *env, jclass type, jfloat x, jfloat y, jfloat dx, jfloat dy, jint next,
        jlong touchContext) {
    return touch("look", x, y, dx, dy, next, touchContext);
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeTouchGyro(
        JNIEnv *env, jclass type, jfloat x, jfloat y, jfloat dx, jfloat dy, jint next,
        jlong touchContext) {
    return touch("gyro look", x, y, dx, dy, next, touchContext);
}

JNIEXPORT void JNICALL Java_org_mireren_port_GameActivity_nativeTouchReset(JNIEnv *env,
                                                                          jclass type) {
    pthread_mutex_lock(&lock);
    if (running && held) {
        say("[game] input reset");
        buttons(0);
    }
    held = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeTouchStick(
        JNIEnv *env, jclass type, jfloat x, jfloat y, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int accepted = current(touchContext, PLAYING);
    if (accepted && (x != stickX || y != stickY)) say("[game] stick %.2f %.2f", x, y);
    if (accepted) {
        stickX = x;
        stickY = y;
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeUiBegin(
        JNIEnv *env, jclass type, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int accepted = current(touchContext, MENU);
    pthread_mutex_unlock(&lock);
    return accepted;
}

/* UiTouchInput's flags: the menu takes taps (1); anything else drops the gesture. */
JNIEXPORT jint JNICALL Java_org_mireren_port_GameActivity_nativeUiControl(
        JNIEnv *env, jclass type, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int control = current(touchContext, MENU) ? 1 : -1;
    pthread_mutex_unlock(&lock);
    return control;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativePointer(
        JNIEnv *env, jclass type, jfloat x, jfloat y, jboolean hover) {
    pthread_mutex_lock(&lock);
    int accepted = running;
    if (accepted) pointerY = y;
    if (accepted && context == MENU && menuRow() != pointerRow)
        say("[game] menu pointer on %s", ROWS[menuRow()]);
    pointerRow = accepted && context == MENU ? menuRow() : -1;
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeUiScroll(
        JNIEnv *env, jclass type, jint amount, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int accepted = current(touchContext, MENU);
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jlong JNICALL Java_org_mireren_port_GameActivity_nativeTouchContext(JNIEnv *env,
                                                                              jclass type) {
    pthread_mutex_lock(&lock);
    jlong value = running ? context : 0;
    pthread_mutex_unlock(&lock);
    return value;
}

/* Three five-bit images a row: weapons in the low half, abilities in the high half. */
JNIEXPORT jlong JNICALL Java_org_mireren_port_GameActivity_nativeTouchIosChoices(JNIEnv *env,
                                                                                 jclass type) {
    jlong row = 1 | 2 << 5 | 3 << 10;
    return row | row << 32;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeTouchWeapon(
        JNIEnv *env, jclass type, jint command, jint value, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int accepted = current(touchContext, PLAYING);
    if (!accepted) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    switch (command) {
        case 1: say("[game] weapon bar shows slot %d", value); break;
        case 2: slot = value % SLOTS; say("[game] weapon bar chose slot %d", slot); break;
        case 3: say("[game] weapon bar kept slot %d", value); break;
        case 4:
        case 5:
            pickerRow = command - 4;
            pickerStep = value - 15;
            say("[game] picker row %d step %d", pickerRow, pickerStep);
            break;
        case 6:
            if (pickerRow == 0) slot = ((slot + pickerStep) % SLOTS + SLOTS) % SLOTS;
            if (pickerRow == 1) ability = ((ability - 1 + pickerStep) % SLOTS + SLOTS) % SLOTS + 1;
            say("[game] picker chose slot %d ability %d", slot, ability);
            picker = 0;
            break;
        case 7: say("[game] picker closed"); picker = 0; break;
        case 8: slot = value % SLOTS; say("[game] selector chose slot %d", slot); break;
        case 9: ability = value % SLOTS + 1; say("[game] selector chose ability %d", ability); break;
        case 10: say("[game] plasmid reload"); break;
        default: accepted = 0;
    }
    pickerRow = command == 6 || command == 7 ? -1 : pickerRow;
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeText(
        JNIEnv *env, jclass type, jstring text, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int accepted = current(touchContext, MENU) && text != NULL;
    if (accepted) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        strncat(field, chars, sizeof field - 1 - strlen(field));
        say("[game] text \"%s\", field \"%s\"", chars, field);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeDelete(
        JNIEnv *env, jclass type, jint characters, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int accepted = current(touchContext, MENU);
    if (accepted) {
        size_t length = strlen(field);
        /* One character is one UTF-8 lead byte and its continuation bytes. */
        for (int count = 0; count < characters && length > 0; count++)
            while (length > 0 && ((unsigned char) field[--length] & 0xC0) == 0x80) {}
        field[length] = 0;
        say("[game] delete %d, field \"%s\"", characters, field);
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

/* The weapon word in the low half, the vehicle flags in the high half. */
JNIEXPORT jlong JNICALL Java_org_mireren_port_GameActivity_nativeTouchDetails(JNIEnv *env,
                                                                              jclass type) {
    pthread_mutex_lock(&lock);
    jlong details = running ? (jlong) (unsigned) weaponWord() | (jlong) vehicleFlags() << 32 : 0;
    pthread_mutex_unlock(&lock);
    return details;
}

/* Counts, current images, active row, current classes; then image and class per item: the three
 * weapons (classes 100-102) in row 0, the three abilities (classes 201-203) in row 1. */
JNIEXPORT jintArray JNICALL Java_org_mireren_port_GameActivity_nativeTouchInventory(
        JNIEnv *env, jclass type, jlong touchContext) {
    pthread_mutex_lock(&lock);
    jint items[7 + 4 * SLOTS] = {SLOTS, SLOTS, slot + 1, ability, plasmid, 100 + slot,
                                 200 + ability};
    for (int index = 0; index < SLOTS; index++) {
        items[7 + 2 * index] = index + 1;
        items[8 + 2 * index] = 100 + index;
        items[7 + 2 * SLOTS + 2 * index] = index + 1;
        items[8 + 2 * SLOTS + 2 * index] = 201 + index;
    }
    int accepted = current(touchContext, PLAYING);
    pthread_mutex_unlock(&lock);
    jintArray array = (*env)->NewIntArray(env, accepted ? 7 + 4 * SLOTS : 0);
    if (array && accepted) (*env)->SetIntArrayRegion(env, array, 0, 7 + 4 * SLOTS, items);
    return array;
}

JNIEXPORT jboolean JNICALL Java_org_mireren_port_GameActivity_nativeTouchInventorySelect(
        JNIEnv *env, jclass type, jint phase, jint image, jint itemClass, jlong touchContext) {
    pthread_mutex_lock(&lock);
    int row = phase - 11;
    int accepted = current(touchContext, PLAYING) && (row == 0 || row == 1)
        && itemClass >= 100 * (row + 1) + row && itemClass < 100 * (row + 1) + row + SLOTS;
    if (accepted) {
        if (row == 0) slot = itemClass - 100;
        else ability = itemClass - 200;
        plasmid = row;
        say("[game] inventory chose row %d image %d class %d", row, image, itemClass);
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

/* The vehicle profile: 0 on foot; -1 while no game runs. */
JNIEXPORT jint JNICALL Java_org_mireren_port_GameActivity_nativeTouchVehicle(JNIEnv *env,
                                                                            jclass type) {
    pthread_mutex_lock(&lock);
    jint vehicle = running ? 0 : -1;
    pthread_mutex_unlock(&lock);
    return vehicle;
}

JNIEXPORT void JNICALL Java_org_mireren_port_GameActivity_nativeTouchOptions(
        JNIEnv *env, jclass type, jboolean enabled, jint mode) {
    pthread_mutex_lock(&lock);
    if (running && (enabled != touchEnabled || mode != touchMode))
        say("[game] touch options: enabled %d, mode %d", enabled, mode);
    touchEnabled = enabled;
    touchMode = mode;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_mireren_port_GameActivity_nativeTouchAim(JNIEnv *env,
                                                                        jclass type,
                                                                        jboolean assist) {
    pthread_mutex_lock(&lock);
    if (running && assist != aim) say("[game] aim assist %d", assist);
    aim = assist;
    pthread_mutex_unlock(&lock);
}

/* The pad as GamepadInput reports it; the right trigger past half way fires. */
JNIEXPORT void JNICALL Java_org_mireren_port_GameActivity_nativeGamepad(
        JNIEnv *env, jclass type, jboolean connected, jboolean playStation, jint padButtons,
        jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
    int next[9] = {connected, playStation, padButtons, lt, rt, lx, ly, rx, ry};
    pthread_mutex_lock(&lock);
    if (running && memcmp(next, pad, sizeof pad) != 0) {
        say("[game] pad %s%s buttons 0x%x, triggers %d %d, left %d %d, right %d %d",
            connected ? "connected" : "disconnected", playStation ? " (PlayStation)" : "",
            padButtons, lt, rt, lx, ly, rx, ry);
        if (rt >= 128 && pad[4] < 128) fire();
    }
    memcpy(pad, next, sizeof pad);
    pthread_mutex_unlock(&lock);
}

/* The large motor in the high 16 bits, the small one in the low 16 bits. */
JNIEXPORT jint JNICALL Java_org_mireren_port_GameActivity_nativeRumble(JNIEnv *env,
                                                                      jclass type) {
    pthread_mutex_lock(&lock);
    jint motors = running && now() < rumbleUntil ? (jint) 0x80004000u : 0;
    pthread_mutex_unlock(&lock);
    return motors;
}

JNIEXPORT void JNICALL Java_org_mireren_port_GameActivity_nativeSurface(JNIEnv *env,
                                                                       jclass type,
                                                                       jobject surface) {
    say("[game] surface %s", surface ? "given" : "taken away");
}

/* Logs a pending Java exception, as "[game] <what>: <exception>", and clears it. */
static int failed(JNIEnv *env, const char *what) {
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (!error) return 0;
    (*env)->ExceptionClear(env);
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jstring text = (*env)->CallObjectMethod(env, error, (*env)->GetMethodID(env, object,
                                            "toString", "()Ljava/lang/String;"));
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    say("[game] %s: %s", what, chars ? chars : "?");
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
    return 1;
}

static jbyteArray bytes(JNIEnv *env, const void *data, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, data);
    return array;
}

/* PortCrypto.transform(encrypt, data, entropy, description) with the save's entropy and
 * description; NULL after logging a failure. */
static jobjectArray transform(JNIEnv *env, jboolean encrypt, const void *data, int length,
                              const char *what) {
    static const char entropy[] = "MireRen save", description[] = "S\0a\0v\0e\0";
    jclass crypto = (*env)->FindClass(env, "org/mireren/port/PortCrypto");
    jmethodID method = crypto ? (*env)->GetStaticMethodID(env, crypto, "transform",
                                                          "(Z[B[B[B)[[B") : NULL;
    jobjectArray result = method ? (*env)->CallStaticObjectMethod(env, crypto, method, encrypt,
        bytes(env, data, length), bytes(env, entropy, sizeof entropy - 1),
        bytes(env, description, encrypt ? sizeof description - 1 : 0)) : NULL;
    return failed(env, what) ? NULL : result;
}

static void readSave(JNIEnv *env, const char *path) {
    FILE *file = fopen(path, "rb");
    if (!file) {
        say("[game] save: none yet");
        return;
    }
    static char blob[1 << 20];
    int length = (int) fread(blob, 1, sizeof blob, file);
    fclose(file);
    jobjectArray result = transform(env, JNI_FALSE, blob, length, "save not read");
    if (!result) return;
    jbyteArray data = (*env)->GetObjectArrayElement(env, result, 0);
    jbyteArray description = (*env)->GetObjectArrayElement(env, result, 1);
    char text[512] = {0}, named[64] = {0};
    int size = (*env)->GetArrayLength(env, data);
    (*env)->GetByteArrayRegion(env, data, 0, size < 511 ? size : 511, (jbyte *) text);
    int described = (*env)->GetArrayLength(env, description);
    jbyte wide[126];
    (*env)->GetByteArrayRegion(env, description, 0, described < 126 ? described : 126, wide);
    for (int index = 0; index < described / 2 && index < 63; index++) named[index] = wide[2 * index];
    say("[game] save read (\"%s\"): %s", named, text);
}

static void writeSave(JNIEnv *env, const char *path, const char *text) {
    jobjectArray result = transform(env, JNI_TRUE, text, (int) strlen(text), "save not written");
    if (!result) return;
    jbyteArray blob = (*env)->GetObjectArrayElement(env, result, 0);
    int length = (*env)->GetArrayLength(env, blob);
    jbyte *data = (*env)->GetByteArrayElements(env, blob, NULL);
    FILE *file = fopen(path, "wb");
    int written = file && fwrite(data, 1, length, file) == (size_t) length;
    if (file && fclose(file) != 0) written = 0;
    (*env)->ReleaseByteArrayElements(env, blob, data, JNI_ABORT);
    if (written) say("[game] save written: %s", text);
    else say("[game] save not written: cannot write %s", path);
}

static void argument(JNIEnv *env, jobjectArray arguments, int index, char *out, size_t size) {
    jstring value = index < (*env)->GetArrayLength(env, arguments)
        ? (*env)->GetObjectArrayElement(env, arguments, index) : NULL;
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(out, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Arguments: the game folder, the profile folder, the renderer, then the launcher's options as
 * key=value. Returns the exit code once the user quits. */
JNIEXPORT jint JNICALL Java_org_mireren_port_GameActivity_nativeMain(
        JNIEnv *env, jclass type, jobjectArray arguments) {
    char game[2048], profile[2048], renderer[64], option[512], path[4200];
    argument(env, arguments, 0, game, sizeof game);
    argument(env, arguments, 1, profile, sizeof profile);
    argument(env, arguments, 2, renderer, sizeof renderer);
    pthread_mutex_lock(&lock);
    /* One engine a process: a run still waiting for Quit belongs to an activity that is gone
     * (finished by Back, or left by a restarted process), so a new start ends it first. */
    if (running) {
        quit = superseded = 1;
        pthread_cond_broadcast(&changed);
        while (running) pthread_cond_wait(&changed, &lock);
    }
    pthread_mutex_lock(&logLock);
    snprintf(logPath, sizeof logPath, "%s/mireren.log", profile);
    pthread_mutex_unlock(&logLock);
    say("[game] engine stand-in started: game %s, renderer %s", game, renderer);
    for (int index = 3; index < (*env)->GetArrayLength(env, arguments); index++) {
        argument(env, arguments, index, option, sizeof option);
        say("[game] option %s", option);
    }
    snprintf(path, sizeof path, "%s/Builds/Release/Mireren.exe", game);
    struct stat executable;
    if (access(path, R_OK) != 0 || stat(path, &executable) != 0 || executable.st_size == 0) {
        say("[void] FATAL: the game's executable is missing or empty: %s", path);
        pthread_mutex_unlock(&lock);
        return 70;
    }
    context = PLAYING;
    quit = held = plasmid = picker = 0;
    slot = 0;
    ability = 1;
    pressRow = pointerRow = pickerRow = -1;
    field[0] = 0;
    rumbleUntil = 0;
    memset(pad, 0, sizeof pad);
    pthread_mutex_unlock(&lock);

    char adapter[64] = "none", save[512];
    jclass crypto = (*env)->FindClass(env, "org/mireren/port/PortCrypto");
    jmethodID method = crypto ? (*env)->GetStaticMethodID(env, crypto, "getAdapterMacHex",
                                                          "()Ljava/lang/String;") : NULL;
    jstring mac = method ? (*env)->CallStaticObjectMethod(env, crypto, method) : NULL;
    if (!failed(env, "adapter unavailable") && mac) {
        const char *chars = (*env)->GetStringUTFChars(env, mac, NULL);
        snprintf(adapter, sizeof adapter, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, mac, chars);
        say("[game] adapter %s", adapter);
    }
    snprintf(path, sizeof path, "%s/mireren-save.bin", profile);
    readSave(env, path);

    pthread_mutex_lock(&lock);
    running = 1;
    while (!quit) pthread_cond_wait(&changed, &lock);
    running = 0;
    if (superseded) {
        /* Ended by a new start: no save and no log line; the code reaches no activity. */
        superseded = 0;
        pthread_cond_broadcast(&changed);
        pthread_mutex_unlock(&lock);
        return 1;
    }
    snprintf(save, sizeof save, "adapter %s, text \"%s\"", adapter, field);
    pthread_mutex_unlock(&lock);

    writeSave(env, path, save);
    say("[game] quit: exit code 0");
    return 0;
}
