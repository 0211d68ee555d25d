/*
 * Checks and requests the fine-location and Bluetooth-connect runtime permissions. A request
 * method either shows the system dialog, tagged with START_GPS_TRACKING or
 * START_BLUETOOTH_CONNECT, or opens the app's settings screen and shows a toast when the platform
 * asks for a rationale. The activity's permission result is meant to be passed to
 * gpsRequestResult, which starts GPS tracking only after a full grant.
 */
package com.obnoria.erp.helpers;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obnoria.erp.liteerp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;

public class PermissionHelper {

    private static final Logger logger = LoggerFactory.getLogger(PermissionHelper.class);

    /**
     * These request codes are what gpsRequestResult compares against. They are public and not
     * final, so reassigning one changes which results the handler recognises.
     */
    public static int START_GPS_TRACKING = 1001;
    public static int START_BLUETOOTH_CONNECT = 1002;

    public static boolean isGpsGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBluetoothGranted(Context context) {
        // Below API level S, Bluetooth connect is not a runtime permission, so it is reported as
        // granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static void requestGps(Activity activity) {
        // Before API level M there are no runtime permissions, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The dialog is shown while no rationale is due. After an earlier denial, the user is
            // sent to the settings screen instead of being asked again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_FINE_LOCATION)){
                activity.requestPermissions(new String[]{ACCESS_FINE_LOCATION}, START_GPS_TRACKING);
            }
            else {
                openAppSettings(activity, R.string.set_location_permission_manually);
            }
        }
    }

    public static void requestBluetooth(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, BLUETOOTH_CONNECT)){
                activity.requestPermissions(new String[]{BLUETOOTH_CONNECT}, START_BLUETOOTH_CONNECT);
            }
            else {
                openAppSettings(activity, R.string.set_bluetooth_permission_manually);
            }
        }
    }

    private static void openAppSettings(Activity activity, int messageId) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen is started from the application context, not the activity, which is
        // why FLAG_ACTIVITY_NEW_TASK is set.
        Context context = LiteErp.getAppContext();
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
    }

    public static void gpsRequestResult(Context context, int requestCode, int[] grantResults ){
        if(requestCode == START_GPS_TRACKING){
            // An empty result array means the request was interrupted. A denial of any requested
            // permission also stops tracking from starting.
            if (grantResults.length == 0) {
                logger.warn("GPS permission request cancelled. GPS-tracker won't be started");
            }
            else if (Arrays.stream(grantResults).anyMatch(i -> i == PackageManager.PERMISSION_DENIED)) {
                logger.warn("GPS permissions denied. GPS-tracker won't be started");
            }
            else {
                GpsTrackingHelper.startService(context);
            }
        }
    }
}
