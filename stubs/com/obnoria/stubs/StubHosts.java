/*
 * Part of the stand-ins for the GPS track server and the time server (GpsTrackServer, NtpServer):
 * the run's name resolution, the seam that points the host names the app hard-codes
 * (gps.tracker.example, time.nist.gov) at this machine without changing the app. The JVM reads
 * stubs/hosts when started with -Djdk.net.hosts.file=stubs/hosts (Java 17 has no other way in);
 * require() checks that it is in force. Not part of the app.
 */
package com.obnoria.stubs;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class StubHosts {
    public static final String GPS_HOST = "gps.tracker.example";
    public static final String NTP_HOST = "time.nist.gov";
    static final String PROPERTY = "jdk.net.hosts.file";

    private StubHosts() {
    }

    /**
     * Makes sure the app's GPS and NTP host names resolve to loopback here. Without
     * -Djdk.net.hosts.file it sets the property to stubs/hosts, which only takes hold when nothing
     * in this JVM has resolved a name yet; otherwise it throws, saying how to start the JVM.
     */
    public static void require() {
        if (System.getProperty(PROPERTY) == null) {
            String base = System.getProperty("basedir", System.getProperty("user.dir"));
            System.setProperty(PROPERTY, new File(base, "stubs/hosts").getAbsolutePath());
        }
        for (String host : new String[] {GPS_HOST, NTP_HOST}) {
            try {
                if (InetAddress.getByName(host).isLoopbackAddress()) continue;
            } catch (UnknownHostException e) {
                // reported below
            }
            throw new IllegalStateException(host + " does not resolve to this machine: start the JVM with -D"
                    + PROPERTY + "=stubs/hosts (surefire argLine), or map it in /etc/hosts");
        }
    }
}
