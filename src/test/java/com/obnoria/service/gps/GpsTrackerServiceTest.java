package com.obnoria.service.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.extensions.gps.GpsCheckerDialog;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.settings.GpsSettings;
import com.obnoria.stubs.GpsTrackServer;
import com.obnoria.stubs.NtpServer;
import com.obnoria.stubs.StubHosts;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tracker behind the licence check: the app does not start it without a licence, so it is
 * driven here as the app's start would drive it, with the intent GpsTrackerService.startService makes.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackerServiceTest {
    private static final long NTP_OFFSET = 3 * 24 * 3600_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trackerLogsFixesInInternetTimeAndSendsTheTrackEverySendInterval() throws Exception {
        Activity main = AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StubHosts.require();
        try (NtpServer ntp = new NtpServer(InetAddress.getLoopbackAddress(), 123).start();
             GpsTrackServer server = new GpsTrackServer(InetAddress.getLoopbackAddress(), 80, tmp.newFolder()).start()) {
            ntp.setOffsetMillis(NTP_OFFSET);
            GpsSettings gps = LiteErp.getSettings("GPS_SETTINGS");
            gps.isGpsTrackingEnabled = true;
            gps.useDeviceTime = true;
            gps.sendInterval = "5";
            Settings settings = gps.getServiceSettings();

            // the app's own path: no licence, no tracker
            gps.reinitGpsService(main);
            assertTrue(startedTrackers().isEmpty());

            // past the check: the start the app would make, run by the system
            GpsTrackerService.startService(app, settings);
            Intent start = startedTrackers().get(0);
            ServiceController<GpsTrackerService> service = Robolectric.buildService(GpsTrackerService.class, start)
                    .create().startCommand(0, 1);
            Looper worker = workerLooper();
            shadowOf(worker).idle();
            assertTrue(shadowOf(service.get()).isForegroundStopped() == false
                    && shadowOf(service.get()).getLastForegroundNotification() != null);

            long deviceTime = System.currentTimeMillis();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setTime(deviceTime);
            fix.setLatitude(50.45);
            fix.setLongitude(30.52);
            fix.setAccuracy(5f);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(fix);
            shadowOf(worker).idle();
            File log = new File(app.getFilesDir(), "log.gps");
            List<GpsTrackServer.Point> points = GpsTrackServer.decode(Files.readAllBytes(log.toPath()));
            assertEquals(2, points.size());
            assertEquals(1, ntp.getAnswered());
            long logged = points.get(1).timeSeconds * 1000;
            assertTrue("time from NTP: " + logged, Math.abs(logged - (deviceTime + NTP_OFFSET)) < 60_000);

            shadowOf(worker).idleFor(Duration.ofMinutes(5));
            assertEquals(1, server.getUploads().size());
            assertEquals("DEMO_USER", server.getUploads().get(0).user);
            assertFalse("the accepted track is deleted", log.exists());

            service.destroy();
            worker.getThread().join(10_000);
            assertFalse("the worker ends with the service", worker.getThread().isAlive());
        }
    }

    /** Alarms set while tracking was allowed: once the licence is gone, an alarm starts no tracker and stops them all. */
    @Test
    public void alarmWithoutLicenceStartsNoTrackerAndCancelsTheAlarms() throws Exception {
        AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings settings = new Settings();
        settings.enabled = true;
        settings.onMinutes = 0;
        settings.offMinutes = 23 * 60 + 59;
        settings.restartInterval = 30;
        GpsTrackerService.scheduleAlarmTasks(app, settings);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3, alarms.getScheduledAlarms().size());

        Intent fired = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        new GpsTrackerService.AlarmReceiver().onReceive(app, fired);
        assertTrue(startedTrackers().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void gpsDisabledAlertOpensLocationSettingsAndClosesOnceHighAccuracyIsOn() throws Exception {
        AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent intent = new Intent(app, GpsCheckerDialog.class).putExtra(GpsCheckerDialog.MOVE_TO_BACK, false);
        org.robolectric.android.controller.ActivityController<GpsCheckerDialog> controller =
                Robolectric.buildActivity(GpsCheckerDialog.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.obnoria.erp.liteerp.R.string.gps_is_disabled_alert),
                shadowOf(alert).getMessage().toString());
        assertTrue(GpsCheckerDialog.isStarted());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().stop().restart();
        assertTrue(controller.get().isFinishing());
        assertFalse(alert.isShowing());
    }

    private static List<Intent> startedTrackers() {
        List<Intent> started = new java.util.ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (GpsTrackerService.class.getName().equals(i.getComponent().getClassName())) {
                started.add(i);
            }
        }
        return started;
    }

    private static Looper workerLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("GpsTracker".equals(looper.getThread().getName())) {
                return looper;
            }
        }
        throw new AssertionError("no worker thread");
    }
}
