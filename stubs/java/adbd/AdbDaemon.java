package adbd;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in (stubs/) for the device's adbd listening on 127.0.0.1:5555, for the app's AdbHelper.
 * It speaks the ADB transport: a client signs the token with a key the device already allows, or
 * sends its public key and the "user" answers the allow-debugging prompt (userAllows, settable);
 * then each "shell:" stream runs its command with this host's sh and returns the output.
 */
public final class AdbDaemon implements Closeable {
    public static final int PORT = 5555;
    private static final int A_CNXN = 0x4e584e43;
    private static final int A_AUTH = 0x48545541;
    private static final int A_OPEN = 0x4e45504f;
    private static final int A_OKAY = 0x59414b4f;
    private static final int A_CLSE = 0x45534c43;
    private static final int A_WRTE = 0x45545257;
    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_RSAPUBLICKEY = 3;
    private static final int VERSION = 0x01000000;
    private static final int MAX_PAYLOAD = 4096;

    private final ServerSocket server;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<String> allowedKeys = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** The user's answer to the allow-debugging prompt for a new key. */
    public volatile boolean userAllows;

    public AdbDaemon(boolean userAllows) throws IOException {
        this.userAllows = userAllows;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread accept = new Thread(this::acceptLoop, "adbd-accept");
        accept.setDaemon(true);
        accept.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "adbd-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (read(in).command != A_CNXN) {
                return;
            }
            byte[] token = newToken();
            write(out, A_AUTH, AUTH_TOKEN, 0, token);
            while (true) {
                Message m = read(in);
                if (m.command != A_AUTH) {
                    return;
                }
                if (m.arg0 == AUTH_SIGNATURE) {
                    if (signedByAllowedKey(token, m.data)) {
                        break;
                    }
                    token = newToken();
                    write(out, A_AUTH, AUTH_TOKEN, 0, token);
                } else if (m.arg0 == AUTH_RSAPUBLICKEY) {
                    if (!userAllows) {
                        return;
                    }
                    allowedKeys.add(keyText(m.data));
                    break;
                }
            }
            write(out, A_CNXN, VERSION, MAX_PAYLOAD, "device::ro.product.name=standin;features=cmd".getBytes(StandardCharsets.UTF_8));
            while (true) {
                Message m = read(in);
                // Only OPEN is acted on. adbd also handles the client's WRTE, OKAY and CLSE, which
                // this stub reads and drops.
                if (m.command == A_OPEN) {
                    open(out, m.arg0, new String(m.data, StandardCharsets.UTF_8).replace("\0", ""));
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            sockets.remove(s);
        }
    }

    private void open(OutputStream out, int remote, String destination) throws IOException {
        // adbd serves other destinations too, such as sync:. This stub opens only shell: streams
        // and answers anything else with CLSE.
        if (!destination.startsWith("shell:")) {
            write(out, A_CLSE, 0, remote, new byte[0]);
            return;
        }
        int local = nextId.getAndIncrement();
        write(out, A_OKAY, local, remote, new byte[0]);
        Thread t = new Thread(() -> {
            try {
                Process p = new ProcessBuilder("sh", "-c", destination.substring("shell:".length()))
                        .redirectErrorStream(true).start();
                // The command gets no stdin here. adbd passes the client's WRTE data on to the
                // shell.
                p.getOutputStream().close();
                InputStream output = p.getInputStream();
                byte[] buf = new byte[MAX_PAYLOAD];
                int n;
                while ((n = output.read(buf)) > 0) {
                    write(out, A_WRTE, local, remote, Arrays.copyOf(buf, n));
                }
                p.waitFor();
                write(out, A_CLSE, local, remote, new byte[0]);
            } catch (IOException | InterruptedException e) {
                // client gone
            }
        }, "adbd-shell");
        t.setDaemon(true);
        t.start();
    }

    private byte[] newToken() {
        byte[] token = new byte[20];
        random.nextBytes(token);
        return token;
    }

    /** The key's base64 part, as adb_keys holds it. */
    private static String keyText(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).replace("\0", "").trim().split(" ")[0];
    }

    /** RSA check of an ADB signature: the token closes the signed block. */
    private boolean signedByAllowedKey(byte[] token, byte[] signature) {
        for (String key : allowedKeys) {
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            b.getInt();
            byte[] n = new byte[words * 4];
            for (int i = n.length - 1; i >= 0; i--) {
                n[i] = b.get();
            }
            b.position(b.position() + words * 4);
            BigInteger e = BigInteger.valueOf(b.getInt());
            byte[] block = new BigInteger(1, signature).modPow(e, new BigInteger(1, n)).toByteArray();
            if (block.length >= token.length
                    && Arrays.equals(Arrays.copyOfRange(block, block.length - token.length, block.length), token)) {
                return true;
            }
        }
        return false;
    }

    private static final class Message {
        int command;
        int arg0;
        int arg1;
        byte[] data;
    }

    /**
     * Unlike adbd, which drops a message whose magic is not the command's complement, this stub
     * checks neither the checksum nor the magic.
     */
    private static Message read(DataInputStream in) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message();
        m.command = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        m.data = new byte[b.getInt()];
        in.readFully(m.data);
        return m;
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) {
            sum += x & 0xff;
        }
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }
}
