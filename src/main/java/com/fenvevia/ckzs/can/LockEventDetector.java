/*
 * Turns a stream of lock-state and flash-state reports into at most one lock or unlock callback
 * per lock change. onLockStateChanged records the latest lock state and re-arms the consumed flag.
 * onFlashStateChanged watches for the flash state leaving 9 and then calls checkAndTrigger, which
 * picks the lock or unlock listener from the recorded state. It also enforces a 3-second gap per
 * direction. All state is static and shared through the INSTANCE singleton. Callers should set the
 * listeners and report the lock state before the flash-9 window ends, or the event is ignored.
 */
package com.fenvevia.ckzs.can;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * 车辆锁车/解锁事件检测器：闪灯状态 9 结束时，按当前锁状态触发对应监听。
 */
public final class LockEventDetector {
    private static final String TAG = "LockEvent";
    private static final File logFile = new File("/sdcard/ckzs_sounds/lock_event.log");
    public static final LockEventDetector INSTANCE = new LockEventDetector();
    private static Handler handler;
    /**
     * -1 marks a state not yet reported, at startup or after reset.
     */
    private static int lastFlashState = -1;
    private static int lastLockState = -1;
    private static Function0 lockListener;
    private static final int FLASH_LOCK = 9;
    /**
     * Minimum gap in milliseconds between two firings in the same direction; lock and unlock keep
     * separate timestamps.
     */
    private static final long MIN_TRIGGER_INTERVAL = 3000;
    private static long lastLockTriggerTime = 0;
    private static long lastUnlockTriggerTime = 0;
    private static boolean consumed = false;  // debounce 标志：本次锁车/解锁是否已消费
    /**
     * Set to the state that fired and cleared to -1 whenever the lock state changes or reset runs.
     */
    private static int lastTriggeredLockState = -1;
    private static Function0 unlockListener;
    private static SharedPreferences prefs;

    private LockEventDetector() {
    }

    /**
     * Example: a lock fires at now=10000. Another lock attempt at 12000 is blocked because 2000 <
     * 3000, and one at 13500 passes if the consumed flag has been cleared by then. The timestamp
     * is updated before the listener null check, so a missing listener still starts the 3-second
     * window.
     */
    private void checkAndTrigger() {
        // 1. debounce flag
        if (consumed) {
            log("consumed flag is true, skip trigger");
            return;
        }

        // 2. 时间 debounce
        long now = System.currentTimeMillis();
        int currentLockState = lastLockState;

        // Only 2 (locked) and 1 (unlocked) select a listener; -1 or any other value is logged and
        // ignored.
        if (currentLockState == VehicleConst.LOCK_STATE_LOCKED) {
            if (now - lastLockTriggerTime < MIN_TRIGGER_INTERVAL) {
                log("lock trigger blocked by debounce");
                return;
            }
            lastLockTriggerTime = now;
            Function0 listener = lockListener;
            if (listener == null) {
                log("lock listener is null, ignore");
                return;
            }
            // The flag is set before invoking the listener, so it stays set even if the listener
            // throws. Further flash endings then skip until the lock state changes.
            consumed = true;
            lastTriggeredLockState = currentLockState;
            log("lock confirmed, consumed=true, lastTriggeredLockState=" + currentLockState);
            log("lock confirmed, executing listener");
            listener.invoke();
        } else if (currentLockState == VehicleConst.LOCK_STATE_UNLOCKED) {
            if (now - lastUnlockTriggerTime < MIN_TRIGGER_INTERVAL) {
                log("unlock trigger blocked by debounce");
                return;
            }
            lastUnlockTriggerTime = now;
            Function0 listener = unlockListener;
            if (listener == null) {
                log("unlock listener is null, ignore");
                return;
            }
            consumed = true;
            lastTriggeredLockState = currentLockState;
            log("unlock confirmed, consumed=true, lastTriggeredLockState=" + currentLockState);
            log("unlock confirmed, executing listener");
            listener.invoke();
        } else {
            log("lock state is " + currentLockState + ", ignore");
        }
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    private void log(String message) {
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE);
    }

    public final void onDaytimeLightStateChanged(int value) {
    }

    /**
     * The condition lets the first report through while lastFlashState is -1 and drops repeats of
     * the same value. For example, 9→0 triggers a check, 0→9 only records the new value, and 9→9
     * does nothing.
     */
    public final void onFlashStateChanged(int state) {
        if (state != lastFlashState || lastFlashState == -1) {
            log("flash: " + lastFlashState + " -> " + state);
            
            // The previous value is captured before it is overwritten, because the trigger depends
            // on the transition out of 9, not on the new value.
            int prevFlash = lastFlashState;
            lastFlashState = state;
            
            if (prevFlash == FLASH_LOCK && state != FLASH_LOCK) {
                // flash 9 结束（返回任何非 9 值都视为窗口结束）
                if (consumed) {
                    log("flash 9 ended, but consumed=true, skip");
                    return;
                }
                
                int currentLock = lastLockState;
                // Requires a reported lock state; with -1, the end of flash 9 passes without a
                // check.
                if (currentLock != -1 && currentLock != -1) {
                    log("flash 9 ended, current lock=" + currentLock + ", checking trigger");
                    checkAndTrigger();
                }
            }
        }
    }

    /**
     * Only a real change re-arms the detector. Going from 1 to 2 clears consumed, so the next end
     * of flash 9 fires the lock listener, while reporting 2 again leaves consumed as it was.
     */
    public final void onLockStateChanged(int state) {
        if (state != lastLockState || lastLockState == -1) {
            log("lock: " + lastLockState + " -> " + state);
            
            lastLockState = state;
            
            // 锁车状态变化，重置 debounce flag
            consumed = false;
            lastTriggeredLockState = -1;
            log("lock state changed, reset consumed=false, lastTriggeredLockState=-1");
        }
    }

    /**
     * Clears the recorded states and the debounce timers, so the next 3-second checks compare
     * against 0 and pass. Listeners, handler and prefs are kept.
     */
    public final void reset() {
        lastFlashState = -1;
        lastLockState = -1;
        consumed = false;
        lastTriggeredLockState = -1;
        lastLockTriggerTime = 0;
        lastUnlockTriggerTime = 0;
    }

    public final void setHandler(Handler h) {
        Intrinsics.checkNotNullParameter(h, "handler");
        handler = h;
    }

    public final void setLockListener(Function0 listener) {
        // Kotlin's null check throws on a null argument, so a listener can be replaced but not
        // removed.
        Intrinsics.checkNotNullParameter(listener, "l");
        lockListener = listener;
    }

    public final void setUnlockListener(Function0 listener) {
        Intrinsics.checkNotNullParameter(listener, "l");
        unlockListener = listener;
    }

    /**
     * The second argument is ignored, and the call behaves exactly like the one-argument form.
     */
    public final void onFlashStateChanged(int state, int value) {
        onFlashStateChanged(state);
    }
}
