/*
 * Receives vehicle change events as a local Binder object and turns them into (area, cmd, bytes)
 * calls on one listener. Incoming transactions are decoded by code: codes 1 and 2 carry byte-array
 * or int values and reach the listener, while codes 3 and 4 are only logged. Every data
 * transaction first checks the interface token, and any read failure falls back to Binder's
 * default handling. The listener must be set through setFrameListener before events arrive, or
 * they are decoded and dropped.
 */
package com.fenvevia.ckzs.can;

import kotlin.jvm.internal.Intrinsics;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenvevia.ckzs.L;

import kotlin.jvm.functions.Function3;

public final class AutoServiceCallback
        extends Binder {
    public static final Companion Companion = new Companion();
    private static final String TAG = "AutoSvcCallback";
    /**
     * Receives (area, cmd, payload) for codes 1 and 2; stays null until setFrameListener runs, and
     * events that arrive before then are discarded.
     */
    private Function3 frameListener;

    /**
     * Each data branch reads the parcel in the exact field order the sender wrote it, because a
     * Parcel has no field names. A token mismatch or a short parcel throws, the branch's catch
     * logs the message, and the call is passed to super.onTransact.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        Intrinsics.checkNotNullParameter(data, "data");
        if (code == 1) {
            try {
                data.enforceInterface("android.gui.IBYDAutoCallback");
                int area = data.readInt();
                int cmd = data.readInt();
                int len = data.readInt();
                // A len of zero or below yields an empty array and skips the read, so the listener
                // always gets a non-null payload.
                byte[] payload = len > 0 ? new byte[len] : new byte[0];
                if (len > 0) {
                    data.readByteArray(payload);
                }
                L.INSTANCE.d(TAG, "onChangedEvent(area=" + area + ", cmd=" + cmd + ", len=" + len + ")");
                // Reads the field once into a local, so the null check and the invoke see the same
                // listener even if setFrameListener runs in between.
                Function3 listener = this.frameListener;
                if (listener != null) {
                    listener.invoke(area, cmd, payload);
                }
                // reply is null for one-way calls, so the no-exception header is written only when
                // the caller waits for a reply.
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            catch (Exception e) {
                L.INSTANCE.w(TAG, "onChangedEvent parse error: " + e.getMessage());
                return super.onTransact(code, data, reply, flags);
            }
        }
        if (code == 2) {
            try {
                data.enforceInterface("android.gui.IBYDAutoCallback");
                int _area = data.readInt();
                int _cmd = data.readInt();
                int _value = data.readInt();
                L.INSTANCE.d(TAG, "onChangedEvent(area=" + _area + ", cmd=" + _cmd + ", value=" + _value + ")");
                Function3 listener = this.frameListener;
                if (listener != null) {
                    // Splits the int big-endian into four bytes, so the listener sees one payload
                    // shape for both codes. For example, 0x01020304 becomes {1, 2, 3, 4}, and -1
                    // becomes {-1, -1, -1, -1}.
                    listener.invoke(_area, _cmd, new byte[]{(byte) (_value >> 24), (byte) (_value >> 16), (byte) (_value >> 8), (byte) _value});
                }
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            catch (Exception e) {
                L.INSTANCE.w(TAG, "onChangedEvent(int) parse error: " + e.getMessage());
                return super.onTransact(code, data, reply, flags);
            }
        }
        if (code == 3) {
            try {
                data.enforceInterface("android.gui.IBYDAutoCallback");
                int _area2 = data.readInt();
                int _cmd2 = data.readInt();
                // The float value is logged but not passed to the listener.
                float _value = data.readFloat();
                L.INSTANCE.d(TAG, "onChangedEvent(area=" + _area2 + ", cmd=" + _cmd2 + ", float=" + _value + ")");
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            catch (Exception e) {
                L.INSTANCE.w(TAG, "onChangedEvent(float) parse error: " + e.getMessage());
                return super.onTransact(code, data, reply, flags);
            }
        }
        if (code == 4) {
            try {
                data.enforceInterface("android.gui.IBYDAutoCallback");
                int _area3 = data.readInt();
                int _cmd3 = data.readInt();
                // The response result is only logged; no listener is called for code 4.
                int result = data.readInt();
                L.INSTANCE.d(TAG, "onResponsedEvent(area=" + _area3 + ", cmd=" + _cmd3 + ", result=" + result + ")");
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            catch (Exception e) {
                L.INSTANCE.w(TAG, "onResponsedEvent parse error: " + e.getMessage());
                return super.onTransact(code, data, reply, flags);
            }
        }
        // Answers the standard descriptor query with the same token the data branches enforce, so
        // callers can identify this object's interface.
        if (code == IBinder.INTERFACE_TRANSACTION) {
            if (reply != null) {
                reply.writeString("android.gui.IBYDAutoCallback");
            }
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Kotlin's null check throws on a null argument, so this method can replace the listener but
     * cannot clear it.
     */
    public final void setFrameListener(Function3 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.frameListener = listener;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
