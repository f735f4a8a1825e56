package com.fenvevia.audio.drc;

public final class R {

    private R() {
    }
}
