/*
 * Stand-in for libbheemasynth, the native sound engine behind com.zalvafen.Zalvafen. It renders
 * no sound: each native method does the least its callers expect and writes one line a call to
 * standard error.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

static int running;

static void say(const char *what, const char *detail)
{
    fprintf(stderr, "bheemasynth: %s %s\n", what, detail);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_zalvafen_Zalvafen_nativeinit(JNIEnv *env, jclass cls)
{
    running = 0;
    say("init", "");
}

JNIEXPORT jstring JNICALL Java_com_zalvafen_Zalvafen_getts(JNIEnv *env, jclass cls)
{
    char stamp[32];
    time_t now = time(NULL);
    struct tm local;
    localtime_r(&now, &local);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &local);
    say("getts", stamp);
    return (*env)->NewStringUTF(env, stamp);
}

/* Functional only for a copy that the store installed. */
JNIEXPORT jint JNICALL Java_com_zalvafen_Zalvafen_nStartApp(JNIEnv *env, jclass cls, jlong appId, jint playStoreStatus)
{
    char detail[64];
    snprintf(detail, sizeof detail, "%lld %d", (long long) appId, (int) playStoreStatus);
    say("startapp", detail);
    return playStoreStatus == 1 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zalvafen_Zalvafen_nStartZalvafen(JNIEnv *env, jclass cls)
{
    running = 1;
    say("start", "");
    return running;
}

/* Checks that the profile file can be read. */
JNIEXPORT void JNICALL Java_com_zalvafen_Zalvafen_nInitializeProfile(JNIEnv *env, jclass cls, jstring name, jint id)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *file = fopen(path, "rb");
    char detail[512];
    snprintf(detail, sizeof detail, "%d %s %s", (int) id, path, file ? "readable" : "unreadable");
    if (file)
        fclose(file);
    (*env)->ReleaseStringUTFChars(env, name, path);
    say("profile", detail);
}

JNIEXPORT void JNICALL Java_com_zalvafen_Zalvafen_nConfigureZalvafen(JNIEnv *env, jclass cls, jstring message)
{
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    say("configure", text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT jint JNICALL Java_com_zalvafen_Zalvafen_nPassNative(JNIEnv *env, jclass cls, jint installStatus)
{
    char detail[16];
    snprintf(detail, sizeof detail, "%d", (int) installStatus);
    say("passnative", detail);
    return installStatus;
}
