/*
 * Groups GPS tracking helpers. It persists tracking Settings in a private SharedPreferences file,
 * builds a JSON-like text from name/value pairs, and holds the last known Location in a static
 * field. It also corrects a fix's timestamp that is off from internet time by whole hours,
 * computes great-circle distance and speed, and checks whether high-accuracy location is
 * available, either asynchronously through Play services or synchronously through LocationManager.
 */
package com.obnoria.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.obnoria.service.gps.Settings;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsHelper {
    private static final Logger logger = LoggerFactory.getLogger(GpsHelper.class);

    /**
     * Milliseconds: 30 minutes, 55 minutes and 60 minutes, used by fixTime to round a clock
     * difference to whole hours.
     */
    private static final long HALF_HOUR = 1800000L;
    private static final long ALMOST_HOUR = 3300000L; // 55 minutes
    private static final int HOUR = 3600000; // 1 hour
    private static Location lastLocation;

    public static void saveSettings(Context context, Settings settings) {
        SharedPreferences prefs = context.getSharedPreferences(
                Preferences.PREFERENCES, Context.MODE_PRIVATE);
        // apply writes asynchronously. The key names in Preferences are shared with
        // restoreSettings, so both must change together.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Preferences.ENABLED, settings.enabled);
        editor.putInt(Preferences.INTERVAL, settings.interval);
        editor.putInt(Preferences.ON_MINUTES, settings.onMinutes);
        editor.putInt(Preferences.OFF_MINUTES, settings.offMinutes);
        editor.putString(Preferences.LOGIN, settings.login);
        editor.putString(Preferences.PASSWORD, settings.password);
        editor.putString(Preferences.USER_AGENT, settings.userAgent);
        editor.putInt(Preferences.SEND_INTERVAL, settings.sendInterval);
        // The useInternetTime flag is stored under the USE_DEVICE_TIME key, and restoreSettings
        // reads it back from that same key.
        editor.putBoolean(Preferences.USE_DEVICE_TIME, settings.useInternetTime);
        editor.apply();
    }

    public static Settings restoreSettings(Context context) {
        Settings settings = new Settings();
        SharedPreferences prefs = context.getSharedPreferences(
                Preferences.PREFERENCES, Context.MODE_PRIVATE);
        // Each read falls back to the value the new Settings object already holds, so a missing
        // key keeps that field's default.
        if (prefs != null) {
            settings.enabled = prefs.getBoolean(Preferences.ENABLED, settings.enabled);
            settings.interval = prefs.getInt(Preferences.INTERVAL, settings.interval);
            settings.onMinutes = prefs.getInt(Preferences.ON_MINUTES, settings.onMinutes);
            settings.offMinutes = prefs.getInt(Preferences.OFF_MINUTES, settings.offMinutes);
            settings.login = prefs.getString(Preferences.LOGIN, settings.login);
            settings.password = prefs.getString(Preferences.PASSWORD, settings.password);
            settings.userAgent = prefs.getString(Preferences.USER_AGENT, settings.userAgent);
            settings.sendInterval = prefs.getInt(Preferences.SEND_INTERVAL, settings.sendInterval);
            settings.useInternetTime = prefs.getBoolean(Preferences.USE_DEVICE_TIME, settings.useInternetTime);
        }
        return settings;
    }

    /**
     * Builds a single-level JSON-style object where every value is a quoted string. No pairs give
     * "{}". Names are inserted unescaped, and a pair with a null value throws at replace.
     */
    public static String createGPSVerbose(BasicNameValuePair ...pairs) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            BasicNameValuePair pair = pairs[i];
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again. For example, a"b becomes a\"b.
            String value = pair.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append("\"").append(pair.getName()).append("\":\"")
                    .append(value).append("\"");
        }
        sb.append("}");
        return sb.toString();
    }

    public static void setLastLocation(Location location) {
        lastLocation = location;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * An internetTime of 0 means no reference time, and the location is left as is.
     */
    public static void fixTime(Location location, long internetTime) {
        if (internetTime != 0) {
            long timeUtc = location.getTime();
            if (Math.abs(internetTime - timeUtc) > ALMOST_HOUR) { // 55 minutes
                long diff = timeUtc-internetTime;
                // Rounds the difference to the nearest whole hour and removes only those hours,
                // keeping the minute remainder. For example, a fix 3 h 2 min ahead gives
                // (10,920,000 + 1,800,000) / 3,600,000 = 3 hours, so the new time is 2 minutes
                // ahead. A negative difference rounds the same way, because integer division
                // truncates toward zero.
                long hourDiff = diff + (diff < 0 ? - HALF_HOUR : HALF_HOUR);
                hourDiff = timeUtc - hourDiff/HOUR*HOUR;
                logger.info("Internet time differs more than 55 minutes: {} vs {}, fixing to {}",
                        TimeHelper.convertToIso8601Utc(internetTime),
                        TimeHelper.convertToIso8601Utc(timeUtc),
                        TimeHelper.convertToIso8601Utc(hourDiff));
                location.setTime(hourDiff);
            }
        }
    }

    /**
     * Returns metres per second: the distance in metres over the time gap in seconds. Equal
     * timestamps make the divisor zero, so the double result is infinite or NaN.
     */
    public static double getSpeed(Location loc1, Location loc2) {
        return GpsHelper.getDistance(loc1.getLatitude(), loc1.getLongitude(),
                loc2.getLatitude(), loc2.getLongitude())
                / ((loc2.getTime() - loc1.getTime()) / 1000.0);
    }

    /**
     * Treats the Earth as a sphere of radius 6,378,100 m and returns the arc length in metres
     * between the two points. For example, two points on the equator one degree apart are about
     * 111,317 m apart.
     */
    public static double getDistance(double lat1, double lon1, double lat2,
                                     double lon2) {
        final double MercatorRX = 6378100.0;
        final double MercatorRY = 6378100.0;
        double myPi = Math.PI;
        // Перевод градусов в радианы
        lat1 = lat1 * myPi / 180;
        lon1 = lon1 * myPi / 180;

        lat2 = lat2 * myPi / 180;
        lon2 = lon2 * myPi / 180;

        // Converts each point to 3-D coordinates on the sphere. Their dot product divided by the
        // radius squared is the cosine of the central angle.
        double x1 = MercatorRX * Math.cos(lat1) * Math.cos(lon1);
        double y1 = MercatorRY * Math.cos(lat1) * Math.sin(lon1);
        double z1 = MercatorRY * Math.sin(lat1);

        double x2 = MercatorRX * Math.cos(lat2) * Math.cos(lon2);
        double y2 = MercatorRY * Math.cos(lat2) * Math.sin(lon2);
        double z2 = MercatorRY * Math.sin(lat2);

        // Скалярное умножение
        double dotMultiplication = x1 * x2 + y1 * y2 + z1 * z2;

        // Угол между векторами (оба вектора имеют длину радиуса)
        double theta = Math.acos(Math.max(-1.0, Math.min(1.0, dotMultiplication / (MercatorRX * MercatorRY))));
        // Arc length is the radius times the angle in radians. The clamp above keeps rounding from
        // pushing the cosine outside [-1, 1], which would make acos return NaN.
        return MercatorRX * theta;
    }

    public interface GpsResultCallback {
        void onResult(boolean available);
    }

    /**
     * Asks Play services whether the device settings satisfy a high-accuracy request. The callback
     * gets true when the check succeeds and false on any failure, and the result arrives later
     * through the task listeners instead of being returned.
     */
    public static void isHighAccuracyEnabled(final Context context, GpsResultCallback callback) {
        LocationRequest gpsLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(gpsLocationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnSuccessListener(locationSettingsResponse -> callback.onResult(true));
        task.addOnFailureListener(e -> callback.onResult(false));
    }

    public static boolean isHighAccuracyEnabled(Context context) {
        LocationManager lManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        LocationProvider networkProvider;
        try {
            // getProvider can throw SecurityException, which is reported as not available.
            networkProvider = lManager.getProvider(LocationManager.NETWORK_PROVIDER);
        }
        catch (SecurityException e) {
            logger.error("Failed to get network provider", e);
            return false;
        }
        // GPS must be enabled. The network provider has to be enabled only if the device has one;
        // a null provider skips that check.
        return lManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                (networkProvider == null || lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Key names and the file name for the tracking preferences, used by both saveSettings and
     * restoreSettings.
     */
    public interface Preferences {
        String PREFERENCES = "gpsPreferences";
        String ENABLED = "enabled";
        String INTERVAL = "interval";
        String ON_MINUTES = "onMinutes";
        String OFF_MINUTES = "offMinutes";
        String LOGIN = "login";
        String PASSWORD = "password";
        String USER_AGENT = "userAgent";
        String SEND_INTERVAL = "sendInterval";
        String USE_DEVICE_TIME = "useDeviceTime";
    }
}
