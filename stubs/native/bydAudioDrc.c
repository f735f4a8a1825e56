/*
 * Stand-in for the car's native libbydAudioDrc.so behind com.fenvevia.audio.drc.AudioDrc: a
 * small dynamic range compressor for 16-bit PCM. processAudio compresses the direct buffer's
 * samples [0, limit) in place (threshold about -12 dBFS, ratio 4:1, 1 ms attack, 100 ms release
 * at 48 kHz, make-up gain 1.5) and returns the same buffer.
 */
#include <jni.h>
#include <stdint.h>

static const float THRESHOLD = 8192.0f;
static const float RATIO = 4.0f;
static const float ATTACK = 0.0206f;   /* 1 - exp(-1 / (0.001 * 48000)) */
static const float RELEASE = 0.000208f; /* 1 - exp(-1 / (0.1 * 48000)) */
static const float MAKEUP = 1.5f;
static float envelope = 0.0f;

JNIEXPORT jint JNICALL Java_com_fenvevia_audio_drc_AudioDrc_drcInit(JNIEnv *env, jobject self) {
    envelope = 0.0f;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvevia_audio_drc_AudioDrc_drcRelease(JNIEnv *env, jobject self) {
    envelope = 0.0f;
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_fenvevia_audio_drc_AudioDrc_processAudio(JNIEnv *env, jobject self, jobject buffer) {
    if (buffer == NULL) return NULL;
    int16_t *samples = (int16_t *) (*env)->GetDirectBufferAddress(env, buffer);
    if (samples == NULL) return buffer;
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jint limit = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bufferClass, "limit", "()I"));
    for (jint i = 0; i < limit / 2; i++) {
        float x = samples[i];
        float level = x < 0 ? -x : x;
        envelope += (level > envelope ? ATTACK : RELEASE) * (level - envelope);
        float gain = MAKEUP;
        if (envelope > THRESHOLD) {
            gain *= (THRESHOLD + (envelope - THRESHOLD) / RATIO) / envelope;
        }
        float y = x * gain;
        if (y > 32767.0f) y = 32767.0f;
        if (y < -32768.0f) y = -32768.0f;
        samples[i] = (int16_t) (y < 0 ? y - 0.5f : y + 0.5f);
    }
    return buffer;
}
