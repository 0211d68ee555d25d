package com.obnoria.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.obnoria.service.gps.TrackLogger;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GPS track stand-in takes what TrackLogger writes and sends, and answers as TrackLogger expects. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void takesTheTrackOfTrackLogger() throws Exception {
        try (GpsTrackServer server = new GpsTrackServer(InetAddress.getLoopbackAddress(), 0, tmp.newFolder()).start()) {
            server.addAccount("agent", "secret");
            File dir = tmp.newFolder();
            File log = new File(dir, "log.gps");
            TrackLogger logger = new TrackLogger();
            logger.setFilePath(dir.getAbsolutePath());
            logger.startTrack();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setTime(1_700_000_000_000L);
            fix.setLatitude(50.45);
            fix.setLongitude(30.52);
            fix.setAccuracy(8f);
            logger.addLocation(fix);
            String url = "http://127.0.0.1:" + server.getPort() + GpsTrackServer.PATH;

            logger.sendFile(url, "USER1", "agent", "wrong", null);
            assertTrue("a refused track stays", log.exists());
            logger.sendFile(url, "USER1", "agent", "secret", null);
            assertFalse("an accepted track is deleted", log.exists());

            List<GpsTrackServer.Point> points = server.getUploads().get(0).points;
            assertEquals(2, points.size());
            assertEquals(1, points.get(0).kind);
            GpsTrackServer.Point p = points.get(1);
            assertEquals(1, p.provider);
            assertEquals(1_700_000_000L, p.timeSeconds);
            assertEquals(50.45f, p.latitude, 1e-4f);
            assertEquals(30.52f, p.longitude, 1e-4f);
            assertEquals("USER1", server.getUploads().get(0).user);
        }
    }
}
