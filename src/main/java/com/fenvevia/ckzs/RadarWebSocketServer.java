/*
 * Runs a WebSocket server on port 8698 that sends JSON text to every connected client and keeps
 * the most recent broadcast so a client that connects later gets it at once. Connection
 * bookkeeping lives in two places: the static clients set, which broadcasts and heartbeats
 * iterate, and the per-instance lastPingTime map, which holds each connection's connect time or
 * last pong time. onStart sets the static running flag and schedules a heartbeat every 30 s, which
 * pings live clients and closes any silent for over 60 s. The Companion reads the shared statics
 * for other classes.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("NullableProblems")
public final class RadarWebSocketServer extends WebSocketServer {

    public static final Companion Companion = new Companion();
    private static final int WS_PORT = 8698;
    /**
     * Copy-on-write, so broadcast and heartbeat loops iterate a snapshot while onOpen, onClose and
     * onError add or remove connections from other threads without a
     * ConcurrentModificationException.
     */
    static final CopyOnWriteArraySet<WebSocket> clients = new CopyOnWriteArraySet<>();
    /**
     * Empty until the first broadcast; Companion.getLastRadarData substitutes an eight-zero radar
     * frame while it is empty.
     */
    private static String lastRadarData = "";
    private static volatile RadarWebSocketServer instance;
    private static volatile boolean running;
    private ScheduledExecutorService heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the connect time or the time of the last message containing "pong", not the time a
     * ping was sent.
     */
    private final ConcurrentHashMap<WebSocket, Long> lastPingTime = new ConcurrentHashMap<>();
    private static final long HEARTBEAT_INTERVAL_MS = 30_000L;
    private static final long CONNECT_TIMEOUT_MS = 60_000L;

    public RadarWebSocketServer() {
        // Binds every IPv4 interface; the last constructed server becomes the instance returned by
        // Companion.getInstance.
        super(new InetSocketAddress("0.0.0.0", WS_PORT));
        instance = this;
    }

    private static final void sendHeartbeats(RadarWebSocketServer server) {
        // The whole tick is wrapped because an exception escaping a scheduleAtFixedRate task
        // cancels all later runs.
        try {
            long now = System.currentTimeMillis();
            String ping = "{\"type\":\"ping\",\"time\":" + now + "}";
            // 心跳：超时未回 pong 的连接关闭，其余发送 ping
            for (WebSocket ws : clients) {
                if (ws.isOpen()) {
                    Long lastPong = server.lastPingTime.get(ws);
                    // Example: a client whose last pong is exactly 60 000 ms old still gets a
                    // ping; at 60 001 ms, or with no entry at all, it is closed.
                    if (lastPong == null || now - lastPong.longValue() > CONNECT_TIMEOUT_MS) {
                        ws.close(CloseFrame.NORMAL, "Timeout");
                        server.lastPingTime.remove(ws);
                    } else {
                        ws.send(ping);
                    }
                }
            }
            Collection<Map.Entry<WebSocket, Long>> entries = server.lastPingTime.entrySet();
            // Drops entries whose connection has left clients, so a stale entry survives at most
            // until the next tick.
            entries.removeIf(e -> !clients.contains(e.getKey()));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void broadcast(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Stored before sending, so the message is kept even with no clients and replayed by
        // onOpen. This overrides the library's broadcast and sends only to the connections in
        // clients.
        lastRadarData = message;
        for (final WebSocket ws : clients) {
            if (ws.isOpen()) {
                ws.send(message);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Intrinsics.checkNotNullParameter(conn, "conn");
        Intrinsics.checkNotNullParameter(reason, "reason");
        clients.remove(conn);
        lastPingTime.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        try {
            if (conn != null) {
                clients.remove(conn);
                lastPingTime.remove(conn);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Intrinsics.checkNotNullParameter(conn, "conn");
        Intrinsics.checkNotNullParameter(message, "message");
        // Case-sensitive substring test: any text containing "pong" refreshes the timestamp, and
        // every other message is ignored.
        if (StringsKt.contains(message, "pong", false)) {
            lastPingTime.put(conn, System.currentTimeMillis());
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Intrinsics.checkNotNullParameter(conn, "conn");
        Intrinsics.checkNotNullParameter(handshake, "handshake");
        clients.add(conn);
        // Seeding with the connect time gives a new client up to 60 s before its first timeout
        // check can close it.
        lastPingTime.put(conn, System.currentTimeMillis());
        // Replays only a stored message containing the "radar": key text; frames from
        // RadarWebSocketService qualify because they always carry that key.
        if (lastRadarData.length() > 0 && StringsKt.contains(lastRadarData, "\"radar\":", false)) {
            try {
                conn.send(lastRadarData);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onStart() {
        running = true;
        // The first tick comes 30 s after start. A single-thread executor runs the ticks, so two
        // heartbeats never overlap.
        heartbeatExecutor.scheduleAtFixedRate(() -> {
            sendHeartbeats(this);
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() throws InterruptedException {
        running = false;
        // shutdown lets a running tick finish but schedules no further ones.
        heartbeatExecutor.shutdown();
        super.stop();
    }

    public static final class Companion {
        private Companion() {
        }

        public final RadarWebSocketServer getInstance() {
            return instance;
        }

        public final boolean isRunning() {
            return running;
        }

        public final int getTotalClients() {
            return clients.size();
        }

        public final String getLastRadarData() {
            if (lastRadarData.length() == 0) {
                // Default frame of eight zero distances, used before anything has been broadcast.
                return "{\"radar\":[0,0,0,0,0,0,0,0]}";
            }
            return lastRadarData;
        }

        public final String getDebugInfo() {
            StringBuilder sb = new StringBuilder();
            sb.append("WS运行: ").append(RadarWebSocketServer.running).append("\n");
            sb.append("客户端数: ").append(RadarWebSocketServer.clients.size()).append("\n");
            // Reports the stored message's length() value, or the "none" label while it is empty.
            sb.append("最后数据: ").append(RadarWebSocketServer.lastRadarData.length() == 0 ? "无" : RadarWebSocketServer.lastRadarData.length() + "字节");
            return sb.toString();
        }
    }
}
