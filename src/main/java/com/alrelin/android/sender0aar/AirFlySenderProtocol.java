/*
 * Finds receivers by UDP announcements and streams frames to them over per-receiver TCP sessions.
 * nativeStart stores the sender name used in each hello and starts a daemon thread that records
 * well-formed announcements with their arrival time; startScan, once status is not STOP and a
 * handler is set, prunes stale names and posts the rest to the listener. A successful connect
 * stores a Session under the receiver's name and starts a reader thread that forwards receiver
 * events to the AirFlyCastSender given to nativeSetup, while sendImage, sendVideoFrame and
 * sendAudio write onto that session.
 */
package com.alrelin.android.sender0aar;

import airfly.sender.media.core.SenderProtocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sender side of the cast protocol, in Java.
 *
 * A receiver's name is "TYPE|NAME|IPHEX|FILES". Receivers announce their name in a UDP datagram to
 * {@link #DISCOVERY_PORT} once a second; the names heard within {@link #RECEIVER_TIMEOUT_MS} are
 * the scan's result. A cast session is a TCP connection to the address in the name at
 * {@link #CAST_PORT}: the hello (sender name, password, otp data, each as modified UTF-8) is answered
 * by an int, 0 accepted, -2 password needed or wrong, -1 refused. Then the sender writes typed,
 * length-prefixed frames and the receiver may send back events (a frame interval, a Bluetooth
 * sink name).
 */
public class AirFlySenderProtocol extends SenderProtocol {
    private static final String TAG = "AirFlySenderProtocol";
    public static final int DISCOVERY_PORT = 47000;
    public static final int CAST_PORT = 47001;
    public static final int HTTP_PORT = 47002;
    public static final long RECEIVER_TIMEOUT_MS = 2500;
    public static final int FRAME_IMAGE = 1;
    public static final int FRAME_VIDEO = 2;
    public static final int FRAME_AUDIO = 3;
    public static final int EVENT_FRAME_INTERVAL = 1;
    public static final int EVENT_BLUETOOTH_NAME = 2;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    public enum Status {
        STOP,
        START,
        SCAN
    }

    /**
     * Within this class only release writes it; while it is STOP, startScan and onNetworkChanged
     * do nothing.
     */
    public volatile Status status = Status.STOP;
    public SenderProtocolListener listener;
    public HandlerThread handlerThread;
    public Handler handler;

    private AirFlyCastSender mSender;
    private String mSenderName;
    /**
     * While false, announcements are dropped and the heard list is cleared.
     */
    private volatile boolean mDoScan = true;
    private DatagramSocket mDiscoverySocket;
    /**
     * Announced name to the time last heard, in ms; insertion order keeps the first-heard order
     * even when a name is heard again.
     */
    private final Map<String, Long> mHeardNames = new LinkedHashMap<>();
    /**
     * At most one session per receiver name; connectWithPassword disconnects any earlier one
     * before opening its own.
     */
    private final Map<String, Session> mSessions = new HashMap<>();

    private static class Session {
        final Socket socket;
        final DataOutputStream out;
        /**
         * Volatile so a sending thread sees a close made by the reader thread or by a failed
         * write.
         */
        volatile boolean closed;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Nothing native to load: the protocol is plain Java. */
    public static void prepare() {
    }

    public static String nativeGetVersionName() {
        return "1.0";
    }

    public void nativeSetup(AirFlyCastSender sender) {
        mSender = sender;
    }

    public void nativeStart(String senderName) {
        mSenderName = senderName;
        openDiscovery();
    }

    public void nativeSetDoScan(boolean doScan) {
        mDoScan = doScan;
        if (!doScan) {
            synchronized (mHeardNames) {
                mHeardNames.clear();
            }
        }
    }

    /** Hands the names heard lately to the listener, on the protocol's thread. */
    public void startScan() {
        Handler h = handler;
        if (status == Status.STOP || h == null) {
            return;
        }
        // The list is built when the post runs, on the handler's thread, not at the call.
        h.post(() -> {
            SenderProtocolListener l = listener;
            if (l != null) {
                l.onReceiverNames(receiverNames());
            }
        });
    }

    private String[] receiverNames() {
        long now = System.currentTimeMillis();
        synchronized (mHeardNames) {
            Iterator<Map.Entry<String, Long>> it = mHeardNames.entrySet().iterator();
            while (it.hasNext()) {
                // Example: a name last heard at 1000 is dropped from 3501 on, since 2501 > 2500.
                if (now - it.next().getValue() > RECEIVER_TIMEOUT_MS) {
                    it.remove();
                }
            }
            return mHeardNames.keySet().toArray(new String[0]);
        }
    }

    private void onAnnouncement(String name) {
        // String.split drops trailing empty fields, so a name ending in '|' yields three fields
        // and is ignored.
        if (mDoScan && name.split("\\|").length == 4) {
            synchronized (mHeardNames) {
                mHeardNames.put(name, System.currentTimeMillis());
            }
        }
    }

    private synchronized void openDiscovery() {
        try {
            DatagramSocket socket = new DatagramSocket(null);
            // Must precede bind; it lets the port be shared with other sockets that also set the
            // option.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(DISCOVERY_PORT));
            mDiscoverySocket = socket;
            // The thread ends when closeDiscovery closes this socket, which makes receive throw.
            Thread thread = new Thread(() -> listen(socket), "AirFlyDiscovery");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Log.e(TAG, "discovery: cannot listen on port " + DISCOVERY_PORT, e);
        }
    }

    private synchronized void closeDiscovery() {
        if (mDiscoverySocket != null) {
            mDiscoverySocket.close();
            mDiscoverySocket = null;
        }
        synchronized (mHeardNames) {
            mHeardNames.clear();
        }
    }

    private void listen(DatagramSocket socket) {
        // Longer datagrams are cut to 1024 bytes; reusing the buffer works because the String
        // copies its bytes.
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            onAnnouncement(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
        }
    }

    /** The receivers heard on the old network are gone: listen anew. */
    public synchronized void onNetworkChanged() {
        if (status == Status.STOP) {
            return;
        }
        closeDiscovery();
        openDiscovery();
    }

    /** The IPv4 address in a receiver's name, from its third field (8 hex digits). */
    static InetAddress addressOf(String receiverName) {
        String[] fields = receiverName == null ? new String[0] : receiverName.split("\\|");
        if (fields.length < 3 || !fields[2].matches("[0-9A-Fa-f]{8}")) {
            return null;
        }
        byte[] ip = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Each pair of hex digits is one octet; the byte cast wraps values over 127, which
            // getByAddress reads back as the same octet.
            ip[i] = (byte) Integer.parseInt(fields[2].substring(i * 2, i * 2 + 2), 16);
        }
        try {
            return InetAddress.getByAddress(ip);
        } catch (IOException e) {
            return null;
        }
    }

    public int connect(String receiverName, String otpData) {
        return connectWithPassword(receiverName, "", otpData);
    }

    /** @return 0 connected, -2 a password is needed or was wrong, -1 refused or unreachable. */
    public int connectWithPassword(String receiverName, String password, String otpData) {
        InetAddress address = addressOf(receiverName);
        if (address == null) {
            return -1;
        }
        disconnect(receiverName);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, CAST_PORT), CONNECT_TIMEOUT_MS);
            // The answer to the hello must arrive within 3 s; a timeout lands in the IOException
            // branch and gives -1.
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            Session session = new Session(socket);
            session.out.writeUTF(mSenderName == null ? "" : mSenderName);
            session.out.writeUTF(password == null ? "" : password);
            session.out.writeUTF(otpData == null ? "" : otpData);
            session.out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Any nonzero answer is returned as sent, after the socket is closed.
            int answer = in.readInt();
            if (answer != 0) {
                session.close();
                return answer;
            }
            // No read timeout from here on: the event reader blocks until the receiver sends or
            // the socket closes.
            socket.setSoTimeout(0);
            synchronized (mSessions) {
                // Stored only after acceptance, so a refused hello leaves no session for send to
                // find.
                mSessions.put(receiverName, session);
            }
            Thread reader = new Thread(() -> readEvents(session, in), "AirFlySession");
            reader.setDaemon(true);
            reader.start();
            return 0;
        } catch (IOException e) {
            Log.w(TAG, "connect to " + receiverName + " failed: " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return -1;
        }
    }

    private void readEvents(Session session, DataInputStream in) {
        try {
            while (true) {
                // The loop ends only by IOException: end of stream, or the socket closed by
                // disconnect, release or a failed write.
                int event = in.readByte();
                if (event == EVENT_FRAME_INTERVAL) {
                    postEvent(AirFlyCastSender.EVENT_WHAT_CHANGE_INTERVALS, in.readLong(), null);
                } else if (event == EVENT_BLUETOOTH_NAME) {
                    postEvent(AirFlyCastSender.EVENT_WHAT_SET_BLUETOOTH_NAME, 0, in.readUTF());
                }
            }
        } catch (IOException e) {
            // Marks the session closed, so later sends fail in openSession even while it stays in
            // mSessions.
            session.close();
        }
    }

    /** Calls the sender's private event entry, as a native library would. */
    private void postEvent(int what, long arg2, String msg) {
        try {
            // The second int is always 0; the frame interval travels as arg2 and the Bluetooth
            // name as msg.
            Method method = AirFlyCastSender.class.getDeclaredMethod("postEventFromNative",
                    int.class, int.class, long.class, String.class);
            method.setAccessible(true);
            method.invoke(mSender, what, 0, arg2, msg);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "postEventFromNative", e);
        }
    }

    public void disconnect(String receiverName) {
        Session session;
        synchronized (mSessions) {
            // Removed under the map's lock and closed outside it; an unknown name does nothing.
            session = mSessions.remove(receiverName);
        }
        if (session != null) {
            session.close();
        }
    }

    private Session openSession(String receiverName) throws IOException {
        Session session;
        synchronized (mSessions) {
            session = mSessions.get(receiverName);
        }
        if (session == null || session.closed) {
            throw new IOException("no session with " + receiverName);
        }
        return session;
    }

    private void send(String receiverName, int type, int[] header, ByteBuffer data) throws IOException {
        Session session = openSession(receiverName);
        // A duplicate, so the caller's buffer keeps its position and limit; the payload is copied
        // before the session's lock is taken.
        ByteBuffer bytes = data.duplicate();
        byte[] payload = new byte[bytes.remaining()];
        bytes.get(payload);
        // Locking on the session keeps frames from different threads, such as audio and video,
        // from interleaving on the stream.
        synchronized (session) {
            try {
                session.out.writeByte(type);
                for (int value : header) {
                    session.out.writeInt(value);
                }
                // Layout: type byte, header ints, payload length, payload, ints big-endian; a
                // 1000-byte video frame at 720 × 1280 takes 1 + 4 + 4 + 4 + 1000 = 1013 bytes.
                session.out.writeInt(payload.length);
                session.out.write(payload);
                session.out.flush();
            } catch (IOException e) {
                session.close();
                throw e;
            }
        }
    }

    public void sendImage(String receiverName, ByteBuffer data, int uuid) throws IOException {
        send(receiverName, FRAME_IMAGE, new int[]{uuid}, data);
    }

    public void sendVideoFrame(String receiverName, ByteBuffer data, int width, int height) throws IOException {
        send(receiverName, FRAME_VIDEO, new int[]{width, height}, data);
    }

    public void sendAudio(String receiverName, ByteBuffer data) throws IOException {
        send(receiverName, FRAME_AUDIO, new int[0], data);
    }

    /**
     * Reads a receiver's QR text, "NAME#ADDRESS,ADDRESS...": the address on the phone's network
     * (the same first three octets as currentIpAddress), else the first one.
     */
    public QrCodeResBean nativeResolveQrCode(String qr, String currentIpAddress) {
        int hash = qr == null ? -1 : qr.lastIndexOf('#');
        // The name is whatever precedes the last '#' and must carry a valid address field;
        // otherwise both results are null.
        if (hash < 0 || addressOf(qr.substring(0, hash)) == null) {
            return new QrCodeResBean(null, null);
        }
        String[] addresses = qr.substring(hash + 1).split(",");
        String network = networkOf(currentIpAddress);
        for (String address : addresses) {
            if (network != null && network.equals(networkOf(address))) {
                return new QrCodeResBean(qr.substring(0, hash), address);
            }
        }
        return new QrCodeResBean(qr.substring(0, hash), addresses[0]);
    }

    private static String networkOf(String ip) {
        int dot = ip == null ? -1 : ip.lastIndexOf('.');
        return dot > 0 ? ip.substring(0, dot) : null;
    }

    /** Stops scanning and every session; the status returns to STOP. */
    public void release() {
        // onNetworkChanged checks status under this same lock, so it cannot reopen discovery after
        // this block.
        synchronized (this) {
            status = Status.STOP;
            closeDiscovery();
        }
        List<Session> sessions;
        synchronized (mSessions) {
            // Copied and cleared under the lock, then closed outside it, which also ends each
            // reader thread.
            sessions = new ArrayList<>(mSessions.values());
            mSessions.clear();
        }
        for (Session session : sessions) {
            session.close();
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        handler = null;
    }
}
