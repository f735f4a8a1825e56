/*
 * Stand-in (stubs/) for libraw_binder.so, the car's raw binder bridge behind
 * com.fenvevia.ckzs.can.RawBinderNative. This host has no binder driver and no car auto service:
 * init succeeds, every service lookup finds nothing (-1), and transact/callback registration
 * fail (-1), so the app's callers see their "no binder" path.
 */
#include <jni.h>

#define F(name) Java_com_fenvevia_ckzs_can_RawBinderNative_##name

static jboolean looping = JNI_FALSE;

JNIEXPORT void JNICALL F(nativeCleanup)(JNIEnv *env, jobject self) { looping = JNI_FALSE; }

JNIEXPORT jint JNICALL F(nativeEnterLoop)(JNIEnv *env, jobject self) { return -1; }

JNIEXPORT void JNICALL F(nativeExitLoop)(JNIEnv *env, jobject self) { looping = JNI_FALSE; }

JNIEXPORT jint JNICALL F(nativeInit)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jboolean JNICALL F(nativeIsLooping)(JNIEnv *env, jobject self) { return looping; }

JNIEXPORT jint JNICALL F(nativeLookupService)(JNIEnv *env, jobject self, jstring name) { return -1; }

JNIEXPORT jint JNICALL F(nativeRegisterCanCallback)(JNIEnv *env, jobject self, jint area, jobject callback) {
    return -1;
}

JNIEXPORT jint JNICALL F(nativeTransact)(JNIEnv *env, jobject self, jint handle, jint code, jbyteArray data,
                                         jintArray length, jbyteArray reply) {
    return -1;
}
