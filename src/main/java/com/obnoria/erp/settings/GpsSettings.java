/*
 * Holds the GPS tracking options shown in a generated settings dialog, turns them into the tracker
 * service's own settings object, and starts, stops or schedules the tracker and the GPS checker
 * when they are saved. The public annotated fields are the dialog's data, and fillDefaultData and
 * fillWithData seed them. The numeric text fields are parsed by getInterval, getSendInterval and
 * getRestartInterval, each of which falls back to a fixed default. save persists the base settings
 * and writes the service settings through GpsHelper, then calls reinitGpsService if GPS permission
 * is granted and asks for the permission otherwise. showSettings wires the delete-track and
 * send-track buttons to confirmation dialogs.
 */
package com.obnoria.erp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.obnoria.erp.annotations.FieldValidator;
import com.obnoria.erp.annotations.UIHint;
import com.obnoria.erp.extensions.gps.GpsChecker;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.PermissionHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseHelper;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.liteerp.R;
import com.obnoria.helper.GpsHelper;
import com.obnoria.helper.TimeHelper;
import com.obnoria.service.gps.GpsTrackerService;

import java.io.Serializable;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsSettings extends DynamicSettings implements Serializable{
	private static final long serialVersionUID = 1L;
	private final static Logger logger = LoggerFactory.getLogger(GpsSettings.class);
	
	/**
	 * Fallback values used both for fresh defaults and whenever the matching text field fails to
	 * parse as an int.
	 */
	private static final int defaultInterval = 30;
	private static final int defaultSendInterval = 60;
	private static final int defaultRestartInterval = 60;
	
	@UIHint(hintId = 1, hintView = "Check_Box", caption = "enable_gps_label")
	public boolean isGpsTrackingEnabled;
	
	/**
	 * Kept as text so the dialog can edit it, and the validator pattern matches only one or more
	 * digits. A digit string too large for an int still fails Integer.parseInt in getInterval,
	 * which then returns 30.
	 */
	@FieldValidator(fieldValidator = "RegularSirExpressionValidator", 
			validatorParam = "^\\d+$", 
			errorMessage = "timeout_value_is_invalid")
	@UIHint(hintId = 7, hintView = "Text_Edit", caption = "save_points_interval_label")
	public String interval;
	
	/**
	 * Hidden from the dialog and reset to true by both fill methods, so a stored false value is
	 * never carried over.
	 */
	@UIHint(hintId = 4, hintView = "Check_Box", caption = "get_points_from_network", visible = false)
	@Deprecated
	public boolean useNetworkProvider = true;
	
	@UIHint(hintId = 6, hintView = "Check_Box", caption = "get_points_from_gps", visible = false)
	@Deprecated
	public boolean useGPSProvider = true;
	
	/**
	 * Backs a button rather than data; both fill methods reset it to false, and showSettings
	 * attaches the delete action to its view.
	 */
	@UIHint(hintId = 30, hintView = "Button_View", caption = "delete_track", isDataView = false)
	public boolean needRemoveGpsTrack;			
			
	@UIHint(hintId = 2, hintView = "Check_Box", caption = "dont_launch_app_with_disabled_gps")
	public boolean isGpsRequiredToRunApp;
	
	/**
	 * Start and end of the daily tracking window, passed to TimeHelper.isInsideInterval and copied
	 * to the service as onMinutes and offMinutes. Both default to 0.
	 */
	@UIHint(hintId = 8, hintView = "Time_Picker", caption = "enabling_label")
	public int onTime;
	
	@UIHint(hintId = 9, hintView = "Time_Picker", caption = "disabling_label")
	public int offTime;

	/**
	 * When false, getServiceSettings passes a send interval of 0 instead of the parsed
	 * sendInterval.
	 */
	@UIHint(hintId = 15, hintView = "Check_Box", caption = "send_points_to_gps_server")
	public boolean sendToGPSTracker;
	
	@UIHint(hintId = 16, hintView = "Text_Edit", caption = "login_label")
	public String login;
	
	@UIHint(hintId = 17, hintView = "Text_Edit", caption = "password_label",isPassword=true)
	public String password;
	
	/**
	 * Has no validator; getSendInterval returns 60 when this text doesn't parse.
	 */
	@UIHint(hintId = 18, hintView = "Text_Edit", caption = "send_points_interval")
	public String sendInterval;

	/**
	 * An empty stored value is replaced by 60 in fillWithData, and other unparsable text falls
	 * back to 60 in getRestartInterval.
	 */
	@UIHint(hintId = 20, hintView = "Text_Edit", caption = "check_service_work_interval")
	public String restartInterval;
	
	@UIHint(hintId = 29, hintView = "Button_View", caption = "send_track", isDataView = false)
	public boolean sendGpsTrackButton;

	/**
	 * Copied to the service as useInternetTime.
	 */
	@UIHint(hintId = 21, hintView = "Check_Box", caption = "use_internet_time_instead_of_gps")
	public boolean useDeviceTime;
	 
		
	public GpsSettings() {
		super();
	}
	
	/**
	 * @see DynamicSettings#getSettingsTitle()
	 */
	@Override
	public int getSettingsTitle() {
		return R.string.gps_settings_title;
	}

	/**
	 * @see DynamicSettings#fillDefaultData()
	 */
	@Override
	protected void fillDefaultData() {
		isGpsTrackingEnabled = false;
		interval = Integer.toString(defaultInterval);
		useNetworkProvider = true;
		useGPSProvider = true;
		needRemoveGpsTrack = false;
		isGpsRequiredToRunApp = false;
		onTime  = 0;    //00:00
		offTime = 0;    //00:00
		// Sending starts switched on, so the 60 default send interval reaches the service unless
		// the user clears this box.
		sendToGPSTracker = true;
		login = "";
		password = "";
		sendInterval = Integer.toString(defaultSendInterval);
		restartInterval = Integer.toString(defaultRestartInterval);
		sendGpsTrackButton = false;
		useDeviceTime = false;
	}

	/**
	 * @see DynamicSettings#fillWithData(Settings)
	 */
	@Override
	protected void fillWithData(Settings settings) {
		// A null source means nothing was stored, so defaults are used. Otherwise the source must
		// be a GpsSettings, or the cast throws ClassCastException.
		if (settings != null) {
			GpsSettings gpsSettings = (GpsSettings) settings;
			isGpsTrackingEnabled = gpsSettings.isGpsTrackingEnabled;
			interval = gpsSettings.interval;
			// The provider flags and the delete-track button flag are not copied: providers are
			// forced on and the button flag is cleared.
			useNetworkProvider = true;
			useGPSProvider = true;
			needRemoveGpsTrack = false;
			isGpsRequiredToRunApp = gpsSettings.isGpsRequiredToRunApp;
		
			onTime = gpsSettings.onTime;			
			offTime = gpsSettings.offTime;
					
			sendToGPSTracker = gpsSettings.sendToGPSTracker;
			login = gpsSettings.login;
			password = gpsSettings.password;
			sendInterval = gpsSettings.sendInterval;
            // A null or empty stored restart interval gets the default here, whereas interval and
            // sendInterval are copied as they are and only fall back when parsed.
            if (TextUtils.isEmpty(gpsSettings.restartInterval)) {
                restartInterval = Integer.toString(defaultRestartInterval);
            } else {
                restartInterval = gpsSettings.restartInterval;
            }
			useDeviceTime = gpsSettings.useDeviceTime;
		} else {
			fillDefaultData();
		}
	}

	/**
	 * @see DynamicSettings#getSettingsClass()
	 */
	@Override
	public Class<?> getSettingsClass() {
		return GpsSettings.class;
	}	
	
	@Override
	public void save() {
		// The base settings are saved first, then the service settings are built from the same
		// fields and written through GpsHelper, and reinitGpsService acts on those values.
		super.save();
		com.obnoria.service.gps.Settings settings = getServiceSettings();
		GpsHelper.saveSettings(LiteErp.getAppContext(), settings);
		// Without GPS permission the service is left as it is. The permission is requested only
		// when an activity is attached; otherwise nothing further happens.
		if (PermissionHelper.isGpsGranted(LiteErp.getAppContext())) {
			reinitGpsService(activity);
		} else if (activity != null) {
			PermissionHelper.requestGps(activity);
		}
	}
	
	/**
	 * Starts, stops and schedules the GPS services according to the settings
	 * @param activity
	 */
	public void reinitGpsService(Activity activity) {
		com.obnoria.service.gps.Settings gpsSettings = getServiceSettings();
		// The tracker runs only when tracking is enabled and the license allows it. Inside the
		// on/off window it starts, outside the window it is stopped with false, and alarms are
		// scheduled in both cases. In any other state it is stopped with true.
		if (isEnabled() && isGpsServiceAllowed()) {
			if (isWorkingTime(Calendar.getInstance())) {
				startGpsTrackerService(activity, gpsSettings);
			} else {
				GpsTrackerService.stopService(LiteErp.getAppContext(), false);
			}
			GpsTrackerService.scheduleAlarmTasks(LiteErp.getAppContext(), gpsSettings);
		} else {
			GpsTrackerService.stopService(LiteErp.getAppContext(), true);
		}
		// The GPS checker skips the license check: it runs whenever tracking is enabled and GPS is
		// required to run the app, using the same on/off times.
		if (isEnabled() && isGpsRequiredToRunApp) {
			GpsChecker.startService(onTime, offTime);
		} else {
			GpsChecker.stopService();
		}
	}

	private void startGpsTrackerService(Activity activity, com.obnoria.service.gps.Settings settings) {
		// The high-accuracy warning is checked before the service starts. With a null activity the
		// check uses the application context instead.
		if (PermissionHelper.isGpsGranted(LiteErp.getAppContext())) {
			highAccuracyWarningCheck(activity);
			GpsTrackerService.startService(LiteErp.getAppContext(), settings);
		} else if (activity != null) {
			PermissionHelper.requestGps(activity);
		}
	}

	public static boolean isGpsServiceAllowed() {
		// Emulators always pass. On a device, a valid license of type FULL is required.
		if (Utils.isEmulator()) return true;
		License license = LiteErp.getEnvironment().getLicense();
		return LicenseHelper.isLicenseValid(license)
				&& license.getType() == LicenseType.FULL;
	}
	
	/** The method shows dialog*/
	@Override
	public void showSettings(Activity activity) {
		super.showSettings(activity);
		
		// Must run after super.showSettings, which builds the dialog whose field views are looked
		// up here by field name.
		Button button = (Button) dialog.getDialogFieldView("needRemoveGpsTrack");
		button.setText(R.string.delete);
		
		// One listener serves both buttons of the confirmation, and only the positive answer
		// deletes the log file.
		DialogInterface.OnClickListener listener = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				GpsTrackerService.removeLogFile(LiteErp.getAppContext());
			}
		};
		
		button.setOnClickListener((click) -> {
			new AlertDialog.Builder(dialog.getDialog().getContext())
				.setMessage(R.string.delete_track_confirmation)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.show();
		});
		
		button = (Button) dialog.getDialogFieldView("sendGpsTrackButton");
		button.setText(R.string.send);
		
		DialogInterface.OnClickListener sendGpsTrackListener = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Built inside the click listener on the UI thread, so the no-argument Handler
				// delivers replies there. It expects a Bundle holding a callbackText string and
				// toasts it after the response prefix, or toasts a fallback message when the
				// bundle or the text is missing.
				Handler handler = new Handler() {
					@Override	
					public void handleMessage(Message msg) {
						Bundle data = msg.getData();
						if (data == null) {
							Toast.makeText(getContext(), "Unknown callback", Toast.LENGTH_LONG).show();
						} else {
							String result = data.getString("callbackText");
							if (result == null) {
								Toast.makeText(getContext(), "CALLBACK_TEXT isn't set", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getContext(), getContext().getString(R.string.response_prefix) +
										result, Toast.LENGTH_LONG).show();
							}
						}
					}
				};
				// The request carries the license user name (or the demo name) and the tracker
				// login and password from these fields. The info alert appears at once, before any
				// reply comes through the Messenger.
				GpsTrackerService.sendLogFile(getContext(),
						"http://gps.tracker.example/gps.php",
						LicenseHelper.getUserNameOrDemo(),
						login,
						password,
						new Messenger(handler));
				AlertHelper.simpleAlert(getContext(), R.string.request_is_sent_info, null).show();
			}
		};
		button.setOnClickListener((click) -> {
			new AlertDialog.Builder(dialog.getDialog().getContext())
					.setMessage(R.string.send_gps_track_confirmation)
					.setPositiveButton(R.string.yes, sendGpsTrackListener)
					.setNegativeButton(R.string.no, sendGpsTrackListener)
					.show();
		});

	}

	public int getInterval() {
		try {
			// Null, empty, non-digit or out-of-range text throws NumberFormatException, which is
			// logged, and 30 is returned.
			return Integer.parseInt(interval);
		} catch(NumberFormatException e) {
			logger.error("Failed to get interval, the default interval is used: {}", defaultInterval, e);
			return defaultInterval;
		}
	}

	public int getSendInterval() {
		try {
			// Same parsing rule as getInterval, falling back to 60.
			return Integer.parseInt(sendInterval);
		} catch(NumberFormatException e) {
			logger.error("Failed to get send interval, the default interval is used: {}", defaultSendInterval, e);
			return defaultSendInterval;
		}
	}

	public int getRestartInterval() {
	    try {
	        // Same parsing rule as getInterval, falling back to 60.
	        return Integer.parseInt(restartInterval);
        } catch(NumberFormatException e) {
            logger.error("Failed to get restart interval, the default interval is used: {}", defaultRestartInterval, e);
            return defaultRestartInterval;
        }
    }

	public boolean isEnabled() {
		return isGpsTrackingEnabled;
	}

	/** Checking current time is working interval of application */
	public boolean isWorkingTime(Calendar calendar) {					
		return TimeHelper.isInsideInterval(calendar, onTime, offTime);
	}
	
	public com.obnoria.service.gps.Settings getServiceSettings() {
		// A new object is built on each call, so reassigning fields here later doesn't change one
		// already returned. Example: with sendToGPSTracker false and sendInterval "60", the
		// result's sendInterval is 0.
		com.obnoria.service.gps.Settings settings = new com.obnoria.service.gps.Settings();
		settings.enabled = isEnabled();
		settings.interval = getInterval();
		settings.onMinutes = onTime;
		settings.offMinutes = offTime;
		settings.login = login;
		settings.password = password;
		settings.userAgent = LicenseHelper.getUserNameOrDemo();
		if (!sendToGPSTracker) {
			settings.sendInterval = 0;
		} else {
			settings.sendInterval = getSendInterval();
		}
		settings.restartInterval = getRestartInterval();
		settings.useInternetTime = useDeviceTime;
	
		return settings;
	}

	/**
	 * Shows a non-cancelable dialog only when tracking is enabled, high-accuracy location is off,
	 * and an activity reachable from ctx is still alive. The positive button opens the system
	 * location settings.
	 */
	public void highAccuracyWarningCheck(Context ctx) {
		if (ctx == null) {
			ctx = LiteErp.getAppContext();
		}
		if (isEnabled() && !GpsHelper.isHighAccuracyEnabled(ctx)) {
			Activity activity = getActivity(ctx);
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				logger.warn("High accuracy warning can't be shown because activity isn't running.");
			} else {
				ContextThemeWrapper context = new ContextThemeWrapper(activity, StyleHelper.getActivityTheme());
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setCancelable(false)
						.setTitle(R.string.gps_tracking)
						.setMessage(R.string.gps_high_accuracy_warning)
						.setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss())
						.setPositiveButton(R.string.settings, null)
						.create();
				// The positive button was given a null listener and gets its handler here, once
				// the dialog is shown and the button exists. That handler must dismiss the dialog
				// itself.
				dialog.setOnShowListener(d -> {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(intent);
						d.dismiss();
					});
				});
				// Showing can still fail if the activity's window token is gone, so the failure is
				// logged rather than thrown.
				try {
					dialog.show();
				}  catch (WindowManager.BadTokenException e) {
					logger.error("Failed to show high accuracy warning", e);
				}
			}
		}
	}

	/**
	 * Walks down the chain of ContextWrapper base contexts until it reaches an Activity, and
	 * returns null if the chain ends at a context that is not a wrapper.
	 */
	private Activity getActivity(Context context)
	{
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (Activity)context;
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}

	@Override
	public boolean isAdminSettings() {
		return true;
	}
}
