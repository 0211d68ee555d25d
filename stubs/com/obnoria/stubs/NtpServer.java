/*
 * Stand-in for the internet time server (time.nist.gov) that the app's InternetTime asks through
 * commons-net's NTPUDPClient; it cannot be had here. Not part of the app.
 *
 * A UDP server answering NTP client requests (mode 3, versions 1-4) as a stratum-1 server
 * (mode 4): originate = the request's transmit time, receive and transmit = this server's clock,
 * which is the machine's clock moved by setOffsetMillis (so a test can tell the NTP time from the
 * device's). Anything else (short packets, other modes) gets no answer, as from a real server.
 * InternetTime hard-codes the host name and uses port 123: the run maps time.nist.gov to 127.0.0.1
 * (stubs/hosts, see StubHosts) and this server listens on 127.0.0.1:123 (root).
 *
 * By hand (root for port 123): java -cp <test class path> com.obnoria.stubs.NtpServer [--port 123] [--offset MILLIS]
 */
package com.obnoria.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class NtpServer implements Closeable {
    /** Seconds from the NTP epoch (1900) to the Unix epoch (1970). */
    static final long EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;
    private final AtomicInteger answered = new AtomicInteger();
    private volatile long offsetMillis;

    /** Listens on address:port (port 0 = any free port). */
    public NtpServer(InetAddress address, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    public NtpServer start() {
        Thread t = new Thread(this::serve, "ntp-stub");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** This server's time = the machine's time + offsetMillis. */
    public void setOffsetMillis(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public long now() {
        return System.currentTimeMillis() + offsetMillis;
    }

    /** How many requests were answered. */
    public int getAnswered() {
        return answered.get();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(request);
                long received = now();
                byte[] reply = answer(request.getData(), request.getLength(), received);
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    answered.incrementAndGet();
                }
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("[ntp] " + e);
            }
        }
    }

    /** The 48-byte answer to a request, or null when it is not an NTP client request. */
    byte[] answer(byte[] data, int length, long receivedMillis) {
        if (length < 48) return null;
        int version = (data[0] >> 3) & 7;
        int mode = data[0] & 7;
        if (mode != 3 || version < 1 || version > 4) return null;
        ByteBuffer out = ByteBuffer.allocate(48);
        out.put((byte) ((version << 3) | 4)); // leap indicator 0, the client's version, mode 4 = server
        out.put((byte) 1);                    // stratum 1: a primary reference
        out.put(data[2]);                     // poll interval, as asked
        out.put((byte) -20);                  // precision about 1 microsecond
        out.putInt(0);                        // root delay
        out.putInt(0x0000_0010);              // root dispersion
        out.put("LOCL".getBytes(StandardCharsets.US_ASCII)); // reference id
        putTimestamp(out, receivedMillis);    // reference time
        out.put(data, 40, 8);                 // originate = the request's transmit time
        putTimestamp(out, receivedMillis);    // receive time
        putTimestamp(out, now());             // transmit time
        return out.array();
    }

    /** NTP timestamp: seconds since 1900 and a 32-bit binary fraction. */
    static void putTimestamp(ByteBuffer out, long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + EPOCH_OFFSET;
        long fraction = (Math.floorMod(millis, 1000L) << 32) / 1000L;
        out.putInt((int) seconds);
        out.putInt((int) fraction);
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(StubArgs.get(args, "--host", "127.0.0.1"));
        NtpServer server = new NtpServer(address, Integer.parseInt(StubArgs.get(args, "--port", "123")));
        server.setOffsetMillis(Long.parseLong(StubArgs.get(args, "--offset", "0")));
        server.start();
        System.err.println("NTP stub on " + address.getHostAddress() + ":" + server.getPort() + " (UDP)");
        StubArgs.waitForever();
    }
}
