package receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for a screen receiver device (a TV or board), for running the app here: a plain Java
 * program that speaks the receiver's side of the protocol on a loopback address. It announces its
 * name over UDP once a second, takes cast sessions over TCP (hello with password check, then image,
 * video and audio frames; it may send back a frame interval and a Bluetooth sink name), answers the
 * HTTP enable, disable, ping and upload calls, prints its QR text, and logs each event on its own line.
 * Images and uploads are stored in the output folder. A line on standard input ends the cast from
 * the receiver's side, so that ping answers CAST_OFF.
 *
 * Settings, as key=value arguments: type, name, address (127.0.0.1), files (1 or 0), password,
 * bt-sink, interval (ms), out (folder), announce-to (127.0.0.1).
 */
public final class Receiver {
    public static final int DISCOVERY_PORT = 47000;
    public static final int CAST_PORT = 47001;
    public static final int HTTP_PORT = 47002;

    private final Map<String, String> settings;
    private final InetAddress address;
    private final File out;
    private final List<String> events = new ArrayList<>();
    private final List<Socket> sessions = new ArrayList<>();
    /** Set when the cast was ended from the receiver's side: ping then answers CAST_OFF. */
    private volatile boolean castEnded;
    private volatile boolean running;
    private ServerSocket server;
    private HttpServer http;
    private DatagramSocket announcer;

    public Receiver(Map<String, String> settings) throws IOException {
        this.settings = settings;
        this.address = InetAddress.getByName(setting("address", "127.0.0.1"));
        this.out = new File(setting("out", "receiver-out"));
    }

    private String setting(String key, String fallback) {
        String value = settings.get(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** "TYPE|NAME|IPHEX|FILES" */
    public String receiverName() {
        StringBuilder hex = new StringBuilder();
        for (byte b : address.getAddress()) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return setting("type", "TV") + "|" + setting("name", "Receiver") + "|" + hex + "|" + setting("files", "1");
    }

    /** The text of its QR code: its name and its addresses. */
    public String qrText() {
        return receiverName() + "#" + address.getHostAddress();
    }

    public File outputFolder() {
        return out;
    }

    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void log(String event) {
        synchronized (events) {
            events.add(event);
        }
        System.out.println("[" + setting("name", "Receiver") + "] " + event);
    }

    public void start() throws IOException {
        out.mkdirs();
        running = true;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, CAST_PORT));
        http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        http.createContext("/cast", this::onCast);
        http.createContext("/ping", exchange -> {
            String state = castEnded ? "CAST_OFF" : "CAST_ON";
            log("ping: " + state);
            answer(exchange, 200, state);
        });
        http.createContext("/upload", this::onUpload);
        http.start();
        announcer = new DatagramSocket(0, address);
        daemon(this::announce, "announce");
        daemon(this::accept, "accept");
        log("started " + receiverName());
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        announcer.close();
        http.stop(0);
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (sessions) {
            for (Socket socket : sessions) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        log("stopped");
    }

    /** Ends the cast from the receiver's side: ping answers CAST_OFF. */
    public void endCast() {
        castEnded = true;
        log("cast ended by the receiver");
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void announce() {
        byte[] name = receiverName().getBytes(StandardCharsets.UTF_8);
        try {
            InetAddress target = InetAddress.getByName(setting("announce-to", "127.0.0.1"));
            while (running) {
                announcer.send(new DatagramPacket(name, name.length, target, DISCOVERY_PORT));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            if (running) {
                log("announce failed: " + e);
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = server.accept();
                synchronized (sessions) {
                    sessions.add(socket);
                }
                daemon(() -> serve(socket), "session");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String sender = "?";
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream reply = new DataOutputStream(s.getOutputStream());
            sender = in.readUTF();
            String password = in.readUTF();
            String otpData = in.readUTF();
            log("hello from " + sender + (password.isEmpty() ? "" : " naming " + password));
            String wanted = settings.get("password");
            if (wanted != null && !wanted.equals(password) && !wanted.equals(otpData)) {
                log("password asked of " + sender);
                reply.writeInt(-2);
                reply.flush();
                return;
            }
            reply.writeInt(0);
            castEnded = false;
            if (settings.containsKey("bt-sink")) {
                reply.writeByte(2);
                reply.writeUTF(settings.get("bt-sink"));
            }
            if (settings.containsKey("interval")) {
                reply.writeByte(1);
                reply.writeLong(Long.parseLong(settings.get("interval")));
            }
            reply.flush();
            log("connected " + sender);
            while (true) {
                int type = in.readByte();
                if (type == 1) {
                    int uuid = in.readInt();
                    byte[] data = readPayload(in);
                    Files.write(new File(out, "image-" + uuid).toPath(), data);
                    log("image " + uuid + " stored, " + data.length + " bytes");
                } else if (type == 2) {
                    int width = in.readInt();
                    int height = in.readInt();
                    log("video " + width + "x" + height + ", " + readPayload(in).length + " bytes");
                } else if (type == 3) {
                    log("audio " + readPayload(in).length + " bytes");
                } else {
                    log("unknown frame " + type);
                    return;
                }
            }
        } catch (IOException e) {
            log("disconnected " + sender);
        } finally {
            synchronized (sessions) {
                sessions.remove(socket);
            }
        }
    }

    private static byte[] readPayload(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private void onCast(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if ("true".equals(query.get("enable"))) {
            castEnded = false;
            log("enable cast");
            answer(exchange, 200, "Success");
        } else if ("true".equals(query.get("disable"))) {
            log("disable cast");
            answer(exchange, 200, "Success");
        } else {
            answer(exchange, 200, "Nothing to change");
        }
    }

    private void onUpload(HttpExchange exchange) throws IOException {
        String name = query(exchange).get("name");
        if (!"1".equals(setting("files", "1")) || name == null) {
            answer(exchange, 403, "Files are not taken");
            return;
        }
        File file = new File(out, new File(name).getName());
        try (InputStream body = exchange.getRequestBody()) {
            Files.write(file.toPath(), body.readAllBytes());
        }
        log("file " + file.getName() + " stored, " + file.length() + " bytes");
        answer(exchange, 200, "Success");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        Receiver receiver = new Receiver(settings);
        receiver.start();
        System.out.println("QR: " + receiver.qrText());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (input.readLine() != null) {
            receiver.endCast();
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
