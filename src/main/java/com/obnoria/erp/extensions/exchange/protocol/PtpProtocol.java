/*
 * Implements a line-based request/response exchange over one TCP socket for listing, fetching,
 * posting and deleting files on a server, plus a license-update request. connect must run first:
 * it builds the POST headers, opens the socket with a read timeout and completes a HELLO
 * handshake, and close sends a CLOSE request and releases the streams. Each request writes a
 * method line, the common headers (and the POST headers for uploads), a blank line, and then reads
 * a numeric status line and a block of "name: value" headers ended by an empty line. Bodies move
 * in chunks, and the receiving side answers "OK\r\n" after every chunk except the last. The
 * status-line and header readers share one instance buffer.
 */
package com.obnoria.erp.extensions.exchange.protocol;

import android.text.TextUtils;

import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.extensions.exchange.GetList;
import com.obnoria.erp.extensions.exchange.Header;
import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.extensions.exchange.data.ResultPost;
import com.obnoria.erp.extensions.exchange.data.ResultPostDocument;
import com.obnoria.erp.extensions.exchange.data.ResultPostFile;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PtpProtocol implements ExchangeClient {
    private final String host;
    private final int port;
    private final int timeout; // in seconds
    /**
     * Chunk size used when sending POST bodies and advertised to the server in the chunk-size POST
     * header; 0 makes sendBody write the whole body at once.
     */
    private final int chunkSize;
    /**
     * Sent with every LIST, GET, DELETE, POST and UPDATE_LICENSE request; keyed by header name, so
     * calling a setter again replaces the earlier value.
     */
    private final Map<String, Header> commonHeaders;

    private Socket socket;
    private OutputStream out;
    private InputStream in;
    /**
     * Built by preparePostHeaders inside connect, so post relies on connect having run.
     */
    private Map<String, Header> postHeaders;

    /**
     * Scratch space for readCode, readHeaders and readString; each call overwrites it from index
     * 0.
     */
    private final byte[] buffer = new byte[MAX_BUFFER];
    /**
     * Being static final, this is set before the instance field above is initialised, so the
     * buffer gets 1024 bytes.
     */
    private static final int MAX_BUFFER = 1024;

    private DataTransferListener listener;
    private ExchangeLog log;

    public static final String NAME = "name";
    public static final String CONTENT_LENGTH = "content-length";
    public static final String CONTENT_TYPE = "content-type";
    public static final String COMPRESSED = "compressed";
    public static final String CONN_TYPE = "conn-type";
    public static final String CHUNK_SIZE = "chunk-size";
    public static final String USER_AGENT = "user-agent";
    public static final String DEVICE_ID = "device-id";
    public static final String CREATION_TIME = "creation-time";
    /**
     * Same string as CONN_TYPE, so either constant addresses the same header map entry.
     */
    public static final String CONNECTION_TYPE = "conn-type";
    public static final String FILE_TYPE = "file-type";
    public static final String SERVER_NAME = "server-name";
    public static final String ADD_TIME = "add-time";
    public static final String CLIENT_TYPE = "client-type";
    public static final String DB_VERSION = "db-version";

    public static final int FILE = 0;
    public static final int DATABASE = 1;
    public static final int DOCUMENT = 3;

    private static final Logger logger = LoggerFactory.getLogger(PtpProtocol.class);

    /**
     * Chunk acknowledgement used in both directions: readBody sends it and sendBody expects it
     * byte for byte.
     */
    private static final String chunkOk = "OK\r\n";
    private static final String closeString = "CLOSE / PTP/1.0\r\n\r\n";

    public PtpProtocol(String host, int port, int timeout, int chunkSize) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.chunkSize = chunkSize;
        commonHeaders = new HashMap<>();
    }

    @Override
    public void setTransferListener(DataTransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void setExchangeLog(ExchangeLog log) {
        this.log = log;
    }

    @Override
    public void connect() throws IOException, ExchangeClientException {
        // log is dereferenced unconditionally, so setExchangeLog must be called before connect.
        log.add(3, LiteErp.getResourceString(R.string.connecting_to), " ", host);

        // Built here so the chunk-size header reflects this instance's chunkSize before any POST
        // is sent.
        preparePostHeaders();

        socket = new Socket(host, port);
        // Converted to milliseconds, e.g. timeout 30 gives 30000 ms; a blocking read that waits
        // longer throws SocketTimeoutException.
        socket.setSoTimeout(timeout * 1000);

        logger.info("Connected to server: {} port: {}", host, port);

        out = socket.getOutputStream();
        in = socket.getInputStream();
        logger.debug("Connected socket input/output stream was set");

        // The handshake must succeed before any request; a reply not starting with HELLO throws
        // and leaves the socket open.
        hello();
    }

    @Override
    public void close() throws IOException {
        // out is null before connect and after a previous close, so repeated close calls do
        // nothing.
        if (out == null)
            return;
        try {
            sendString(closeString);
            out.close();
            in.close();
        } finally {
            // The nested finally blocks close the socket and clear all three fields even if the
            // CLOSE write or a stream close throws.
            try {
                socket.close();
            } finally {
                out = null;
                in = null;
                socket = null;
            }
        }
    }

    @Override
    public void setUserAgent(String userAgent, String deviceId) {
        commonHeaders.put(USER_AGENT, new Header(USER_AGENT, userAgent));
        commonHeaders.put(DEVICE_ID, new Header(DEVICE_ID, deviceId));
    }

    @Override
    public void setConnectionType(int connType) {
        commonHeaders.put(CONN_TYPE, new Header(CONN_TYPE, Integer.toString(connType)));
    }

    /**
     * The status line and headers are read whatever the code is, and content-length is required
     * even on error replies; a length of 0 returns without touching getList.
     */
    @Override
    public int list(GetList getList) throws IOException, ExchangeClientException {

        // send request for list

        sendUrl(PtpMethodType.LIST, getList.getMask());
        sendHeaders(commonHeaders);
        finishHeaders();

        int code = readCode();

        // read headers
        Map<String, Header> headers = readHeaders();

        // process headers
        Header contentLength = headers.get(CONTENT_LENGTH);
        if (contentLength == null) {
            throw new ExchangeClientException("Mandatory header " + CONTENT_LENGTH + " isn't found");
        }

        int length = contentLength.getValueAsInt();
        if (length < 0) {
            throw new ExchangeClientException("Invalid value of header " + CONTENT_LENGTH + ": " + length);
        }

        if (length == 0) {
            return code;
        }

        // read body with list

        byte[] data = new byte[length];

        // A missing chunk-size yields 0, which makes readBody read the whole body without sending
        // acknowledgements.
        int newChunkSize = getIntHeader(headers, CHUNK_SIZE, 0);
        readBody(data, newChunkSize);

        // Names are split on newline, e.g. "a.txt\nb.txt\n" gives ["a.txt", "b.txt"], since
        // String.split drops trailing empty strings.
        getList.setFiles(new String(data, "UTF-8").split("\n"));

        return code;
    }

    /**
     * Sends a request line with no path and returns the status code; only the status line is
     * consumed from the stream.
     */
    @Override
    public int updateLicense() throws IOException, ExchangeClientException {
        // send request

        sendString("UPDATE_LICENSE PTP/1.0\r\n");
        sendHeaders(commonHeaders);
        finishHeaders();

        int code = readCode();

        return code;
    }

    @Override
    public int get(ResultGet get) throws IOException, ExchangeClientException {
        int code;

        // send request for get

        String file;
        // With a folder "docs" and file "a.db" the path becomes "docs/a.db" (File.separator is "/"
        // on Android) and is sent as "/docs/a.db".
        if (!TextUtils.isEmpty(get.getServerFolder())) {
            file = get.getServerFolder() + File.separator + get.getFile();
        } else {
            file = get.getFile();
        }

        sendUrl(PtpMethodType.GET, file);
        sendHeaders(commonHeaders);
        finishHeaders();

        // read response header

        code = readCode();

        // read headers
        Map<String, Header> headers = readHeaders();

        // Only a 200 reply leads to reading a body; for any other code just the headers are
        // consumed and get receives only the response code.
        if (code == 200) {
            // process headers

            Header contentLength = headers.get(CONTENT_LENGTH);
            if (contentLength == null) {
                throw new ExchangeClientException("Mandatory header " + CONTENT_LENGTH + " isn't found");
            }
            int length = contentLength.getValueAsInt();
            if (length < 0) {
                throw new ExchangeClientException("Invalid value of header " + CONTENT_LENGTH + ": " + length);
            }
            // The length goes to initData before reading; readBody then fills get.getData(), and
            // that array's length decides how many bytes are read.
            get.initData(length);

            Header compressed = headers.get(COMPRESSED);
            // Compared case-insensitively, so "TRUE" and "True" also mark the data as compressed.
            if (compressed != null && compressed.getValue().toLowerCase().equals("true"))
                get.setCompressed(true);

            // Not range-checked here; readBody rejects a negative value before reading.
            int newChunkSize = 0;
            Header chunkHeader = headers.get(CHUNK_SIZE);
            if (chunkHeader != null) {
                newChunkSize = chunkHeader.getValueAsInt();
            }

            Header creationTimeHeader = headers.get(CREATION_TIME);
            if (creationTimeHeader != null) {
                get.setCreationTime(creationTimeHeader.getValueAsLong());
            }

            // read body with data

            if (listener != null) {
                // The listener first gets the total size, then cumulative progress from readBody.
                listener.onStartBodyTransfer(PtpMethodType.GET, get.getData().length);
            }

            readBody(get.getData(), newChunkSize);
        }

        get.setResponseCode(code);
        return code;
    }

    /**
     * The response headers are read and discarded so the next request starts reading at a fresh
     * status line.
     */
    @Override
    public int deleteOnServer(String fileName) throws IOException, ExchangeClientException {
        int code;

        // Send request
        sendUrl(PtpMethodType.DELETE, fileName);
        sendHeaders(commonHeaders);
        finishHeaders();

        // Read response code
        code = readCode();

        // Read headers
        readHeaders();

        return code;
    }

    /**
     * Each package goes out as its own POST; the loop stops at the first non-200 code, so later
     * packages are neither sent nor given a response code. With three packages where the second
     * returns 500, codes 200 and 500 are recorded and 500 is returned; with zero packages 200 is
     * returned.
     */
    @Override
    public int post(ResultPost post) throws IOException, ExchangeClientException {
        int code = 200;
        for (int numPackage = 0; numPackage < post.getPackageCount(); numPackage++) {
            ResultPost.Package currentPackage = post.getPackage(numPackage);
            byte[] data = currentPackage.data;

            // Send request
            sendUrl(PtpMethodType.POST, URLEncoder.encode(currentPackage.url, "UTF-8"));

            // Send headers
            sendHeaders(commonHeaders);
            // Carries this client's chunk-size header, which tells the server how the body below
            // will be split.
            sendHeaders(postHeaders);

            // Send headers (for current package)
            sendHeader(CONTENT_LENGTH, Integer.valueOf(data.length).toString());
            // The content type follows the runtime class; other ResultPost types send no
            // content-type header.
            if (post instanceof ResultPostDocument) {
                sendHeader(CONTENT_TYPE, "document");
            }
            else if (post instanceof ResultPostFile) {
                sendHeader(CONTENT_TYPE, "file");
                ResultPostFile resultPostFile = (ResultPostFile) post;
                if (resultPostFile.getPost().getFileType() != null)
                    sendHeader(FILE_TYPE, resultPostFile.getPost().getFileType());
            }
            if (post.isCompressed())
                sendHeader(COMPRESSED, "true");

            finishHeaders();

            // Send body data
            if (listener != null) {
                listener.onStartBodyTransfer(PtpMethodType.POST, data.length);
            }

            // Uses the same chunkSize that was advertised in postHeaders, so both sides agree on
            // chunk boundaries.
            sendBody(data, chunkSize);

            // Read response code
            code = readCode();

            // Read headers
            readHeaders();

            post.setResponseCode(numPackage, code);
            if (code != 200) {
                break;
            }
        }
        return code;
    }

    /**
     * Rebuilt on every connect, replacing any previous map.
     */
    private void preparePostHeaders() {
        postHeaders = new HashMap<>();
        postHeaders.put(ADD_TIME, new Header(ADD_TIME, "true"));
        postHeaders.put(CLIENT_TYPE, new Header(CLIENT_TYPE, "Android"));
        postHeaders.put(DB_VERSION, new Header(DB_VERSION, "5"));
        postHeaders.put(CHUNK_SIZE, new Header(CHUNK_SIZE, Integer.toString(chunkSize)));
    }

    private void sendString(String str) throws IOException {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        out.write(str.getBytes());
    }

    /**
     * Returns defaultValue when the header is absent; otherwise the value is parsed by
     * Header.getValueAsInt.
     */
    private int getIntHeader(Map<String, Header> headers, String name, int defaultValue) throws ExchangeClientException {
        Header header = headers.get(name);
        if (header == null) {
            return defaultValue;
        }
        return header.getValueAsInt();
    }

    private void hello() throws IOException, ExchangeClientException {
        sendString("HELLO PTP/1.0\r\n\r\n");
        out.flush();

        // read response
        String hello = readString();
        // Only the prefix is checked, so any text after HELLO on that line is accepted.
        if (!hello.startsWith("HELLO")) {
            throw new ExchangeClientException("Unsupported HELLO response");
        }
    }

    /**
     * HashMap iteration order is unspecified, so header order on the wire can vary; readHeaders
     * looks headers up by name.
     */
    private void sendHeaders(Map<String, Header> headers) throws IOException {
        for (Map.Entry<String, Header> entry : headers.entrySet()) {
            sendString(entry.getValue().getHeaderString());
        }
    }

    private void sendHeader(String headerName, String headerValue) throws IOException {
        sendString(new Header(headerName, headerValue).getHeaderString());
    }

    private void finishHeaders() throws IOException {
        sendString("\r\n");
    }

    /**
     * Builds the request line, e.g. GET with "docs/a.db" produces "GET /docs/a.db PTP/1.0\r\n".
     */
    private void sendUrl(PtpMethodType method, String file) throws IOException, ExchangeClientException {
        StringBuilder sb = new StringBuilder();
        switch (method) {
            case GET:
                sb.append("GET ");
                break;
            case POST:
                sb.append("POST ");
                break;
            case LIST:
                sb.append("LIST ");
                break;
            case DELETE:
                sb.append("DELETE ");
                break;
            default:
                throw new ExchangeClientException("Unknown method num: " + method);
        }
        sb.append("/").append(file).append(" PTP/1.0\r\n");
        sendString(sb.toString());
    }

    /**
     * With 2500 bytes and chunk 1024 it writes 1024, waits for OK, writes 1024, waits for OK, then
     * writes 452 with no wait; the listener sees 1024, 2048 and 2500. An empty array writes
     * nothing.
     */
    private void sendBody(byte[] data, int newChunkSize) throws IOException, ExchangeClientException {
        int offset = 0;
        if (newChunkSize == 0)
            newChunkSize = data.length;
        while (offset < data.length) {
            int size = Math.min(newChunkSize, data.length - offset);
            out.write(data, offset, size);

            offset += size;

            // if it wasn't last writing
            if (offset < data.length) {
                // wait until 'OK' from server will come.

                boolean chunkIsConfirmed = readAndCheck(chunkOk.getBytes());
                if (!chunkIsConfirmed) {
                    throw new ExchangeClientException("Chunk isn't confirmed by server.");
                }
            }

            if (listener != null) {
                listener.onBodyTransfer(PtpMethodType.POST, offset);
            }
        }
    }

    /**
     * Keeps the characters before the first space and skips the rest of the line, so "404 Not
     * Found\r\n" yields 404. A CR not followed by LF, a non-numeric code or end of stream throws.
     */
    private int readCode() throws IOException, ExchangeClientException {
        int read;
        int offset = 0;
        boolean skip = false;
        while ((read = in.read()) != -1) {
            if (read == '\r') {
                read = in.read();
                if (read != '\n') {
                    throw new ExchangeClientException("Error reading response code: " + new String(buffer, 0, offset));
                }

                String code = new String(buffer, 0, offset);
                try {
                    return Integer.parseInt(code);
                }
                catch (NumberFormatException e) {
                    throw new ExchangeClientException("Error parsing response code: " + code);
                }
            }
            if (read == ' ') {
                skip = true;
            }
            if (skip) {
                continue;
            }
            // Stops at 1023 stored bytes, one short of the buffer size.
            if (offset >= MAX_BUFFER - 1) {
                String str = new String(buffer, 0, offset);
                throw new ExchangeClientException("Buffer overloaded (headers): " + str);
            }
            buffer[offset] = (byte) read;
            offset++;
        }
        throw new ExchangeClientException("Unexpected end of stream. Read " + offset + " bytes");
    }

    /**
     * Reads "Name: value" lines until an empty line, lowercasing names, e.g. "Content-Length:
     * 12\r\n\r\n" gives {"content-length": "12"}. Only the first colon splits, so colons inside a
     * value are kept; a line without one throws, and a repeated name keeps the last value.
     */
    private Map<String, Header> readHeaders() throws ExchangeClientException, IOException {
        Map<String, Header> headers = new HashMap<>();
        int read;
        int offset = 0;
        String headerName = null;

        // Starting as LF means a CR at the very start is treated as the empty terminating line,
        // giving an empty map when the reply has no headers.
        byte prev = 0x0a;
        boolean skip = false;
        while ((read = in.read()) != -1) {
            if (read == ':' && !skip) {
                skip = true;

                read = (byte) in.read();
                // The separator must be exactly a colon followed by one space.
                if (read != ' ') {
                    throw new ExchangeClientException("Error reading (': ')" + new String(buffer, 0, offset));
                }
                headerName = new String(buffer, 0, offset).toLowerCase();
                offset = 0;
                prev = (byte) read;
                continue;
            }

            // prev is LF only right after a completed line, so a CR here marks the blank line that
            // ends the block.
            if (read == '\r' && prev == 0x0a) {
                read = (byte) in.read();
                if (read != '\n') {
                    throw new ExchangeClientException("Error reading header (new line): " + new String(buffer, 0, offset));
                }

                break;
            }

            if (read == '\r') {
                read = (byte) in.read();
                if (read != '\n') {
                    throw new ExchangeClientException("Error reading header (new line): " + new String(buffer, 0, offset));
                }
                String headerValue = new String(buffer, 0, offset);
                if (headerName == null) {
                    throw new ExchangeClientException("Name of header is missed: " + new String(buffer, 0, offset));
                }
                headers.put(headerName, new Header(headerName, headerValue));
                offset = 0;
                prev = (byte) read;
                headerName = null;
                skip = false;
                continue;
            }

            if (offset >= (MAX_BUFFER - 1)) {
                String str = new String(buffer, 0, offset);
                throw new ExchangeClientException("Buffer overloaded (headers): " + str);
            }
            buffer[offset] = (byte) read;
            prev = (byte) read;
            offset++;
        }

        // After the break read holds '\n', so this only triggers when the stream ended first.
        if (read == -1) {
            throw new ExchangeClientException("Unexpected end of stream. Read " + offset + " bytes");
        }

        return headers;
    }

    /**
     * Reads one CRLF-terminated line into the shared buffer and returns it without the CRLF; used
     * for the HELLO reply.
     */
    private String readString() throws IOException, ExchangeClientException {
        int read;
        int offset = 0;
        while ((read = in.read()) != -1) {
            if (read == '\r') {
                read = in.read();
                if (read != '\n') {
                    throw new ExchangeClientException("Error reading response string: " + new String(buffer, 0, offset));
                }

                String str = new String(buffer, 0, offset);
                return str;
            }

            buffer[offset] = (byte) read;
            offset++;
        }
        throw new ExchangeClientException("Unexpected end of stream. Read " + offset + " bytes");
    }

    /**
     * Stops at the first mismatch, leaving the remaining expected bytes unread; end of stream
     * gives -1, cast to 0xFF, which differs from every byte of "OK\r\n".
     */
    private boolean readAndCheck(byte[] data) throws IOException {
        for (byte d : data) {
            int read = in.read();
            if ((byte) read != d) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of sendBody: with 3000 bytes and chunk 1000 it reads 1000, sends OK, reads 1000,
     * sends OK, reads the last 1000 and sends nothing.
     */
    private void readBody(byte[] data, int newChunkSize) throws IOException, ExchangeClientException {
        int offset = 0;

        if (newChunkSize < 0) {
            throw new ExchangeClientException("Invalid value of header " + CHUNK_SIZE + ": " + newChunkSize);
        }
        if (newChunkSize == 0)
            newChunkSize = data.length;
        while (offset < data.length) {

            int left = Math.min(newChunkSize, data.length - offset);
            // Repeated reads are needed because InputStream.read may return fewer bytes than
            // requested; -1 at end of stream throws.
            while (left > 0) {
                int count = in.read(data, offset, left);
                if (count <= 0) {
                    throw new ExchangeClientException("Unexpected end of stream. It were read " + offset + " bytes");
                }
                left -= count;
                offset += count;
            }

            if (offset < data.length) {
                sendString(chunkOk);
            }
            if (listener != null) {
                listener.onBodyTransfer(PtpMethodType.GET, offset);
            }
        }
    }
}
