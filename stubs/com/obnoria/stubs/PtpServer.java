/*
 * Stand-in for the office's PTP exchange server, which cannot be had here. Written from the app's
 * client (PtpProtocol, ResultPtpPostDocument, ResultPostFile, ExchangeThread); not part of the app.
 *
 * Plain Java, one loopback TCP port, one thread per connection. It serves the files of an outbox
 * folder and keeps what it receives in an inbox folder:
 *   HELLO           answers the single line "HELLO PTP/1.0" (nothing after it).
 *   POST /<url>     reads content-length bytes (in chunk-size pieces, "OK" after each but the last);
 *                   content-type document: decodes the binary package (schema, then documents with
 *                   their lines) into one record per document, kept in memory and written to
 *                   inbox/documents/<name>/<n>.xml; content-type file: inflates it (compressed:
 *                   true) into inbox/files/<url>. 200, or 501 when the package cannot be decoded.
 *   LIST /<mask>    bare names of the outbox files matching the mask ("*", "?"; the folder part is
 *                   taken literally), joined by "\n"; 404 with content-length 0 when none match.
 *   GET /<path>     the outbox file, zlib-compressed, with content-length, compressed: true and
 *                   creation-time; cut into chunk-size pieces (waiting for "OK" after each) when
 *                   chunking is set with setGetChunkSize or the request carries a chunk-size header.
 *   DELETE /<path>  deletes the outbox file: 200, or 404.
 *   UPDATE_LICENSE  binds user-agent to device-id (kept in inbox/bindings.properties); answers the
 *                   status line alone, as the client reads no headers there.
 *   CLOSE           ends the connection.
 * A user bound to another device is refused with 403 on POST, LIST, GET and DELETE; UPDATE_LICENSE
 * (re)binds.
 *
 * By hand: java -cp <test class path> com.obnoria.stubs.PtpServer --port 8888 --outbox DIR --inbox DIR [--chunk N]
 */
package com.obnoria.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class PtpServer implements Closeable {

    /** One document of a POST package: its head fields and its lines, values typed as sent. */
    public static final class Document {
        public final String name;
        public final String user;
        public final String deviceId;
        public final String connType;
        public final Map<String, Object> head;
        public final List<Map<String, Object>> lines;
        public File file;

        Document(String name, String user, String deviceId, String connType,
                 Map<String, Object> head, List<Map<String, Object>> lines) {
            this.name = name;
            this.user = user;
            this.deviceId = deviceId;
            this.connType = connType;
            this.head = head;
            this.lines = lines;
        }

        @Override
        public String toString() {
            return name + " from " + user + ": " + head + " " + lines;
        }
    }

    /** A file received by POST, stored inflated. */
    public static final class ReceivedFile {
        public final String url;
        public final String fileType;
        public final String user;
        public final File file;

        ReceivedFile(String url, String fileType, String user, File file) {
            this.url = url;
            this.fileType = fileType;
            this.user = user;
            this.file = file;
        }

        @Override
        public String toString() {
            return url + " -> " + file;
        }
    }

    // Column types as the client names them (SQLiteHelper): INTEGER, REAL, TEXT, BLOB, LONG.
    static final int INTEGER = 1, REAL = 2, TEXT = 3, BLOB = 4, LONG = 12;

    private final File outbox;
    private final File inbox;
    private final ServerSocket serverSocket;
    private final Map<String, String> bindings = new TreeMap<>();
    private final List<Document> documents = Collections.synchronizedList(new ArrayList<>());
    private final List<ReceivedFile> files = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
    private volatile int getChunkSize;
    private volatile boolean verbose;
    private int documentCounter;

    /** Listens on 127.0.0.1:port (0 = any free port); call start() to accept connections. */
    public PtpServer(File outbox, File inbox, int port) throws IOException {
        this.outbox = outbox;
        this.inbox = inbox;
        if (!outbox.isDirectory() && !outbox.mkdirs()) throw new IOException("Cannot create " + outbox);
        if (!inbox.isDirectory() && !inbox.mkdirs()) throw new IOException("Cannot create " + inbox);
        loadBindings();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public PtpServer start() {
        Thread acceptor = new Thread(this::acceptLoop, "ptp-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Chunk size for GET and LIST bodies; 0 sends each body in one piece. */
    public void setGetChunkSize(int chunkSize) {
        this.getChunkSize = chunkSize;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public File getOutbox() {
        return outbox;
    }

    public File getInbox() {
        return inbox;
    }

    public List<Document> getDocuments() {
        synchronized (documents) {
            return new ArrayList<>(documents);
        }
    }

    public List<Document> getDocuments(String name) {
        List<Document> result = new ArrayList<>();
        for (Document d : getDocuments()) {
            if (d.name.equals(name)) result.add(d);
        }
        return result;
    }

    public List<ReceivedFile> getReceivedFiles() {
        synchronized (files) {
            return new ArrayList<>(files);
        }
    }

    /** Request lines in the order they came, e.g. "GET /exchange.xml" or "UPDATE_LICENSE". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized Map<String, String> getBindings() {
        return new TreeMap<>(bindings);
    }

    /** Binds a user to a device, as UPDATE_LICENSE does. */
    public synchronized void bind(String user, String deviceId) throws IOException {
        bindings.put(user, deviceId);
        Properties p = new Properties();
        p.putAll(bindings);
        try (OutputStream out = new FileOutputStream(new File(inbox, "bindings.properties"))) {
            p.store(out, "user = device id, set by UPDATE_LICENSE");
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (connections) {
            for (Socket s : connections) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    private synchronized void loadBindings() throws IOException {
        File f = new File(inbox, "bindings.properties");
        if (!f.isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        for (String user : p.stringPropertyNames()) bindings.put(user, p.getProperty(user));
    }

    private synchronized boolean isRefused(String user, String deviceId) {
        String bound = user == null ? null : bindings.get(user);
        return bound != null && !bound.equals(deviceId);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                Thread t = new Thread(() -> serve(socket), "ptp-stub-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) note("accept failed: " + e);
            }
        }
    }

    private void note(String text) {
        if (verbose) System.err.println("[ptp] " + text);
    }

    // ---------------------------------------------------------------- one connection

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean helloDone = false;
            while (true) {
                String requestLine;
                try {
                    requestLine = readLine(in);
                } catch (EOFException e) {
                    return;
                }
                Map<String, String> headers = readHeaders(in);
                // "<METHOD> /<path> PTP/1.0"; GET, LIST and DELETE paths are not encoded and may
                // hold spaces. HELLO and UPDATE_LICENSE have no path.
                int space = requestLine.indexOf(' ');
                String method = space < 0 ? requestLine : requestLine.substring(0, space);
                String rest = space < 0 ? "" : requestLine.substring(space + 1);
                String path = rest.endsWith(" PTP/1.0") ? rest.substring(0, rest.length() - 8) : null;
                requests.add(path == null ? method : method + " " + path);
                note(requestLine + " " + headers);

                if (method.equals("HELLO")) {
                    write(out, "HELLO PTP/1.0\r\n");
                    helloDone = true;
                    continue;
                }
                if (method.equals("CLOSE")) return;
                if (!helloDone) {
                    write(out, "400 Bad Request\r\n\r\n");
                    return;
                }
                String user = headers.get("user-agent");
                String deviceId = headers.get("device-id");
                switch (method) {
                    case "POST":
                        post(in, out, strip(URLDecoder.decode(path, "UTF-8")), headers, isRefused(user, deviceId));
                        break;
                    case "LIST":
                        if (isRefused(user, deviceId)) write(out, "403 Forbidden\r\ncontent-length: 0\r\n\r\n");
                        else list(in, out, strip(path), headers);
                        break;
                    case "GET":
                        if (isRefused(user, deviceId)) write(out, "403 Forbidden\r\n\r\n");
                        else get(in, out, strip(path), headers);
                        break;
                    case "DELETE":
                        if (isRefused(user, deviceId)) write(out, "403 Forbidden\r\n\r\n");
                        else delete(out, strip(path));
                        break;
                    case "UPDATE_LICENSE":
                        if (user == null || user.isEmpty() || deviceId == null || deviceId.isEmpty()) {
                            write(out, "400\r\n");
                        } else {
                            bind(user, deviceId);
                            write(out, "200\r\n");
                        }
                        break;
                    default:
                        write(out, "400 Bad Request\r\n\r\n");
                        return;
                }
            }
        } catch (SocketException e) {
            note("connection ended: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            note("connection failed: " + e);
        } finally {
            connections.remove(socket);
        }
    }

    private void post(InputStream in, OutputStream out, String url, Map<String, String> headers,
                      boolean refused) throws IOException {
        int length = intHeader(headers, "content-length", -1);
        if (length < 0) {
            write(out, "400 Bad Request\r\n\r\n");
            throw new IOException("POST without content-length");
        }
        byte[] body = readBody(in, out, length, intHeader(headers, "chunk-size", 0));
        if (refused) {
            write(out, "403 Forbidden\r\n\r\n");
            return;
        }
        String user = headers.get("user-agent");
        String type = headers.get("content-type");
        try {
            if ("document".equals(type)) {
                List<Document> docs = decodeDocuments(url, user, headers.get("device-id"),
                        headers.get("conn-type"), body);
                for (Document d : docs) storeDocument(d);
            } else if ("file".equals(type)) {
                byte[] data = "true".equalsIgnoreCase(headers.get("compressed")) ? inflate(body) : body;
                File target = uniqueFile(safeFile(new File(inbox, "files"), url));
                Files.createDirectories(target.getParentFile().toPath());
                Files.write(target.toPath(), data);
                files.add(new ReceivedFile(url, headers.get("file-type"), user, target));
            } else {
                write(out, "400 Bad Request\r\n\r\n");
                return;
            }
        } catch (DataFormatException | IllegalArgumentException | IOException e) {
            note("POST " + url + " failed: " + e);
            write(out, "501 Server Error\r\n\r\n");
            return;
        }
        write(out, "200 OK\r\n\r\n");
    }

    private void list(InputStream in, OutputStream out, String mask, Map<String, String> headers)
            throws IOException {
        int slash = mask.lastIndexOf('/');
        String folder = slash >= 0 ? mask.substring(0, slash) : "";
        Pattern pattern = globToRegex(slash >= 0 ? mask.substring(slash + 1) : mask);
        List<String> names = new ArrayList<>();
        File dir;
        try {
            dir = folder.isEmpty() ? outbox : safeFile(outbox, folder);
        } catch (IOException e) {
            dir = null;
        }
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isFile() && pattern.matcher(f.getName()).matches()) names.add(f.getName());
            }
        }
        Collections.sort(names);
        if (names.isEmpty()) {
            write(out, "404 Not Found\r\ncontent-length: 0\r\n\r\n");
            return;
        }
        byte[] body = String.join("\n", names).getBytes(StandardCharsets.UTF_8);
        sendBody(in, out, "200 OK", body, new LinkedHashMap<>(), chunkSizeFor(headers));
    }

    private void get(InputStream in, OutputStream out, String path, Map<String, String> headers)
            throws IOException {
        File f;
        try {
            f = safeFile(outbox, path);
        } catch (IOException e) {
            f = null;
        }
        if (f == null || !f.isFile()) {
            write(out, "404 Not Found\r\n\r\n");
            return;
        }
        byte[] body = deflate(Files.readAllBytes(f.toPath()));
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("compressed", "true");
        extra.put("creation-time", Long.toString(f.lastModified()));
        sendBody(in, out, "200 OK", body, extra, chunkSizeFor(headers));
    }

    private void delete(OutputStream out, String path) throws IOException {
        File f;
        try {
            f = safeFile(outbox, path);
        } catch (IOException e) {
            f = null;
        }
        if (f != null && f.isFile() && f.delete()) write(out, "200 OK\r\n\r\n");
        else write(out, "404 Not Found\r\n\r\n");
    }

    private int chunkSizeFor(Map<String, String> headers) {
        int asked = intHeader(headers, "chunk-size", 0);
        return asked > 0 ? asked : getChunkSize;
    }

    private void sendBody(InputStream in, OutputStream out, String status, byte[] body,
                          Map<String, String> extra, int chunkSize) throws IOException {
        StringBuilder sb = new StringBuilder(status).append("\r\n");
        sb.append("content-length: ").append(body.length).append("\r\n");
        for (Map.Entry<String, String> e : extra.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (chunkSize > 0 && chunkSize < body.length) {
            sb.append("chunk-size: ").append(chunkSize).append("\r\n");
        } else {
            chunkSize = body.length;
        }
        sb.append("\r\n");
        write(out, sb.toString());
        int offset = 0;
        while (offset < body.length) {
            int size = Math.min(chunkSize, body.length - offset);
            out.write(body, offset, size);
            out.flush();
            offset += size;
            if (offset < body.length) expectOk(in);
        }
        out.flush();
    }

    private byte[] readBody(InputStream in, OutputStream out, int length, int chunkSize) throws IOException {
        byte[] data = new byte[length];
        if (chunkSize <= 0) chunkSize = Math.max(length, 1);
        int offset = 0;
        while (offset < length) {
            int end = Math.min(offset + chunkSize, length);
            while (offset < end) {
                int n = in.read(data, offset, end - offset);
                if (n < 0) throw new EOFException("Body cut at " + offset + " of " + length);
                offset += n;
            }
            if (offset < length) write(out, "OK\r\n");
        }
        return data;
    }

    private static void expectOk(InputStream in) throws IOException {
        byte[] ok = new byte[4];
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) throw new EOFException("Connection closed while waiting for OK");
            ok[i] = (byte) b;
        }
        if (!Arrays.equals(ok, "OK\r\n".getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Chunk not confirmed: " + new String(ok, StandardCharsets.US_ASCII));
        }
    }

    // ---------------------------------------------------------------- documents

    /**
     * The package layout of ResultPtpPostDocument, big-endian: short schema size (not counting
     * itself), short head field count, short line field count, then per field its name, a 0 byte
     * and a short type; then documents to the end: head values, and when the document has a
     * line table a short line count and the lines' values.
     */
    List<Document> decodeDocuments(String name, String user, String deviceId, String connType, byte[] body) {
        ByteBuffer buf = ByteBuffer.wrap(body);
        try {
            int schemaSize = buf.getShort();
            int headCount = buf.getShort();
            int lineCount = buf.getShort();
            if (headCount < 0 || lineCount < 0) throw new IllegalArgumentException("Negative field count");
            String[] headNames = new String[headCount];
            int[] headTypes = new int[headCount];
            String[] lineNames = new String[lineCount];
            int[] lineTypes = new int[lineCount];
            for (int i = 0; i < headCount; i++) {
                headNames[i] = readCString(buf);
                headTypes[i] = buf.getShort();
            }
            for (int i = 0; i < lineCount; i++) {
                lineNames[i] = readCString(buf);
                lineTypes[i] = buf.getShort();
            }
            if (buf.position() != schemaSize + 2) {
                throw new IllegalArgumentException("Schema size " + schemaSize + " but schema takes " + (buf.position() - 2));
            }
            int dataStart = buf.position();
            // A line table whose field list is empty still writes a line count for every document,
            // which the schema does not show: read without counts first, then with them.
            List<Document> docs = null;
            IllegalArgumentException failure = null;
            for (boolean withLines : lineCount > 0 ? new boolean[] {true} : new boolean[] {false, true}) {
                try {
                    buf.position(dataStart);
                    docs = new ArrayList<>();
                    while (buf.hasRemaining()) {
                        Map<String, Object> head = readRecord(buf, headNames, headTypes);
                        List<Map<String, Object>> lines = new ArrayList<>();
                        if (withLines) {
                            int rows = buf.getShort();
                            if (rows < 0) throw new IllegalArgumentException("Negative line count");
                            for (int r = 0; r < rows; r++) lines.add(readRecord(buf, lineNames, lineTypes));
                        }
                        docs.add(new Document(name, user, deviceId, connType, head, lines));
                        if (headCount == 0 && !withLines) break;
                    }
                    if (buf.hasRemaining()) throw new IllegalArgumentException("Bytes left after the documents");
                    failure = null;
                    break;
                } catch (IllegalArgumentException | BufferUnderflowException e) {
                    failure = e instanceof IllegalArgumentException ? (IllegalArgumentException) e
                            : new IllegalArgumentException("Package ends inside a document", e);
                }
            }
            if (failure != null) throw failure;
            if (docs.isEmpty()) throw new IllegalArgumentException("Package holds no document");
            return docs;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Package ends inside the schema", e);
        }
    }

    private static Map<String, Object> readRecord(ByteBuffer buf, String[] names, int[] types) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            switch (types[i]) {
                case INTEGER:
                    record.put(names[i], buf.getInt());
                    break;
                case REAL:
                    record.put(names[i], buf.getDouble());
                    break;
                case TEXT:
                    record.put(names[i], readCString(buf));
                    break;
                case LONG:
                    record.put(names[i], buf.getLong());
                    break;
                default:
                    throw new IllegalArgumentException("Field " + names[i] + " has unsupported type " + types[i]);
            }
        }
        return record;
    }

    private static String readCString(ByteBuffer buf) {
        int start = buf.position();
        while (buf.get() != 0) {
            // scan to the terminating 0
        }
        return new String(buf.array(), start, buf.position() - start - 1, StandardCharsets.UTF_8);
    }

    private void storeDocument(Document d) throws IOException {
        File dir = safeFile(new File(inbox, "documents"), d.name);
        Files.createDirectories(dir.toPath());
        int n;
        synchronized (this) {
            n = ++documentCounter;
        }
        File f = uniqueFile(new File(dir, String.format("%05d.xml", n)));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<document name=\"").append(esc(d.name)).append("\" user=\"").append(esc(d.user))
                .append("\" device=\"").append(esc(d.deviceId)).append("\" connType=\"").append(esc(d.connType)).append("\">\n");
        xml.append(" <head>\n");
        appendFields(xml, "  ", d.head);
        xml.append(" </head>\n <lines>\n");
        for (Map<String, Object> line : d.lines) {
            xml.append("  <line>\n");
            appendFields(xml, "   ", line);
            xml.append("  </line>\n");
        }
        xml.append(" </lines>\n</document>\n");
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            w.write(xml.toString());
        }
        d.file = f;
        documents.add(d);
    }

    private static void appendFields(StringBuilder xml, String indent, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            xml.append(indent).append("<field name=\"").append(esc(e.getKey())).append("\" value=\"")
                    .append(esc(String.valueOf(e.getValue()))).append("\"/>\n");
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- helpers

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                if (line.size() == 0) throw new EOFException();
                throw new EOFException("Line cut: " + line);
            }
            if (b == '\r') {
                int next = in.read();
                if (next != '\n') throw new IOException("CR without LF after: " + line);
                return line.toString(StandardCharsets.UTF_8);
            }
            if (line.size() > 8192) throw new IOException("Line too long");
            line.write(b);
        }
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(": ");
            if (colon <= 0) throw new IOException("Bad header: " + line);
            headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 2));
        }
        return headers;
    }

    private static int intHeader(Map<String, String> headers, String name, int def) {
        String v = headers.get(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String strip(String path) {
        if (path == null) return "";
        while (path.startsWith("/")) path = path.substring(1);
        return path;
    }

    /** base/relative, refusing any path that leaves base; empty and "." segments are dropped. */
    static File safeFile(File base, String relative) throws IOException {
        File f = base;
        for (String seg : relative.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..") || seg.contains("\\")) throw new IOException("Path leaves its folder: " + relative);
            f = new File(f, seg);
        }
        return f;
    }

    private static File uniqueFile(File f) {
        if (!f.exists()) return f;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(f.getParentFile(), stem + "_" + i + ext);
            if (!candidate.exists()) return candidate;
        }
    }

    static Pattern globToRegex(String glob) {
        StringBuilder re = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') re.append(".*");
            else if (c == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString());
    }

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Compressed data is cut");
            }
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(StubArgs.get(args, "--port", "8888"));
        File outbox = new File(StubArgs.get(args, "--outbox", "ptp/outbox"));
        File inbox = new File(StubArgs.get(args, "--inbox", "ptp/inbox"));
        PtpServer server = new PtpServer(outbox, inbox, port);
        server.setGetChunkSize(Integer.parseInt(StubArgs.get(args, "--chunk", "0")));
        server.setVerbose(true);
        server.start();
        System.err.println("PTP stub on 127.0.0.1:" + server.getPort() + ", outbox " + outbox.getAbsolutePath()
                + ", inbox " + inbox.getAbsolutePath());
        StubArgs.waitForever();
    }
}
