package com.obnoria.erp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.activities.SettingsActivity;
import com.obnoria.erp.extensions.gps.GpsChecker;
import com.obnoria.erp.helpers.PermissionHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.service.gps.GpsTrackerService;
import com.obnoria.service.gps.TrackLogger;
import com.obnoria.stubs.GpsTrackServer;
import com.obnoria.stubs.StubHosts;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** GPS settings (Settings tile, admin password): save, send and delete the track, the licence holding. */
@RunWith(RobolectricTestRunner.class)
public class GpsSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsAreSavedBehindTheAdminPasswordAndWithoutLicenceNoTrackerStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity settings = openSettings();
        tapGpsSettings(settings, "wrong");
        assertEquals(settings.getString(R.string.entered_password_is_incorrect), message(ShadowAlertDialog.getLatestAlertDialog()));

        GpsSettings gps = tapGpsSettings(settings, SettingsActivity.ADMIN_USER_PASS_DEFAULT);
        ((CheckBox) gps.dialog.getDialogFieldView("isGpsTrackingEnabled")).setChecked(true);
        ((CheckBox) gps.dialog.getDialogFieldView("isGpsRequiredToRunApp")).setChecked(true);
        ((CheckBox) gps.dialog.getDialogFieldView("useDeviceTime")).setChecked(true);
        text(gps, "interval", "45");
        text(gps, "login", "agent");
        text(gps, "password", "secret");
        text(gps, "sendInterval", "15");
        text(gps, "restartInterval", "20");
        time(gps, "onTime", 8 * 60);
        time(gps, "offTime", 23 * 60 + 59);
        shadowOf(app).clearStartedServices();
        ok(gps);

        GpsSettings stored = new GpsSettings();
        stored.setId("GPS_SETTINGS");
        stored.retrieveSettingsData();
        assertTrue(stored.isEnabled() && stored.isGpsRequiredToRunApp && stored.useDeviceTime && stored.sendToGPSTracker);
        assertEquals(45, stored.getInterval());
        assertEquals(15, stored.getSendInterval());
        assertEquals(20, stored.getRestartInterval());
        assertEquals(8 * 60, stored.onTime);
        assertEquals(23 * 60 + 59, stored.offTime);
        assertEquals("agent", stored.login);
        assertEquals("secret", stored.password);
        SharedPreferences prefs = app.getSharedPreferences("gpsPreferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(45, prefs.getInt("interval", 0));

        // no licence here: the tracker is stopped (alarms too), only the high-accuracy watchdog runs
        assertFalse(GpsSettings.isGpsServiceAllowed());
        List<Intent> started = startedServices();
        assertNull(find(started, GpsTrackerService.class));
        Intent checker = find(started, GpsChecker.class);
        assertEquals(GpsChecker.START, checker.getAction());
        assertEquals(8 * 60, checker.getIntExtra(GpsChecker.ON_TIME, -1));
        assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        // the same holds at the next start, and after a location permission grant
        AppStart.launch();
        assertNull(find(startedServices(), GpsTrackerService.class));
        PermissionHelper.gpsRequestResult(settings, PermissionHelper.START_GPS_TRACKING, new int[]{0});
        assertNull(find(startedServices(), GpsTrackerService.class));
    }

    @Test
    public void highAccuracyWarningShowsWhenGpsOrNetworkLocationIsOff() throws Exception {
        SettingsActivity settings = openSettings();
        GpsSettings gps = new GpsSettings();
        gps.fillDefaultData();
        gps.isGpsTrackingEnabled = true;
        LocationManager lm = (LocationManager) settings.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        gps.highAccuracyWarningCheck(settings);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        assertTrue(warning != before && warning.isShowing());
        assertEquals(settings.getString(R.string.gps_high_accuracy_warning), message(warning));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(settings).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.highAccuracyWarningCheck(settings);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == warning);
    }

    @Test
    public void sendTrackPostsTheLogToTheTrackerAndDeletesItOnceAccepted() throws Exception {
        StubHosts.require();
        try (GpsTrackServer server = new GpsTrackServer(InetAddress.getLoopbackAddress(), 80, tmp.newFolder()).start()) {
            server.addAccount("agent", "secret");
            SettingsActivity settings = openSettings();
            File log = writeTrack(settings);
            GpsSettings gps = tapGpsSettings(settings, SettingsActivity.ADMIN_USER_PASS_DEFAULT);
            text(gps, "login", "agent");
            text(gps, "password", "wrong");
            ok(gps);

            gps = tapGpsSettings(settings, SettingsActivity.ADMIN_USER_PASS_DEFAULT);
            String toast = sendTrack(gps);
            assertTrue(toast, toast.startsWith(settings.getString(R.string.response_prefix) + "403"));
            assertTrue("a refused track stays", log.exists());

            text(gps, "password", "secret");
            ok(gps);
            gps = tapGpsSettings(settings, SettingsActivity.ADMIN_USER_PASS_DEFAULT);
            toast = sendTrack(gps);
            assertEquals(settings.getString(R.string.response_prefix) + "200 OK [ok] ", toast);
            assertFalse("an accepted track is deleted", log.exists());
            GpsTrackServer.Upload upload = server.getUploads().get(0);
            assertEquals("DEMO_USER", upload.user);
            assertEquals("agent", upload.login);
            List<GpsTrackServer.Point> points = upload.points;
            assertEquals(2, points.size());
            assertEquals(50.45f, points.get(1).latitude, 1e-4f);

            toast = sendTrack(gps);
            assertTrue(toast, toast.contains("не существует"));
        }
    }

    @Test
    public void deleteTrackRemovesTheLogFile() throws Exception {
        SettingsActivity settings = openSettings();
        File log = writeTrack(settings);
        GpsSettings gps = tapGpsSettings(settings, SettingsActivity.ADMIN_USER_PASS_DEFAULT);
        gps.dialog.getDialogFieldView("needRemoveGpsTrack").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.delete_track_confirmation), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Thread.sleep(200);
        assertTrue(log.exists());
        gps.dialog.getDialogFieldView("needRemoveGpsTrack").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long end = System.currentTimeMillis() + 10_000;
        while (log.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(log.exists());
    }

    // ---- the user's steps

    /** From the app's start: the Settings tile opens the settings list. */
    static SettingsActivity openSettings() throws Exception {
        Activity main = AppStart.launch();
        GridView menu = main.findViewById(R.id.menu);
        String title = main.getString(R.string.settings);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View tile = menu.getAdapter().getView(i, null, menu);
            if (containsText(tile, title)) {
                menu.performItemClick(tile, i, i);
                break;
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /** Taps "GPS" in the settings list and answers the admin password box; the GPS settings when they open. */
    static GpsSettings tapGpsSettings(SettingsActivity settings, String password) throws Exception {
        ListView list = settings.findViewById(R.id.settingsItems);
        String title = settings.getString(R.string.gps_menu);
        int position = -1;
        View item = null;
        for (int i = 0; i < list.getAdapter().getCount() && item == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (containsText(v, title)) {
                item = v;
                position = i;
            }
        }
        assertNotNull("no GPS item", item);
        list.performItemClick(item, position, position);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) box.findViewById(R.id.edit_box)).setText(password);
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        java.lang.reflect.Field f = SettingsActivity.class.getDeclaredField("activeSettings");
        f.setAccessible(true);
        return SettingsActivity.ADMIN_USER_PASS_DEFAULT.equals(password) ? (GpsSettings) f.get(settings) : null;
    }

    static void text(GpsSettings gps, String field, String value) {
        ((TextView) gps.dialog.getDialogFieldView(field)).setText(value);
    }

    static void time(GpsSettings gps, String field, int minutes) {
        TimePicker picker = (TimePicker) gps.dialog.getDialogFieldView(field);
        picker.setHour(minutes / 60);
        picker.setMinute(minutes % 60);
    }

    static void ok(GpsSettings gps) {
        ((AlertDialog) gps.dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** "Send track", confirmed: the toast with the server's answer. */
    static String sendTrack(GpsSettings gps) throws Exception {
        ShadowToast.reset();
        gps.dialog.getDialogFieldView("sendGpsTrackButton").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gps.getContext().getString(R.string.send_gps_track_confirmation), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(gps.getContext().getString(R.string.request_is_sent_info), message(ShadowAlertDialog.getLatestAlertDialog()));
        long end = System.currentTimeMillis() + 20_000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** files/log.gps as the tracker writes it: a track start and one fix. */
    static File writeTrack(Context context) {
        TrackLogger logger = new TrackLogger();
        logger.setFilePath(context.getFilesDir().getAbsolutePath());
        logger.startTrack();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1_700_000_000_000L);
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        fix.setAccuracy(8f);
        logger.addLocation(fix);
        File log = new File(context.getFilesDir(), "log.gps");
        assertTrue(log.exists());
        return log;
    }

    static List<Intent> startedServices() {
        List<Intent> started = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    static Intent find(List<Intent> intents, Class<?> cls) {
        for (Intent i : intents) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static boolean containsText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (containsText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
