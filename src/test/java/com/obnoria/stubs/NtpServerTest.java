package com.obnoria.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.junit.Test;

/** The NTP stand-in answers commons-net's NTPUDPClient as InternetTime uses it. */
@SuppressWarnings("deprecation") // setDefaultTimeout(int), as InternetTime calls it
public class NtpServerTest {
    @Test
    public void answersWithItsOwnTime() throws Exception {
        try (NtpServer server = new NtpServer(InetAddress.getLoopbackAddress(), 0).start()) {
            server.setOffsetMillis(3_600_000L);
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(5000);
            client.open();
            TimeInfo info;
            try {
                info = client.getTime(InetAddress.getLoopbackAddress(), server.getPort());
            } finally {
                client.close();
            }
            assertEquals(NtpV3Packet.MODE_SERVER, info.getMessage().getMode());
            long served = info.getMessage().getTransmitTimeStamp().getTime();
            long expected = System.currentTimeMillis() + 3_600_000L;
            assertTrue("served " + served + ", expected about " + expected, Math.abs(served - expected) < 2000);
        }
    }
}
