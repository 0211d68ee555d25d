/*
 * Runs a background loop that warns the user, during configured working hours, when high accuracy
 * location is off. The static startService and stopService methods send START or STOP intents,
 * which onStartCommand turns into starting or interrupting a single loop thread. Every DELAY
 * milliseconds the thread calls showDialog. showDialog asks GpsHelper for the location mode and,
 * if it is off inside the onTime/offTime interval, launches GpsCheckerDialog. The dialog's static
 * started flag is shared state that keeps a second dialog from being launched while one is open.
 */
package com.obnoria.erp.extensions.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.obnoria.erp.LiteERPApplication;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.helper.GpsHelper;
import com.obnoria.helper.TimeHelper;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that periodically checks whether high accuracy location is enabled and shows a warning
 * dialog during working time when it isn't.
 *
 * @see GpsCheckerDialog
 */
public class GpsChecker extends Service {
  private static final Logger logger = LoggerFactory.getLogger(GpsChecker.class);

  public static final String START = "START";
  public static final String STOP = "STOP";
  /**
   * Pause between checks in milliseconds, as passed to Thread.sleep, so 10000 gives one check
   * every 10 seconds.
   */
  public static final int DELAY = 10000;
  public static final String ON_TIME = "ON_TIME";
  public static final String OFF_TIME = "OFF_TIME";
  private Thread loopThread;
  private int onTime;
  private int offTime;

  /**
   * Packs the working interval into the intent extras, and onStartCommand reads them back; any
   * running loop is replaced.
   */
  public static void startService(int onTime, int offTime) {
    Context context = LiteErp.getAppContext();
    Intent intent = new Intent(context, GpsChecker.class);
    intent.setAction(START);
    intent.putExtra(ON_TIME, onTime);
    intent.putExtra(OFF_TIME, offTime);
    context.startService(intent);
  }

  /**
   * Stopping goes through startService too, so the running instance receives STOP in
   * onStartCommand and interrupts its own thread.
   */
  public static void stopService() {
    Context context = LiteErp.getAppContext();
    Intent intent = new Intent(context, GpsChecker.class);
    intent.setAction(STOP);
    context.startService(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (START.equals(action)) {
      // Devices without a GPS feature never get a loop, so the working times are not even read.
      if (!getApplicationContext().getPackageManager().hasSystemFeature(
          PackageManager.FEATURE_LOCATION_GPS)) {
        logger.info("Device doesn't have GPS module. GPS-checker isn't started.");
        return START_NOT_STICKY;
      }
      // Missing extras fall back to 0 for both bounds.
      onTime = intent.getIntExtra(ON_TIME, 0);
      offTime = intent.getIntExtra(OFF_TIME, 0);
      start();
    } else if (STOP.equals(action)) {
      stop();
    } else {
      logger.error("Unsupported action: {}", action);
    }

    // With START_NOT_STICKY the system does not recreate the service by itself after killing it,
    // so the loop stays off until START is sent again.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void start() {
    // Interrupting the old thread first keeps at most one loop running, so a repeated START only
    // replaces the interval.
    if (loopThread != null) {
      stop();
    }
    loopThread = new Thread(() -> {
      logger.info("GPS-checker is started");
      try {
        while (true) {
          // The sleep comes before the check, so the first dialog can appear no sooner than DELAY
          // after start.
          Thread.sleep(DELAY);
          showDialog();
        }
      } catch (InterruptedException e) {
        logger.info("GPS-checker is interrupted");
      }
    });
    loopThread.start();
  }

  private void stop() {
    if (loopThread == null) {
      return;
    }
    loopThread.interrupt();
    // Dropping the reference lets the next start() skip the interrupt.
    loopThread = null;
  }

  private void showDialog() {
    // Returns early while a dialog instance is alive, so the loop does not stack dialogs every 10
    // seconds.
    if (GpsCheckerDialog.isStarted()) {
      return;
    }

    GpsHelper.isHighAccuracyEnabled(this, highAccuracyEnabled -> {
      if (!highAccuracyEnabled && isWorkingTime()) {
        Intent intent = new Intent(getApplicationContext(), GpsCheckerDialog.class);
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app activity is visible, the dialog is told to move its task to the back right
        // away.
        intent.putExtra(GpsCheckerDialog.MOVE_TO_BACK, !LiteERPApplication.getInstance()
            .isActivityVisible());
        this.startActivity(intent);
      }
    });
  }

  private boolean isWorkingTime() {
    return TimeHelper.isInsideInterval(Calendar.getInstance(), onTime, offTime);
  }
}
