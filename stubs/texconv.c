/*
 * Stand-in for libtexconv, the native texture converter behind org.mireren.port.TextureConverter.
 * It converts no pixels. Its textures are the DDS files under Content/ of the folder it is given
 * whose FourCC is DXT1, DXT3 or DXT5; scan reports their count, bytes and format flags as
 * TextureConverter.scan decodes them, and whether Content/port-textures.tvt (the converted output)
 * exists. Convert copies those textures into that file, one at a time with a short pause so that
 * progress and cancel can be watched; a cancelled or failed run leaves nothing behind. Undo
 * removes the file. Threads, quality and the report arguments are accepted and not used.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define OUTPUT "Content/port-textures.tvt"
#define PAUSE_MS 150

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char message[1024];
static atomic_int cancelled;
/* Textures done, textures in all, bytes done, bytes in all: what nativeProgress returns. */
static atomic_llong progress[4];

struct texture { char *path; char *name; long long size; };
struct list { struct texture *items; size_t count, capacity; long long bytes; long long flags; };

static void fail(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&lock);
    vsnprintf(message, sizeof message, format, args);
    pthread_mutex_unlock(&lock);
    va_end(args);
}

/* The flag TextureConverter.scan reads for a DDS file's FourCC (at byte 84), or 0. */
static long long flag_of(const char *path)
{
    unsigned char header[88];
    FILE *file = fopen(path, "rb");
    if (!file) return 0;
    size_t count = fread(header, 1, sizeof header, file);
    fclose(file);
    if (count < sizeof header || memcmp(header, "DDS ", 4)) return 0;
    if (!memcmp(header + 84, "DXT1", 4)) return 0x8;
    if (!memcmp(header + 84, "DXT3", 4)) return 0x80;
    if (!memcmp(header + 84, "DXT5", 4)) return 0x1000;
    return 0;
}

static void release(struct list *list)
{
    for (size_t i = 0; i < list->count; i++) {
        free(list->items[i].path);
        free(list->items[i].name);
    }
    free(list->items);
}

/* Adds the textures under dir (named relative to Content/) to list; -1 with a message on failure. */
static int walk(const char *dir, const char *relative, struct list *list)
{
    DIR *handle = opendir(dir);
    if (!handle) {
        fail("Cannot read %s: %s", dir, strerror(errno));
        return -1;
    }
    struct dirent *entry;
    while ((entry = readdir(handle))) {
        const char *name = entry->d_name;
        if (!strcmp(name, ".") || !strcmp(name, "..")) continue;
        char path[4096], inner[4096];
        snprintf(path, sizeof path, "%s/%s", dir, name);
        snprintf(inner, sizeof inner, "%s%s%s", relative, *relative ? "/" : "", name);
        struct stat info;
        if (stat(path, &info)) continue;
        if (S_ISDIR(info.st_mode)) {
            if (walk(path, inner, list)) {
                closedir(handle);
                return -1;
            }
            continue;
        }
        size_t length = strlen(name);
        long long flag;
        if (!S_ISREG(info.st_mode) || length < 4 || strcasecmp(name + length - 4, ".dds")
                || !(flag = flag_of(path)))
            continue;
        if (list->count == list->capacity) {
            list->capacity = list->capacity ? list->capacity * 2 : 64;
            list->items = realloc(list->items, list->capacity * sizeof *list->items);
        }
        list->items[list->count++] = (struct texture) { strdup(path), strdup(inner), info.st_size };
        list->bytes += info.st_size;
        list->flags |= flag;
    }
    closedir(handle);
    return 0;
}

static int textures(const char *folder, struct list *list)
{
    char content[4096];
    struct stat info;
    memset(list, 0, sizeof *list);
    if (!folder) {
        fail("No folder was given");
        return -1;
    }
    snprintf(content, sizeof content, "%s/Content", folder);
    if (stat(content, &info) || !S_ISDIR(info.st_mode)) {
        fail("No Content folder in %s", folder);
        return -1;
    }
    return walk(content, "", list);
}

static const char *chars(JNIEnv *env, jstring text)
{
    return text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
}

static void unchars(JNIEnv *env, jstring text, const char *chars)
{
    if (text) (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jlongArray JNICALL Java_org_mireren_port_TextureConverter_nativeScan(JNIEnv *env, jclass type,
        jstring source, jstring destination, jstring report, jint limit)
{
    const char *from = chars(env, source), *to = chars(env, destination);
    struct list list;
    jlongArray result = NULL;
    if (!textures(from, &list)) {
        char output[4096];
        struct stat info;
        long long converted[3] = { 0, 0, 0 };
        snprintf(output, sizeof output, "%s/" OUTPUT, to ? to : from);
        FILE *file = fopen(output, "rb");
        if (file && !fstat(fileno(file), &info) && fscanf(file, "TVT1 %lld", &converted[1]) == 1) {
            converted[0] = 1;
            converted[2] = info.st_size;
        }
        if (file) fclose(file);
        jlong values[6] = { (jlong) list.count, list.bytes, converted[0], converted[1], converted[2], list.flags };
        result = (*env)->NewLongArray(env, 6);
        (*env)->SetLongArrayRegion(env, result, 0, 6, values);
    }
    release(&list);
    unchars(env, source, from);
    unchars(env, destination, to);
    return result;
}

JNIEXPORT jlongArray JNICALL Java_org_mireren_port_TextureConverter_nativeProgress(JNIEnv *env, jclass type)
{
    jlong values[4];
    for (int i = 0; i < 4; i++) values[i] = atomic_load(&progress[i]);
    jlongArray result = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}

/* 0 when converted, 1 when cancelled, 2 on failure (the message tells why). */
static int convert(const char *from, const char *to, int quality)
{
    struct list list;
    if (textures(from, &list)) {
        release(&list);
        return 2;
    }
    atomic_store(&progress[1], (long long) list.count);
    atomic_store(&progress[3], list.bytes);
    char output[4096], part[4200];
    snprintf(output, sizeof output, "%s/" OUTPUT, to);
    snprintf(part, sizeof part, "%s.part", output);
    FILE *out = fopen(part, "wb");
    if (!out) {
        fail("Cannot write %s: %s", part, strerror(errno));
        release(&list);
        return 2;
    }
    int status = 0;
    fprintf(out, "TVT1 %zu %d\n", list.count, quality);
    for (size_t i = 0; i < list.count && !status; i++) {
        struct texture *texture = &list.items[i];
        for (int slept = 0; slept < PAUSE_MS && !atomic_load(&cancelled); slept += 10)
            nanosleep(&(struct timespec) { 0, 10 * 1000000L }, NULL);
        if (atomic_load(&cancelled)) {
            fail("Cancelled");
            status = 1;
            break;
        }
        FILE *in = fopen(texture->path, "rb");
        if (!in) {
            fail("Cannot read %s: %s", texture->path, strerror(errno));
            status = 2;
            break;
        }
        fprintf(out, "%s\n%lld\n", texture->name, texture->size);
        char buffer[65536];
        size_t count;
        while ((count = fread(buffer, 1, sizeof buffer, in)) > 0) {
            if (fwrite(buffer, 1, count, out) != count) {
                fail("Cannot write %s: %s", part, strerror(errno));
                status = 2;
                break;
            }
            atomic_fetch_add(&progress[2], (long long) count);
        }
        fclose(in);
        atomic_fetch_add(&progress[0], 1);
    }
    if (fclose(out) && !status) {
        fail("Cannot write %s: %s", part, strerror(errno));
        status = 2;
    }
    if (!status && rename(part, output)) {
        fail("Cannot write %s: %s", output, strerror(errno));
        status = 2;
    }
    if (status) remove(part);
    release(&list);
    return status;
}

JNIEXPORT jint JNICALL Java_org_mireren_port_TextureConverter_nativeConvert(JNIEnv *env, jclass type,
        jstring source, jstring destination, jint threads, jint quality, jstring report, jint limit)
{
    const char *from = chars(env, source), *to = chars(env, destination);
    for (int i = 0; i < 4; i++) atomic_store(&progress[i], 0);
    int status = convert(from, to ? to : from, quality);
    /* Cleared when the run ends, not when it starts, so a cancel that comes first still counts. */
    atomic_store(&cancelled, 0);
    unchars(env, source, from);
    unchars(env, destination, to);
    return status;
}

JNIEXPORT jint JNICALL Java_org_mireren_port_TextureConverter_nativeUndo(JNIEnv *env, jclass type,
        jstring source, jstring destination)
{
    const char *from = chars(env, source), *to = chars(env, destination);
    int status = 0;
    char output[4096];
    if (!to && !from) {
        fail("No folder was given");
        status = 2;
    } else {
        snprintf(output, sizeof output, "%s/" OUTPUT, to ? to : from);
        if (remove(output) && errno != ENOENT) {
            fail("Cannot remove %s: %s", output, strerror(errno));
            status = 2;
        }
    }
    unchars(env, source, from);
    unchars(env, destination, to);
    return status;
}

JNIEXPORT jstring JNICALL Java_org_mireren_port_TextureConverter_nativeMessage(JNIEnv *env, jclass type)
{
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, message);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_org_mireren_port_TextureConverter_nativeCancel(JNIEnv *env, jclass type)
{
    atomic_store(&cancelled, 1);
}
