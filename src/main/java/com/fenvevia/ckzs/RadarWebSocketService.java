/*
 * An Android foreground service that hosts RadarWebSocketServer and broadcasts a vehicle data
 * frame about once a second. onCreate registers the notification channel, enters the foreground,
 * starts the server, and then starts a push loop on its own HandlerThread. Each push asks the core
 * service for eight radar values and falls back to BYDSDKHelper if it cannot. It adds vehicle
 * status from the SDK, or from BYDCoreServiceClient when the SDK call throws, and broadcasts the
 * JSON. onDestroy cancels the loop, quits the thread and stops the server.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient;
import com.fenvevia.ckzs.vehicle.BYDSDKHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RadarWebSocketService extends Service {

    public static final Companion Companion = new Companion();
    private static final String CHANNEL_ID = "radar_ws_channel";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * handler, pushThread and dataPushTask are set only by startDataPush, so they stay null if
     * starting the server threw.
     */
    private Handler handler;
    private HandlerThread pushThread;
    private RadarWebSocketServer wsServer;
    private Runnable dataPushTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Must follow createNotificationChannel: on API 26+ a notification posted to a channel
        // that does not exist is not shown.
        startForeground(NOTIFICATION_ID, createNotification());
        startWebSocketServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // handler is assigned before dataPushTask in startDataPush, so the checkNotNull below
        // relies on both having been set together.
        Handler handler = this.handler;
        if (handler != null) {
            Runnable dataPushTask = this.dataPushTask;
            Intrinsics.checkNotNull(dataPushTask);
            handler.removeCallbacks(dataPushTask);
        }
        if (this.pushThread != null) {
            // quitSafely lets a run in progress finish and drops the delayed re-post, so the
            // once-a-second loop ends here.
            this.pushThread.quitSafely();
        }
        try {
            RadarWebSocketServer wsServer = this.wsServer;
            if (wsServer != null) {
                // stop can throw InterruptedException, which is swallowed along with any other
                // failure.
                wsServer.stop();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then rebuilds the server and loop; the intent is not read.
        return Service.START_STICKY;
    }

    private final Notification createNotification() {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; tapping the notification opens
        // MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel-id builder exists only from API 26; older releases use the builder without a
        // channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setContentTitle(getString(R.string.vehicle_data_service)).setContentText(getString(R.string.vehicle_ws_running)).setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pendingIntent).setOngoing(true).build();
    }

    private final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the persistent notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.vehicle_data_service), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.vehicle_ws_running));
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private final void startWebSocketServer() {
        try {
            RadarWebSocketServer server = new RadarWebSocketServer();
            this.wsServer = server;
            // start returns at once and the server binds on its own thread. The push loop may run
            // before onStart, but pushVehicleData skips work until running is set.
            server.start();
            startDataPush();
        } catch (Exception ignored) {}
    }

    private final void startDataPush() {
        // Each push waits up to 3 s for the core service, so it runs on its own thread rather
        // than the main looper.
        HandlerThread thread = new HandlerThread("RadarPush");
        thread.start();
        this.pushThread = thread;
        this.handler = new Handler(thread.getLooper());
        Runnable pushTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // The re-post comes after this try, so a failed push does not end the loop.
                    pushVehicleData();
                } catch (Exception ignored) {}
                Handler handler = RadarWebSocketService.this.handler;
                if (handler != null) {
                    // The delay counts from the end of each run, so the real period is 1 s plus
                    // the run time, which includes up to 3 s waiting on the core service.
                    handler.postDelayed(this, 1000L);
                }
            }
        };
        this.dataPushTask = pushTask;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(pushTask);
        }
    }

    private final void pushVehicleData() {
        RadarWebSocketServer wsServer = this.wsServer;
        // running is static, so this checks the flag of whichever server instance last started or
        // stopped.
        if (wsServer == null || !RadarWebSocketServer.Companion.isRunning()) {
            return;
        }
        try {
            JSONArray eArray = null;
            String eResult = sendCoreCommand("{\"command\":\"getRadar\"}");
            if (eResult != null) {
                try {
                    JSONObject eJson = new JSONObject(eResult);
                    // optJSONArray returns null when "data" is missing or not an array, which
                    // sends the code to the SDK fallback.
                    eArray = eJson.optJSONArray("data");
                } catch (Exception ignored) {}
            }
            JSONObject json = new JSONObject();
            // 优先使用核心服务返回的 8 路雷达数据，否则回退到 SDK
            if (eArray != null && eArray.length() == 8) {
                json.put("radar", eArray);
            } else {
                BYDSDKHelper sdkHelper = BYDSDKHelper.INSTANCE;
                int[] radarData = sdkHelper.getRadarData();
                json.put("radar", new JSONArray(radarData));
            }
            try {
                BYDSDKHelper sdkHelper2 = BYDSDKHelper.INSTANCE;
                JSONObject sdkJson = sdkHelper2.getFullVehicleStatus();
                // The vehicle object is added only when the SDK status has a non-null speed; if
                // speed is missing the frame has no vehicle key. The core-client fallback runs
                // only when the SDK call throws.
                if (sdkJson.has("speed") && !sdkJson.isNull("speed")) {
                    json.put("vehicle", sdkJson);
                }
            } catch (Exception e) {
                JSONObject barData = new BYDCoreServiceClient().getVehicleStatusBar();
                if (barData != null) {
                    json.put("vehicle", barData);
                }
            }
            // The frame has the form {"radar":[...],"vehicle":{...},"type":"data","timestamp":ms},
            // where vehicle is optional.
            json.put("type", "data");
            json.put("timestamp", System.currentTimeMillis());
            wsServer.broadcast(json.toString());
        } catch (Exception ignored) {}
    }

    private final String sendCoreCommand(String cmd) {
        return CoreServiceConnection.INSTANCE.sendRaw(cmd, 3000);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
