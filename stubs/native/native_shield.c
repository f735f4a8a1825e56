/*
 * Stand-in (stubs/) for libnative_shield.so, the native library behind
 * com.fenvevia.ckzs.NativeShield. The licence functions always refuse: the signature never
 * verifies, no machine code is given, and generateLicense throws, so no entered code ever
 * matches. The hidden HAL class names are not given (null), and the audio attribute values are
 * negative ("leave as built").
 */
#include <jni.h>

#define F(name) Java_com_fenvevia_ckzs_NativeShield_##name

JNIEXPORT jboolean JNICALL F(verifySignature)(JNIEnv *env, jclass cls, jobject context) { return JNI_FALSE; }

JNIEXPORT jstring JNICALL F(machineCode)(JNIEnv *env, jclass cls, jstring vin) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring JNICALL F(generateLicense)(JNIEnv *env, jclass cls, jstring vin) {
    jclass ex = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    (*env)->ThrowNew(env, ex, "no licence codes in the stand-in");
    return NULL;
}

JNIEXPORT jstring JNICALL F(getHalClass)(JNIEnv *env, jclass cls, jint index) { return NULL; }

JNIEXPORT jint JNICALL F(getAudioFlags)(JNIEnv *env, jclass cls) { return -1; }

JNIEXPORT jint JNICALL F(getContentType)(JNIEnv *env, jclass cls) { return -1; }

JNIEXPORT jint JNICALL F(getUsage)(JNIEnv *env, jclass cls) { return -1; }
