/*
 * Stand-in for the office's GPS track server (http://gps.tracker.example/gps.php), which cannot be
 * had here. Written from the app's client (TrackLogger.sendFile and its file format, GpsSettings'
 * "send track"); not part of the app.
 *
 * An HTTP server taking POST /gps.php with headers User-agent (the app's user), Login and Password
 * and a body that is the app's files/log.gps: a big-endian short version (4), then records:
 *   1 track start;
 *   2 point: byte provider (0 none, 1 gps, 2 network, 15 other), int unix seconds, float longitude,
 *     float latitude, float accuracy;
 *   3 verbose point: the same, then int seconds when added, UTF-8 JSON, a 0 byte.
 * It checks the headers (and the login/password when accounts are set), decodes every record and
 * checks its values, then stores the upload under <store>/<user>/ (the raw file, and its points
 * appended to points.csv) and answers 200 "ok" with a Content-Length, which is what makes the
 * client delete its log. A refused upload gets 400 (bad track) or 403 (bad login) with the reason,
 * and the client keeps its log.
 * The code's URL stays: the run maps gps.tracker.example to 127.0.0.1 (stubs/hosts, see
 * StubHosts) and this server listens on port 80 there, or a setting gives the service its URL.
 *
 * By hand (root for port 80): java -cp <test class path> com.obnoria.stubs.GpsTrackServer
 *          [--port 80] [--store DIR] [--account login:password ...]
 */
package com.obnoria.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class GpsTrackServer extends HttpStubServer<GpsTrackServer> {
    public static final String PATH = "/gps.php";
    static final short VERSION = 4;

    /** One record of a track. */
    public static final class Point {
        public final int kind; // 1 track start, 2 point, 3 verbose point
        public final int provider;
        public final long timeSeconds;
        public final float longitude;
        public final float latitude;
        public final float accuracy;
        public final long addTimeSeconds;
        public final String json;

        Point(int kind, int provider, long timeSeconds, float longitude, float latitude, float accuracy,
              long addTimeSeconds, String json) {
            this.kind = kind;
            this.provider = provider;
            this.timeSeconds = timeSeconds;
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.addTimeSeconds = addTimeSeconds;
            this.json = json;
        }

        @Override
        public String toString() {
            return kind == 1 ? "START" : kind + ":" + provider + "@" + timeSeconds + " " + latitude + "," + longitude + " ±" + accuracy
                    + (json != null ? " " + json : "");
        }
    }

    /** One accepted upload. */
    public static final class Upload {
        public final String user;
        public final String login;
        public final List<Point> points;
        public final File file;

        Upload(String user, String login, List<Point> points, File file) {
            this.user = user;
            this.login = login;
            this.points = points;
            this.file = file;
        }
    }

    private final File store;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final List<String> refusals = Collections.synchronizedList(new ArrayList<>());

    /** Listens on address:port (port 0 = any free port); keeps uploads under store. */
    public GpsTrackServer(InetAddress address, int port, File store) throws IOException {
        super(store, address, port, "gps-stub");
        this.store = store;
    }

    /** Once any account is set, only those logins with their passwords are accepted. */
    public void addAccount(String login, String password) {
        accounts.put(login, password);
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** Why uploads were refused, e.g. "403 wrong login or password". */
    public List<String> getRefusals() {
        synchronized (refusals) {
            return new ArrayList<>(refusals);
        }
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                reply(ex, 404, "not found");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "use POST");
            } else {
                String user = ex.getRequestHeaders().getFirst("User-agent");
                String login = ex.getRequestHeaders().getFirst("Login");
                String password = ex.getRequestHeaders().getFirst("Password");
                if (user == null || user.isEmpty()) {
                    reply(ex, 400, "no User-agent");
                } else if (!accounts.isEmpty() && (login == null || !String.valueOf(password).equals(accounts.get(login)))) {
                    reply(ex, 403, "wrong login or password");
                } else {
                    List<Point> points;
                    try {
                        points = decode(body);
                    } catch (IllegalArgumentException e) {
                        reply(ex, 400, "bad track: " + e.getMessage());
                        return;
                    }
                    uploads.add(new Upload(user, login, points, save(user, body, points)));
                    reply(ex, 200, "ok");
                }
            }
        } catch (IOException | RuntimeException e) {
            reply(ex, 500, "stub failure: " + e);
        } finally {
            ex.close();
        }
    }

    private void reply(HttpExchange ex, int code, String text) throws IOException {
        if (code != 200) refusals.add(code + " " + text);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes a log.gps file; IllegalArgumentException says what is wrong with it. */
    public static List<Point> decode(byte[] body) {
        ByteBuffer buf = ByteBuffer.wrap(body);
        List<Point> points = new ArrayList<>();
        try {
            short version = buf.getShort();
            if (version != VERSION) throw new IllegalArgumentException("version " + version + ", expected " + VERSION);
            while (buf.hasRemaining()) {
                int at = buf.position();
                int kind = buf.get();
                if (kind == 1) {
                    points.add(new Point(1, 0, 0, 0, 0, 0, 0, null));
                    continue;
                }
                if (kind != 2 && kind != 3) throw new IllegalArgumentException("unknown record " + kind + " at byte " + at);
                int provider = buf.get();
                long time = buf.getInt() & 0xffffffffL;
                float lon = buf.getFloat();
                float lat = buf.getFloat();
                float acc = buf.getFloat();
                long addTime = 0;
                String json = null;
                if (kind == 3) {
                    addTime = buf.getInt() & 0xffffffffL;
                    int start = buf.position();
                    while (buf.get() != 0) {
                        // up to the terminating 0
                    }
                    json = new String(body, start, buf.position() - start - 1, StandardCharsets.UTF_8);
                }
                if (provider != 0 && provider != 1 && provider != 2 && provider != 15) {
                    throw new IllegalArgumentException("unknown provider " + provider + " at byte " + at);
                }
                if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) {
                    throw new IllegalArgumentException("coordinates out of range at byte " + at + ": " + lat + "," + lon);
                }
                if (!(acc >= 0) || Float.isInfinite(acc)) throw new IllegalArgumentException("bad accuracy at byte " + at + ": " + acc);
                points.add(new Point(kind, provider, time, lon, lat, acc, addTime, json));
            }
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("file ends inside a record");
        }
        if (points.isEmpty()) throw new IllegalArgumentException("no points");
        return points;
    }

    private synchronized File save(String user, byte[] body, List<Point> points) throws IOException {
        File dir = PtpServer.safeFile(store, user.replace('\\', '_'));
        Files.createDirectories(dir.toPath());
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        File raw = new File(dir, name.format(new Date()) + ".gps");
        for (int i = 1; raw.exists(); i++) raw = new File(dir, name.format(new Date()) + "_" + i + ".gps");
        Files.write(raw.toPath(), body);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder csv = new StringBuilder();
        File csvFile = new File(dir, "points.csv");
        if (!csvFile.exists()) csv.append("kind,provider,time,latitude,longitude,accuracy,added,json\n");
        for (Point p : points) {
            csv.append(p.kind).append(',').append(p.provider).append(',')
                    .append(p.kind == 1 ? "" : iso.format(new Date(p.timeSeconds * 1000))).append(',')
                    .append(p.latitude).append(',').append(p.longitude).append(',').append(p.accuracy).append(',')
                    .append(p.kind == 3 ? iso.format(new Date(p.addTimeSeconds * 1000)) : "").append(',')
                    .append(p.json == null ? "" : '"' + p.json.replace("\"", "\"\"") + '"').append('\n');
        }
        Files.write(csvFile.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return raw;
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(StubArgs.get(args, "--host", "127.0.0.1"));
        int port = Integer.parseInt(StubArgs.get(args, "--port", "80"));
        File store = new File(StubArgs.get(args, "--store", "gps-tracks"));
        GpsTrackServer server = new GpsTrackServer(address, port, store);
        for (String account : StubArgs.all(args, "--account")) {
            int colon = account.indexOf(':');
            server.addAccount(account.substring(0, colon), account.substring(colon + 1));
        }
        server.start();
        System.err.println("GPS track stub on http://" + address.getHostAddress() + ":" + server.getPort() + PATH
                + ", storing in " + store.getAbsolutePath());
        StubArgs.waitForever();
    }
}
