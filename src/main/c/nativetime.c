/*
 * JNI library "nativetime" for se.fennevik.util.NativeSystemTime:
 * wall-clock time and the calling thread's CPU time, both in microseconds.
 */
#include <jni.h>
#include <time.h>

static jlong micros(clockid_t clock) {
    struct timespec ts;
    if (clock_gettime(clock, &ts) != 0) {
        return -1;
    }
    return (jlong) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

/* Microseconds since the Epoch. */
JNIEXPORT jlong JNICALL Java_se_fennevik_util_NativeSystemTime_systemNativeTime(JNIEnv *env, jclass cls) {
    return micros(CLOCK_REALTIME);
}

/* CPU time of the calling thread in microseconds (CpuTimeMonitor samples microseconds). */
JNIEXPORT jlong JNICALL Java_se_fennevik_util_NativeSystemTime_systemCpuTime(JNIEnv *env, jclass cls) {
    return micros(CLOCK_THREAD_CPUTIME_ID);
}
