/*
 * Stand-in for libNotnolib, the installer's native library (com.an1.unpackdata.MainActivity).
 * yrjrgpenkjzp(versionCode) returns the URL of the data manifest for that version code:
 * $MIREREN_DATA_URL/manifest-<versionCode>.json, for example
 * http://127.0.0.1:8080/manifest-1.json. It holds no address of its own: with the variable unset
 * or empty it returns null, and the installer shows "Failed to initialize".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_an1_unpackdata_MainActivity_yrjrgpenkjzp(JNIEnv *env, jobject self, jlong versionCode)
{
    (void) self;
    const char *base = getenv("MIREREN_DATA_URL");
    if (base == NULL || base[0] == '\0') return NULL;
    char url[4096];
    int n = snprintf(url, sizeof url, "%s/manifest-%lld.json", base, (long long) versionCode);
    if (n < 0 || (size_t) n >= sizeof url) return NULL;
    return (*env)->NewStringUTF(env, url);
}
