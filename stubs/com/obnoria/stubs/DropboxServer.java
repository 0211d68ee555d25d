/*
 * Stand-in for Dropbox, which cannot be had here: serves a local folder as the Dropbox account the
 * app's DropboxClient reaches through the real Dropbox SDK (com.dropbox.core 7.0.0). Written from
 * DropboxClient and the SDK's public API v2 calls it makes; not part of the app.
 *
 * An HTTP server on a loopback port answering, over the folder given as the account's root:
 *   /2/files/download              (content host) file bytes + Dropbox-API-Result metadata
 *   /2/files/upload                (content host) modes add (with autorename) and overwrite
 *   /2/files/list_folder[/continue] (api host)    paged by a cursor (setPageSize), files and folders
 *   /2/files/delete_v2             (api host)     files and folders
 *   /oauth2/token                  (api host)     refresh_token grant: issues a new access token
 * Errors come as Dropbox sends them (409 with a tagged error, 401 for an unknown token), so the
 * SDK raises its own exceptions. Paths are matched case-insensitively, as Dropbox does.
 * The client is not changed: DropboxRedirect (same folder) sends the SDK's https requests for
 * api.dropboxapi.com and content.dropboxapi.com here.
 *
 * Also writes the two files DropboxClient reads first: users.dvc (user -> device id, encoded with
 * the client's own key, read back with the client's UsersDvcParser) and palmserv.ini.
 *
 * By hand: java -cp <test class path> com.obnoria.stubs.DropboxServer --port 8889 --root DIR
 *          [--token T] [--refresh R]; the client's JVM then runs DropboxRedirect.install("http://127.0.0.1:8889").
 */
package com.obnoria.stubs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.obnoria.erp.extensions.exchange.protocol.UsersDvcParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer extends HttpStubServer<DropboxServer> {
    public static final String API_HOST = "api.dropboxapi.com";
    public static final String CONTENT_HOST = "content.dropboxapi.com";
    /** Header DropboxRedirect adds to tell which Dropbox host a request was meant for. */
    public static final String HOST_HEADER = "X-Stub-Dropbox-Host";

    private static final JsonFactory JSON = new JsonFactoryBuilder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();

    private final File root;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final String refreshToken;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private volatile int pageSize = 2000;

    /** Listens on 127.0.0.1:port (0 = any free port); accepts accessToken, refreshes with refreshToken. */
    public DropboxServer(File root, int port, String accessToken, String refreshToken) throws IOException {
        super(root, InetAddress.getLoopbackAddress(), port, "dropbox-stub");
        this.root = root;
        this.accessTokens.add(accessToken);
        this.refreshToken = refreshToken;
    }

    /** What DropboxRedirect.install takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getRoot() {
        return root;
    }

    /** Entries per list_folder page (Dropbox sends up to 2000). */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The calls served, in order, e.g. "download /PalmOrder/users.dvc", "upload /PalmOrder/in/x.xml". */
    public List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    // ---------------------------------------------------------------- the client's own files

    /** Writes <serverPath>/palmserv.ini naming the outbox and inbox folders (relative to serverPath). */
    public void writePalmservIni(String serverPath, String outbox, String inbox) throws IOException {
        String ini = "[Outbox]\r\npath=" + outbox + "\r\n[Inbox]\r\npath=" + inbox + "\r\n";
        writeFile(serverPath + "/palmserv.ini", ini.getBytes(StandardCharsets.UTF_8));
    }

    /** Binds user to deviceId in <serverPath>/users.dvc, keeping the other users' bindings. */
    public void bindDevice(String serverPath, String user, String deviceId) throws IOException {
        File f = local(serverPath + "/users.dvc");
        Map<String, String> users = new LinkedHashMap<>();
        if (f.isFile()) users.putAll(UsersDvcParser.parse(Files.readAllBytes(f.toPath())));
        users.put(user, deviceId);
        writeFile(serverPath + "/users.dvc", encodeUsersDvc(users));
    }

    /**
     * The users.dvc layout UsersDvcParser reads: 4 bytes it skips (here the entry count), then per
     * user a little-endian int length + user name, the same for the device id; all of it XOR-ed
     * with the client's key, cycling.
     */
    public static byte[] encodeUsersDvc(Map<String, String> users) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        writeIntLE(plain, users.size());
        for (Map.Entry<String, String> e : users.entrySet()) {
            byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] device = e.getValue().getBytes(StandardCharsets.UTF_8);
            writeIntLE(plain, name.length);
            plain.write(name, 0, name.length);
            writeIntLE(plain, device.length);
            plain.write(device, 0, device.length);
        }
        byte[] data = plain.toByteArray();
        byte[] key = clientKey();
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return data;
    }

    /** The XOR key the app decodes users.dvc with (UsersDvcParser.KEY). */
    static byte[] clientKey() {
        try {
            Field f = UsersDvcParser.class.getDeclaredField("KEY");
            f.setAccessible(true);
            return ((String) f.get(null)).getBytes();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("UsersDvcParser.KEY is gone: point encodeUsersDvc at the client's key", e);
        }
    }

    private static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    /** Puts a file in the account, at a Dropbox path ("/PalmOrder/out/exchange.xml"). */
    public void writeFile(String dropboxPath, byte[] data) throws IOException {
        File f = local(dropboxPath);
        Files.createDirectories(f.getParentFile().toPath());
        Files.write(f.toPath(), data);
    }

    /** The local file behind a Dropbox path, matched case-insensitively; it may not exist. */
    public File local(String dropboxPath) {
        try {
            return resolve(dropboxPath.replaceAll("/+", "/")).file;
        } catch (BadPath e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** An answer; thrown to end a call early with an error. */
    private static final class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String contentType;
        final byte[] body;
        final String apiResult;

        Reply(int code, String contentType, byte[] body) {
            this(code, contentType, body, null);
        }

        Reply(int code, String contentType, byte[] body, String apiResult) {
            super(null, null, false, false);
            this.code = code;
            this.contentType = contentType;
            this.body = body;
            this.apiResult = apiResult;
        }
    }

    private static final class BadPath extends Exception {
        private static final long serialVersionUID = 1L;
        BadPath(String message) {
            super(message);
        }
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String endpoint = ex.getRequestURI().getPath();
            try {
                if (!"POST".equals(ex.getRequestMethod())) throw badRequest("Use POST for " + endpoint);
                Reply reply;
                switch (endpoint) {
                    case "/oauth2/token":
                        expectHost(ex, API_HOST);
                        reply = token(body);
                        break;
                    case "/2/files/download":
                        expectHost(ex, CONTENT_HOST);
                        authorize(ex);
                        reply = download(contentArg(ex));
                        break;
                    case "/2/files/upload":
                        expectHost(ex, CONTENT_HOST);
                        authorize(ex);
                        reply = upload(contentArg(ex), body);
                        break;
                    case "/2/files/list_folder":
                        expectHost(ex, API_HOST);
                        authorize(ex);
                        reply = listFolder(rpcArg(ex, body));
                        break;
                    case "/2/files/list_folder/continue":
                        expectHost(ex, API_HOST);
                        authorize(ex);
                        reply = listFolderContinue(rpcArg(ex, body));
                        break;
                    case "/2/files/delete_v2":
                        expectHost(ex, API_HOST);
                        authorize(ex);
                        reply = delete(rpcArg(ex, body));
                        break;
                    default:
                        throw new Reply(404, "text/plain", ("Unknown API function: " + endpoint).getBytes(StandardCharsets.UTF_8));
                }
                send(ex, reply);
            } catch (Reply r) {
                send(ex, r);
            }
        } catch (IOException | RuntimeException e) {
            send(ex, new Reply(500, "text/plain", ("Stub failure: " + e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        ex.getResponseHeaders().set("X-Dropbox-Request-Id", UUID.randomUUID().toString().replace("-", ""));
        if (r.apiResult != null) ex.getResponseHeaders().set("Dropbox-API-Result", r.apiResult);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
    }

    private static Reply badRequest(String message) {
        return new Reply(400, "text/plain; charset=utf-8", ("Error in call to API function: " + message).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int code, Object value) {
        return new Reply(code, "application/json", toJson(value).getBytes(StandardCharsets.US_ASCII));
    }

    /** A 409 route error: {"error_summary": ..., "error": {...}}. */
    private static Reply routeError(String summary, Map<String, Object> error) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_summary", summary + "/..");
        body.put("error", error);
        return json(409, body);
    }

    private static Map<String, Object> tag(String tag) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(".tag", tag);
        return m;
    }

    private static Map<String, Object> tag(String tag, String field, Object value) {
        Map<String, Object> m = tag(tag);
        m.put(field, value);
        return m;
    }

    private static void expectHost(HttpExchange ex, String host) throws Reply {
        String meant = ex.getRequestHeaders().getFirst(HOST_HEADER);
        if (meant != null && !meant.equalsIgnoreCase(host)) {
            throw badRequest(ex.getRequestURI().getPath() + " is served by " + host + ", not " + meant);
        }
    }

    private void authorize(HttpExchange ex) throws Reply {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            throw badRequest("Missing Authorization header");
        }
        if (!accessTokens.contains(auth.substring("Bearer ".length()))) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error_summary", "invalid_access_token/..");
            body.put("error", tag("invalid_access_token"));
            throw json(401, body);
        }
    }

    private static Map<String, Object> contentArg(HttpExchange ex) throws Reply {
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null) {
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("arg=")) arg = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
        }
        if (arg == null) throw badRequest("Missing Dropbox-API-Arg");
        return parseObject(arg);
    }

    private static Map<String, Object> rpcArg(HttpExchange ex, byte[] body) throws Reply {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/json")) throw badRequest("Bad HTTP \"Content-Type\" header: " + type);
        return parseObject(new String(body, StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- endpoints

    private Reply token(byte[] body) throws Reply {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        calls.add("token " + form.get("grant_type"));
        if (!"refresh_token".equals(form.get("grant_type")) || form.get("client_id") == null) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "invalid_request");
            err.put("error_description", "only the refresh_token grant with a client_id is served");
            throw json(400, err);
        }
        if (!refreshToken.equals(form.get("refresh_token"))) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "invalid_grant");
            err.put("error_description", "refresh token is invalid or revoked");
            throw json(400, err);
        }
        String token = "sl.stub-" + UUID.randomUUID();
        accessTokens.add(token);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("access_token", token);
        result.put("token_type", "bearer");
        result.put("expires_in", 14400);
        return json(200, result);
    }

    private Reply download(Map<String, Object> arg) throws Reply, IOException {
        String path = stringArg(arg, "path");
        calls.add("download " + path);
        Lookup lookup = lookup(path, "path", false);
        if (!lookup.file.exists()) throw routeError("path/not_found", tag("path", "path", tag("not_found")));
        if (!lookup.file.isFile()) throw routeError("path/not_file", tag("path", "path", tag("not_file")));
        byte[] data = Files.readAllBytes(lookup.file.toPath());
        return new Reply(200, "application/octet-stream", data, toJson(metadata(lookup, false)));
    }

    private Reply upload(Map<String, Object> arg, byte[] body) throws Reply, IOException {
        String path = stringArg(arg, "path");
        calls.add("upload " + path);
        String mode = "add";
        Object m = arg.get("mode");
        if (m instanceof String) mode = (String) m;
        else if (m instanceof Map) mode = String.valueOf(((Map<?, ?>) m).get(".tag"));
        boolean autorename = Boolean.TRUE.equals(arg.get("autorename"));
        Lookup lookup = lookup(path, "path", true);
        if (lookup.display.isEmpty()) throw uploadError(tag("malformed_path"));
        for (File p = lookup.file.getParentFile(); !p.equals(root); p = p.getParentFile()) {
            if (p.isFile()) throw uploadError(tag("conflict", "conflict", tag("folder")));
        }
        if (lookup.file.isDirectory()) throw uploadError(tag("conflict", "conflict", tag("folder")));
        if (lookup.file.exists() && !mode.equals("overwrite")) {
            if (!autorename) throw uploadError(tag("conflict", "conflict", tag("file")));
            lookup = renamed(lookup);
        }
        Files.createDirectories(lookup.file.getParentFile().toPath());
        File tmp = new File(lookup.file.getParentFile(), "." + lookup.file.getName() + ".part");
        Files.write(tmp.toPath(), body);
        Files.move(tmp.toPath(), lookup.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return json(200, metadata(lookup, false));
    }

    private static Reply uploadError(Map<String, Object> reason) {
        Map<String, Object> failed = tag("path");
        failed.put("reason", reason);
        failed.put("upload_session_id", "stub");
        return routeError("path/" + reason.get(".tag"), failed);
    }

    private Lookup renamed(Lookup lookup) throws Reply {
        String name = lookup.file.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String parent = lookup.display.substring(0, lookup.display.lastIndexOf('/'));
        for (int i = 1; ; i++) {
            Lookup candidate = lookup(parent + "/" + stem + " (" + i + ")" + ext, "path", true);
            if (!candidate.file.exists()) return candidate;
        }
    }

    private Reply listFolder(Map<String, Object> arg) throws Reply {
        String path = stringArg(arg, "path");
        boolean recursive = Boolean.TRUE.equals(arg.get("recursive"));
        int limit = arg.get("limit") instanceof Number ? ((Number) arg.get("limit")).intValue() : 2000;
        calls.add("list_folder " + path);
        Lookup lookup = lookup(path, "path", false);
        if (!lookup.file.exists()) throw routeError("path/not_found", tag("path", "path", tag("not_found")));
        if (!lookup.file.isDirectory()) throw routeError("path/not_folder", tag("path", "path", tag("not_folder")));
        return json(200, page(lookup, recursive, 0, limit));
    }

    private Reply listFolderContinue(Map<String, Object> arg) throws Reply {
        String cursor = stringArg(arg, "cursor");
        calls.add("list_folder/continue");
        String[] parts;
        try {
            parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n", 4);
        } catch (IllegalArgumentException e) {
            parts = new String[0];
        }
        if (parts.length != 4) throw routeError("reset", tag("reset"));
        Lookup lookup = lookup(parts[3], "path", false);
        if (!lookup.file.isDirectory()) throw routeError("path/not_found", tag("path", "path", tag("not_found")));
        return json(200, page(lookup, Boolean.parseBoolean(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
    }

    private Map<String, Object> page(Lookup folder, boolean recursive, int offset, int limit) {
        List<Lookup> all = new ArrayList<>();
        collect(folder, recursive, all);
        int size = Math.max(1, Math.min(limit, pageSize));
        int end = Math.min(all.size(), offset + size);
        List<Object> entries = new ArrayList<>();
        for (Lookup l : all.subList(Math.min(offset, end), end)) entries.add(metadata(l, true));
        String cursor = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (recursive + "\n" + end + "\n" + limit + "\n" + folder.display).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entries", entries);
        result.put("cursor", cursor);
        result.put("has_more", end < all.size());
        return result;
    }

    private void collect(Lookup folder, boolean recursive, List<Lookup> into) {
        File[] children = folder.file.listFiles();
        if (children == null) return;
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File c : children) {
            if (c.getName().endsWith(".part") && c.getName().startsWith(".")) continue;
            Lookup l = new Lookup(c, folder.display + "/" + c.getName());
            into.add(l);
            if (recursive && c.isDirectory()) collect(l, true, into);
        }
    }

    private Reply delete(Map<String, Object> arg) throws Reply, IOException {
        String path = stringArg(arg, "path");
        calls.add("delete " + path);
        Lookup lookup = lookup(path, "path_lookup", false);
        if (lookup.display.isEmpty()) throw routeError("path_lookup/malformed_path", tag("path_lookup", "path_lookup", tag("malformed_path")));
        if (!lookup.file.exists()) throw routeError("path_lookup/not_found", tag("path_lookup", "path_lookup", tag("not_found")));
        Map<String, Object> meta = metadata(lookup, true);
        deleteTree(lookup.file);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("metadata", meta);
        return json(200, result);
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        Files.delete(f.toPath());
    }

    // ---------------------------------------------------------------- paths and metadata

    private static final class Lookup {
        final File file;
        /** The path with the stored names' case, "" for the root. */
        final String display;

        Lookup(File file, String display) {
            this.file = file;
            this.display = display;
        }
    }

    private Lookup lookup(String path, String errorTag, boolean forWrite) throws Reply {
        try {
            return resolve(path);
        } catch (BadPath e) {
            if (forWrite) throw uploadError(tag("malformed_path"));
            throw routeError(errorTag + "/malformed_path", tag(errorTag, errorTag, tag("malformed_path")));
        }
    }

    /**
     * "" is the root; other paths start with "/", have no empty, "." or ".." part (a single
     * trailing "/" is allowed). Each part matches an existing name ignoring case.
     */
    private Lookup resolve(String path) throws BadPath {
        if (path.isEmpty() || path.equals("/")) return new Lookup(root, "");
        if (!path.startsWith("/")) throw new BadPath("path must start with /: " + path);
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        File f = root;
        StringBuilder display = new StringBuilder();
        for (String seg : p.substring(1).split("/", -1)) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) throw new BadPath("malformed path: " + path);
            File next = new File(f, seg);
            if (!next.exists()) {
                String[] names = f.list();
                if (names != null) {
                    for (String n : names) {
                        if (n.equalsIgnoreCase(seg)) {
                            next = new File(f, n);
                            break;
                        }
                    }
                }
            }
            f = next;
            display.append('/').append(next.getName());
        }
        return new Lookup(f, display.toString());
    }

    private static Map<String, Object> metadata(Lookup l, boolean tagged) {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean file = l.file.isFile();
        if (tagged) m.put(".tag", file ? "file" : "folder");
        m.put("name", l.file.getName());
        m.put("path_lower", l.display.toLowerCase(Locale.ROOT));
        m.put("path_display", l.display);
        m.put("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                Arrays.copyOf(sha256(l.display.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)), 16)));
        if (file) {
            String time = timestamp(l.file.lastModified());
            String hash;
            try {
                hash = contentHash(Files.readAllBytes(l.file.toPath()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            m.put("client_modified", time);
            m.put("server_modified", time);
            m.put("rev", hash.substring(0, 16));
            m.put("size", l.file.length());
            m.put("is_downloadable", true);
            m.put("content_hash", hash);
        }
        return m;
    }

    private static String timestamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
    static String contentHash(byte[] data) {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 4 << 20) {
            byte[] h = sha256(Arrays.copyOfRange(data, off, Math.min(data.length, off + (4 << 20))));
            blocks.write(h, 0, h.length);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(blocks.toByteArray())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- JSON

    private static String stringArg(Map<String, Object> arg, String name) throws Reply {
        Object v = arg.get(name);
        if (!(v instanceof String)) throw badRequest("missing required field '" + name + "'");
        return (String) v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseObject(String text) throws Reply {
        try (JsonParser p = JSON.createParser(text)) {
            Object v = readValue(p, p.nextToken());
            if (!(v instanceof Map)) throw badRequest("expected a JSON object: " + text);
            return (Map<String, Object>) v;
        } catch (IOException e) {
            throw badRequest("could not decode input as JSON: " + text);
        }
    }

    private static Object readValue(JsonParser p, JsonToken t) throws IOException {
        if (t == null) throw new IOException("end of input");
        switch (t) {
            case START_OBJECT: {
                Map<String, Object> m = new LinkedHashMap<>();
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String name = p.getCurrentName();
                    m.put(name, readValue(p, p.nextToken()));
                }
                return m;
            }
            case START_ARRAY: {
                List<Object> l = new ArrayList<>();
                JsonToken next;
                while ((next = p.nextToken()) != JsonToken.END_ARRAY) l.add(readValue(p, next));
                return l;
            }
            case VALUE_STRING:
                return p.getText();
            case VALUE_NUMBER_INT:
                return p.getLongValue();
            case VALUE_NUMBER_FLOAT:
                return p.getDoubleValue();
            case VALUE_TRUE:
                return true;
            case VALUE_FALSE:
                return false;
            case VALUE_NULL:
                return null;
            default:
                throw new IOException("unexpected " + t);
        }
    }

    /** JSON with every non-ASCII character escaped, so it also fits in an HTTP header. */
    static String toJson(Object value) {
        try {
            java.io.StringWriter w = new java.io.StringWriter();
            try (JsonGenerator g = JSON.createGenerator(w)) {
                writeValue(g, value);
            }
            return w.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeValue(JsonGenerator g, Object v) throws IOException {
        if (v == null) g.writeNull();
        else if (v instanceof Map) {
            g.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                g.writeFieldName(String.valueOf(e.getKey()));
                writeValue(g, e.getValue());
            }
            g.writeEndObject();
        } else if (v instanceof List) {
            g.writeStartArray();
            for (Object o : (List<?>) v) writeValue(g, o);
            g.writeEndArray();
        } else if (v instanceof Boolean) g.writeBoolean((Boolean) v);
        else if (v instanceof Integer || v instanceof Long) g.writeNumber(((Number) v).longValue());
        else if (v instanceof Number) g.writeNumber(((Number) v).doubleValue());
        else g.writeString(String.valueOf(v));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(StubArgs.get(args, "--port", "8889"));
        File root = new File(StubArgs.get(args, "--root", "dropbox"));
        String token = StubArgs.get(args, "--token", "stub-access-token");
        String refresh = StubArgs.get(args, "--refresh", "stub-refresh-token");
        DropboxServer server = new DropboxServer(root, port, token, refresh).start();
        System.err.println("Dropbox stub on " + server.getBaseUrl() + " over " + root.getAbsolutePath()
                + " (access token " + token + ", refresh token " + refresh + ")");
        StubArgs.waitForever();
    }
}
