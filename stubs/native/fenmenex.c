/*
 * JNI half of the stand-in for the app's native proxy core: each native method of
 * ru.fenmenex.vpn.core.Core is handed to a static method of stubs.core.CoreEngine. Only the tun
 * descriptor is handled here: it is checked, kept while the core runs and closed on stop.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

#define ENGINE "stubs/core/CoreEngine"
#define STR "Ljava/lang/String;"

static pthread_mutex_t fd_lock = PTHREAD_MUTEX_INITIALIZER;
static int tun_fd = -1;

/* Looks the engine class up on every call (no caching across class loaders). */
static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *mid) {
    jclass cls = (*env)->FindClass(env, ENGINE);
    if (cls == NULL) return NULL;
    *mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (*mid == NULL) {
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    return cls;
}

#define CALL_OBJECT(name, sig, ...) do { \
        jmethodID mid; \
        jclass cls = engine(env, name, sig, &mid); \
        if (cls == NULL) return NULL; \
        jobject res = (*env)->CallStaticObjectMethod(env, cls, mid, ##__VA_ARGS__); \
        (*env)->DeleteLocalRef(env, cls); \
        return (jstring) res; \
    } while (0)

#define CALL_VOID(name, sig, ...) do { \
        jmethodID mid; \
        jclass cls = engine(env, name, sig, &mid); \
        if (cls == NULL) return; \
        (*env)->CallStaticVoidMethod(env, cls, mid, ##__VA_ARGS__); \
        (*env)->DeleteLocalRef(env, cls); \
    } while (0)

/* Closes the kept descriptor unless it is `keep`; then keeps `next`, or closes it if `close_next`. */
static void replace_fd(int next, int keep, int close_next) {
    pthread_mutex_lock(&fd_lock);
    if (tun_fd >= 0 && tun_fd != keep) close(tun_fd);
    if (close_next && next >= 0) close(next);
    tun_fd = close_next ? -1 : next;
    pthread_mutex_unlock(&fd_lock);
}

JNIEXPORT void JNICALL Java_ru_fenmenex_vpn_core_Core_nativeInit(JNIEnv *env, jclass k, jstring home) {
    CALL_VOID("init", "(" STR ")V", home);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeInspect(JNIEnv *env, jclass k, jbyteArray config) {
    CALL_OBJECT("inspect", "([B)" STR, config);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeStart(JNIEnv *env, jclass k, jbyteArray config, jint fd) {
    if (fd < 0 || fcntl(fd, F_GETFD) < 0) {
        char msg[96];
        snprintf(msg, sizeof msg, "недействительный дескриптор tun (fd=%d)", (int) fd);
        return (*env)->NewStringUTF(env, msg);
    }
    jmethodID mid;
    jclass cls = engine(env, "start", "([BI)" STR, &mid);
    jobject res = NULL;
    if (cls != NULL) {
        res = (*env)->CallStaticObjectMethod(env, cls, mid, config, fd);
        (*env)->DeleteLocalRef(env, cls);
    }
    /* The core owns the descriptor: a running session's old one is closed, a failed start closes the new one. */
    int ok = cls != NULL && !(*env)->ExceptionCheck(env) && res == NULL;
    replace_fd(fd, fd, !ok);
    return (jstring) res;
}

JNIEXPORT void JNICALL Java_ru_fenmenex_vpn_core_Core_nativeStop(JNIEnv *env, jclass k) {
    CALL_VOID("stop", "()V");
    replace_fd(-1, -1, 0);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeState(JNIEnv *env, jclass k) {
    CALL_OBJECT("state", "()" STR);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeSelect(JNIEnv *env, jclass k, jstring group, jstring proxy) {
    CALL_OBJECT("select", "(" STR STR ")" STR, group, proxy);
}

JNIEXPORT void JNICALL Java_ru_fenmenex_vpn_core_Core_nativeSetDns(JNIEnv *env, jclass k, jstring servers) {
    CALL_VOID("setDns", "(" STR ")V", servers);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeTestDelays(JNIEnv *env, jclass k, jint timeout) {
    CALL_OBJECT("testDelays", "(I)" STR, timeout);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeTraffic(JNIEnv *env, jclass k) {
    CALL_OBJECT("traffic", "()" STR);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeExitInfo(JNIEnv *env, jclass k, jint limit) {
    CALL_OBJECT("exitInfo", "(I)" STR, limit);
}

JNIEXPORT jstring JNICALL Java_ru_fenmenex_vpn_core_Core_nativeLogs(JNIEnv *env, jclass k) {
    CALL_OBJECT("logs", "()" STR);
}

JNIEXPORT void JNICALL Java_ru_fenmenex_vpn_core_Core_nativeClearLogs(JNIEnv *env, jclass k) {
    CALL_VOID("clearLogs", "()V");
}
