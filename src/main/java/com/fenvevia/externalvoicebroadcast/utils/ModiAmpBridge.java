/*
 * Switches the amplifier on or off by sending one JSON command line to a local service on port
 * 8889 and logging its one-line reply. Any failure, including a refused connection or a reply
 * slower than 3 seconds, is logged and never passed to the caller.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public final class ModiAmpBridge {

    public static void setAmp(boolean on) {
        // Relaxes the calling thread's StrictMode policy so that this blocking socket I/O is not
        // flagged when it runs on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try (Socket s = new Socket("127.0.0.1", 8889)) {
            s.setSoTimeout(3000);
            String cmd = "{\"command\":\"setBodyworkProp\",\"mainId\":1002,\"subId\":-1442839934,\"value\":" + (on ? "1" : "0") + "}";
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(cmd);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String resp = in.readLine();
            Log.d("ModiAmpBridge", "setAmp " + on + " resp=" + resp);
        } catch (Throwable t) {
            Log.e("ModiAmpBridge", Log.getStackTraceString(t));
        }
    }
}
