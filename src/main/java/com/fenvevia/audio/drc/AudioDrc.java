/*
 * Forwards calls to native code in the bydAudioDrc library, which is loaded when the class
 * initializes. init and release drop the native int results, and process returns whatever buffer
 * the native code yields.
 */
package com.fenvevia.audio.drc;

import java.nio.ByteBuffer;

public class AudioDrc {

    static {
        System.loadLibrary("bydAudioDrc");
    }

    public void init() {
        drcInit();
    }

    public void release() {
        drcRelease();
    }


    public ByteBuffer process(ByteBuffer in) {
        return processAudio(in);
    }


    private native int drcInit();
    private native int drcRelease();
    private native ByteBuffer processAudio(ByteBuffer buffer);
}
