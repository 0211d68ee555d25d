/*
 * Shows a non-cancelable alert that location is disabled and offers a button that opens the system
 * location settings. GpsChecker launches it. The static started flag is set once the alert is
 * shown and cleared on destroy, and the checker thread reads it to avoid duplicates. Each onStart
 * rechecks high accuracy and finishes the activity once it is enabled, including when the user
 * comes back from the settings screen.
 */
package com.obnoria.erp.extensions.gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.helper.GpsHelper;

/**
 * Dialog to warn user that GPS is disabled in device settings.
 *
 * @see GpsChecker
 */
public class GpsCheckerDialog extends Activity {
  public static final String MOVE_TO_BACK = "MOVE_TO_BACK";
  private AlertDialog alertDialog;
  /**
   * Written on the UI thread and read by the GpsChecker loop thread; volatile makes the writes
   * visible there.
   */
  public static volatile boolean started;

  public static boolean isStarted() {
    return started;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (getIntent().getBooleanExtra(MOVE_TO_BACK, false)) {
      // Runs before super.onCreate so the task goes to the background when GpsChecker reported the
      // app as not visible.
      moveTaskToBack(true);
    }
    super.onCreate(savedInstanceState);
    Context contextThemeWrapper = new ContextThemeWrapper(this, StyleHelper.getActivityTheme());
    alertDialog = new AlertDialog.Builder(contextThemeWrapper).setCancelable(false)
        .setTitle(R.string.gps_tracking).setMessage(R.string.gps_is_disabled_alert).setPositiveButton(
            R.string.settings, null).create();
    // The click handler is attached after show rather than through the builder, so pressing
    // Settings opens the settings screen without dismissing the alert.
    alertDialog.setOnShowListener(dialog -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getApplicationContext().startActivity(intent);
        }));
    alertDialog.show();
    started = true;
  }

  @Override
  protected void onDestroy() {
    if (alertDialog != null && alertDialog.isShowing()) {
      alertDialog.dismiss();
    }
    super.onDestroy();
    // Cleared only after destruction, so GpsChecker may launch a new dialog on a later check.
    started = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Uses the synchronous check; if high accuracy is already on, the alert closes and the
    // activity finishes at once.
    if (GpsHelper.isHighAccuracyEnabled(this.getApplicationContext())) {
      if (alertDialog != null && alertDialog.isShowing()) {
        alertDialog.dismiss();
      }
      finish();
    }
  }
}
