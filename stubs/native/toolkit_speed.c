/*
 * Stand-in for the toolkit's native speed library (libtoolkit_speed.so), whose engine hooks patch
 * a game's native code and are not rebuilt here. It keeps the values that SpeedNative hands it and
 * reports what it can check for real: whether the engine library at the last lib path is readable.
 * It has no Lua engine, so the Lua and battle-patch bits stay clear.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

static char lib_path[4096];
static int hook_type;
static float speed = 1.0f;
static int enabled;
static int debug_log;

JNIEXPORT void JNICALL Java_com_mirezo_speed_SpeedNative_nSetLibPath(JNIEnv *env, jobject self, jstring path) {
    lib_path[0] = '\0';
    if (path == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(lib_path, chars, sizeof(lib_path) - 1);
    lib_path[sizeof(lib_path) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jint JNICALL Java_com_mirezo_speed_SpeedNative_nInstallHook(JNIEnv *env, jobject self, jint type) {
    hook_type = type;
    return 1;
}

JNIEXPORT jfloat JNICALL Java_com_mirezo_speed_SpeedNative_nSetSpeed(JNIEnv *env, jobject self, jfloat value) {
    speed = value;
    return speed;
}

JNIEXPORT jboolean JNICALL Java_com_mirezo_speed_SpeedNative_nSetEnabled(JNIEnv *env, jobject self, jboolean on) {
    enabled = on;
    return on;
}

/* Status bits as SpeedNative.describeFlags names them: 1 scheduler symbol found, 2 scheduler applied. */
JNIEXPORT jint JNICALL Java_com_mirezo_speed_SpeedNative_nApplyCocosStrategy(JNIEnv *env, jobject self, jfloat value, jboolean on, jint flags) {
    int status = 0;
    speed = value;
    enabled = on;
    if (lib_path[0] != '\0' && access(lib_path, R_OK) == 0) {
        status |= 1;
        if (flags & 1) {
            status |= 2;
        }
    }
    return status;
}

JNIEXPORT void JNICALL Java_com_mirezo_speed_SpeedNative_nSetDebugLogEnabled(JNIEnv *env, jobject self, jboolean on) {
    debug_log = on;
}
