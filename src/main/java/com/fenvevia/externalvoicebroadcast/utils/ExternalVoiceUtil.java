/*
 * Holds shared constants: the audio log tag, the integer condition codes that NotificationUtils
 * turns into user messages, and the allowed speed bounds of 0.0 to 5.0.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExternalVoiceUtil {
    public static final String AUDIO_TAG = "EXTERNAL_VOICE";

    /**
     * The codes are unique but not declared in order; NotificationUtils has a message for 5 but
     * none for 6.
     */
    public static final int CONDITION_EXTERNAL_VOICE = 5;
    public static final int CONDITION_INTERNAL_ERROR = 6;

    public static final int CONDITION_GEAR_NOT_P = 1;
    public static final int CONDITION_PHONE_ACTIVE = 2;
    public static final int CONDITION_VOICE_ACTIVE = 3;
    public static final int CONDITION_MUSIC_OUTSIDE_ACTIVE = 4;
    public static final int CONDITION_OVER_SPEED = 7;
    public static final int CONDITION_UI_STOP = 8;
    public static final int CONDITION_LOSS_AUDIOFOCUS = 9;
    public static final int CONDITION_AUTO_SPEED_ABOVE_ZERO = 10;

    public static final double MAX_ALLOW_SPEED = 5.0;
    public static final double MIN_ALLOW_SPEED = 0.0;

    @Retention(RetentionPolicy.SOURCE)     // 注解仅存在于源码中，在class字节码文件中不包含
    public @interface NotificationType {}


}
