/*
 * Holds integer codes grouped by prefix: body areas and commands, remote-control commands,
 * transaction codes, negative error results and lock states, all as compile-time constants.
 */
package com.fenvevia.ckzs.can;

public final class VehicleConst {
    public static final int BODYWORK_AREA_BODY_HORN = 433;
    public static final int BODYWORK_AREA_EXT_AMP = 850;
    public static final int BODYWORK_AREA_HORN = 449;
    public static final int BODYWORK_CMD_BODY_HORN = 67;
    public static final int BODYWORK_CMD_EXT_AMP1 = 4150;
    public static final int BODYWORK_CMD_EXT_AMP2 = 4160;
    public static final int BODYWORK_CMD_EXT_AMP3 = 4159;
    public static final int BODYWORK_CMD_HORN = 14;
    /**
     * Error results are negative, so callers can tell them from zero or positive results.
     */
    public static final int ERROR_EXCEPTION = -3;
    public static final int ERROR_NO_BINDER = -1;
    public static final int ERROR_SHELL_CALL = -10011;
    public static final int ERROR_TRANSACT_FAILED = -2;
    public static final long FLASH_WINDOW_MS = 2000;
    public static final VehicleConst INSTANCE = new VehicleConst();
    public static final int INVALID_VALUE = 65535;
    /**
     * LockEventDetector compares the reported lock state against these two values; any other value
     * makes it ignore the event.
     */
    public static final int LOCK_STATE_LOCKED = 2;
    public static final int LOCK_STATE_UNLOCKED = 1;
    public static final int REMOTE_CMD_CLOSE_WINDOW = 17;
    public static final int REMOTE_CMD_FLASH = 22;
    public static final int REMOTE_CMD_LOCK = 7;
    public static final int REMOTE_CMD_OPEN_TRUNK = 6;
    public static final int REMOTE_CMD_POWER_OFF = 9;
    public static final int REMOTE_CMD_UNLOCK = 5;
    public static final int REMOTE_CONTROL_AREA = 5;
    /**
     * Transaction codes are passed as the code argument of a binder call such as
     * RawBinderNative.transact.
     */
    public static final int TRANSACT_ENABLE_DEVICE = 4;
    public static final int TRANSACT_GET_BUFFER = 8;
    public static final int TRANSACT_GET_INT = 6;
    public static final int TRANSACT_REMOTE_CONTROL = 40;
    public static final int TRANSACT_SEND_CAN = 42;

    private VehicleConst() {
    }
}
