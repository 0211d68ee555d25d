/*
 * Starts GPS tracking from the stored GPS_SETTINGS, first checking that the service is allowed and
 * running the high accuracy warning check, then passing the service settings to GpsTrackerService.
 */
package com.obnoria.erp.helpers;

import android.content.Context;

import com.obnoria.erp.settings.GpsSettings;
import com.obnoria.service.gps.GpsTrackerService;
import com.obnoria.service.gps.Settings;

public class GpsTrackingHelper {
  public static void startService(Context context) {
    GpsSettings gpsSettings = (GpsSettings) LiteErp.getSettings("GPS_SETTINGS");
    if (!GpsSettings.isGpsServiceAllowed()) return; // the licence check of reinitGpsService
    Settings serviceSettings = gpsSettings.getServiceSettings();

    // Runs before the tracker starts, so the warning setup happens even if the service start
    // fails.
    gpsSettings.highAccuracyWarningCheck(context);

    GpsTrackerService.startService(LiteErp.getAppContext(), serviceSettings);
  }
}
