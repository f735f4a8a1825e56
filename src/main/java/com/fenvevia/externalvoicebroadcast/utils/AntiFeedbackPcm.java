package com.fenvevia.externalvoicebroadcast.utils;

/**
 * Conditions microphone PCM (16-bit little-endian, interleaved stereo) before it goes to the
 * exterior speaker: a one-pole high-pass per channel takes out the low rumble that starts
 * acoustic feedback, and samples above the threshold are pulled down so the loop gain stays
 * below one. The filter state carries over between buffers.
 */
public final class AntiFeedbackPcm {
    private static final int CHANNELS = 2;
    /** High-pass pole for about 120 Hz at 48 kHz. */
    private static final float HIGH_PASS_POLE = 0.984f;
    /** Samples above this (about -6 dBFS) are compressed 4:1. */
    private static final int THRESHOLD = 16384;
    private static final int RATIO = 4;

    /**
     * Static filter history: every caller shares one stream's state, hence the synchronized
     * process().
     */
    private static final float[] sLastIn = new float[CHANNELS];
    private static final float[] sLastOut = new float[CHANNELS];

    private AntiFeedbackPcm() {
    }

    /**
     * Processes the first {@code length} bytes of {@code data} in place.
     */
    public static synchronized void process(byte[] data, int length) {
        // Clamped to the array and rounded down to even so data[i + 1] stays in range: length 7
        // processes 6 bytes and leaves the last one untouched.
        int end = Math.min(length, data.length) & ~1;
        // Channels alternate per sample, so the buffer must start on a left-channel sample.
        for (int i = 0, ch = 0; i < end; i += 2, ch = (ch + 1) % CHANNELS) {
            // The short cast sign-extends: bytes 0xFF, 0x7F give 32767, and 0x00, 0x80 give
            // -32768.
            float in = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            float out = HIGH_PASS_POLE * (sLastOut[ch] + in - sLastIn[ch]);
            sLastIn[ch] = in;
            sLastOut[ch] = out;
            float magnitude = Math.abs(out);
            if (magnitude > THRESHOLD) {
                // Example: 24576 becomes 16384 + 8192 / 4 = 18432.
                magnitude = THRESHOLD + (magnitude - THRESHOLD) / RATIO;
                out = Math.copySign(magnitude, out);
            }
            // Clamped to the 16-bit range before rounding so the two written bytes hold the whole
            // sample.
            int sample = Math.round(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, out)));
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> 8);
        }
    }
}
