/*
 * Runs data exchanges with a server from a screen that lists the configured exchange definitions
 * in a spinner. Creating the screen checks the license, which sets the user agent, and binds
 * ExchangeService asynchronously. The service connection hands that user agent to the service. A
 * local or remote button click picks the matching connection settings, takes the exchange at the
 * spinner's position and queues it as an ExchangeTask. The task's listener drives the progress
 * dialog. When the exchange finishes, it writes the result to the log view and reloads any
 * exchange, license or XML files the exchange delivered. The static activity reference lets that
 * completion callback skip its alert once the screen is gone.
 */
package com.obnoria.erp.activities.exchange;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.dialogs.SimpleTextDialog;
import com.obnoria.erp.extensions.exchange.ConnectionType;
import com.obnoria.erp.extensions.exchange.Exchange;
import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.extensions.exchange.ExchangeManager;
import com.obnoria.erp.extensions.exchange.ExchangeManagerException;
import com.obnoria.erp.extensions.exchange.ExchangeProgressDialog;
import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.extensions.exchange.data.Post;
import com.obnoria.erp.extensions.exchange.protocol.PtpMethodType;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseManager;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.GlobalSettings;
import com.obnoria.erp.settings.GpsSettings;
import com.obnoria.erp.settings.exchange.ExchangeSettings;
import com.obnoria.service.exchange.ExchangeListenerAdapter;
import com.obnoria.service.exchange.ExchangeService;
import com.obnoria.service.exchange.ExchangeTask;

import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PalmOrderClientActivity extends MetadataBaseActivity {
	private final static Logger logger = LoggerFactory.getLogger(PalmOrderClientActivity.class);

	private static final String ARG_DAYS_LEFT = "days_left";
	private static final String AS_SELECTED_EXCHANGE = "selectedExchange";
	private static final int NO_LICENSE_DLG = 2;
	private static final int CORRUPTED_LICENSE_DLG = 3;
	private static final int LICENSE_SOON_EXPIRED_DLG = 4;
	private static final int LICENSE_EXPIRED_DLG = 5;

	/**
	 * Holds the loaded exchange list; its order is the spinner's order, so spinner positions index
	 * straight into getExchanges().
	 */
	private ExchangeManager exchangeSettings;
	/**
	 * Set when an exchange starts and cleared only in the completion callback, so the buttons stay
	 * inert until then.
	 */
	private boolean exchangeInProgress;
	private long lastExchangeClickTime;
	private ExchangeProgressDialog progressDialog;
	private ExchangeService exchangeService;
	private boolean exchangeServiceBound = false;
	/**
	 * Stays null until checkLicense runs; exchange() refuses to start while it is null. It becomes
	 * DEMO_USER when the license is missing, broken or expired.
	 */
	private String userAgent;
	/**
	 * Set in onCreated and cleared in onDestroy, so the completion callback shows its alert only
	 * while a screen exists.
	 */
	private static PalmOrderClientActivity thisActivity;

	@Override
	public void onCreated(Bundle savedInstanceState) {
		thisActivity = this;
		setActionBarIcon(R.drawable.ic_main_exchange);
		setTitle(R.string.exchange);
		// The license is checked before binding, so userAgent is already set when
		// onServiceConnected forwards it to the service.
		try {
			checkLicense();
		} catch (FileNotFoundException e) {
			showDialog(NO_LICENSE_DLG);
		} catch (LicenseManager.LicenseException e) {
			logger.error("Failed to check license", e);
			showDialog(CORRUPTED_LICENSE_DLG);
		}
		Intent intent = new Intent(this, ExchangeService.class);
		bindService(intent, exchangeServiceConnection, Context.BIND_AUTO_CREATE);
		super.onCreated(savedInstanceState);
	}

	/**
	 * Any failure while reading the license falls back to DEMO_USER and is rethrown for the caller
	 * to map to a dialog. A valid license with 3 days left shows the warning with 3; at 7 or more
	 * days no warning appears.
	 */
	private void checkLicense() throws FileNotFoundException, LicenseManager.LicenseException {
		try {
			License license = LiteErp.getEnvironment().getLicenseOrThrow();
			if (license.isNotExpired()) {
				userAgent = license.getUserName();
				int daysLeft = license.daysBeforeExparation();
				if (daysLeft < 7) {
					Bundle args = new Bundle();
					args.putInt(ARG_DAYS_LEFT, daysLeft);
					showDialog(LICENSE_SOON_EXPIRED_DLG, args);
				}
			} else {
				userAgent = "DEMO_USER";
				showDialog(LICENSE_EXPIRED_DLG);
			}
		} catch (Exception e) {
			userAgent = "DEMO_USER";
			throw e;
		}
	}


	@Override
	protected void onDestroy() {
		final Spinner spinner = (Spinner) findViewById(R.id.exchange_list);
		int selected = spinner.getSelectedItemPosition();
		if (selected != AdapterView.INVALID_POSITION) {
			// Remembers the chosen exchange across launches; bindSpinnerData reads it back.
			LiteErp.getApplicationSettings().put(AS_SELECTED_EXCHANGE, selected);
		}
		thisActivity = null;
		super.onDestroy();
		// The flag guards against unbinding when the connection was never established.
		if (exchangeServiceBound) {
			unbindService(exchangeServiceConnection);
			exchangeServiceBound = false;
		}
	}

	@Override
	protected void onPreCreate() {
		setLayoutId(R.layout.client_to_palmserver);
		GlobalSettings gs = (GlobalSettings) LiteErp.getConfiguration().getSettingsManager().getSettingsInstance("GLOBAL_SETTINGS");
		exchangeSettings = new ExchangeManager();
		exchangeSettings.setDebugMode(gs.isDebugMode());
		try {
			exchangeSettings.load();
		} catch (ExchangeManagerException e) {
			AlertHelper.simpleAlertText(this,
					getResources().getString(R.string.failed_load_exchange) + e.getMessage(), null).show();
			logger.error("Failed to load exchange file", e);
		}
		// addDefault runs even after a failed load, so the spinner still gets entries.
		exchangeSettings.addDefault();
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// Restores the spinner position and log text kept by onSaveInstanceState.
		if (savedInstanceState != null) {
			((Spinner) findViewById(R.id.exchange_list)).setSelection(savedInstanceState.getInt("spinner_position"));
			((TextView) findViewById(R.id.text_log))
					.setText(savedInstanceState.getString("log_text"));
		}

		((Button) findViewById(R.id.btn_local)).setOnClickListener(view -> exchange(ConnectionType.LOCAL));
		((Button) findViewById(R.id.btn_remote)).setOnClickListener(view -> exchange(ConnectionType.REMOTE));
		bindSpinnerData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("spinner_position",
				((Spinner) findViewById(R.id.exchange_list)).getSelectedItemPosition());
		outState.putString("log_text", ((TextView) findViewById(R.id.text_log)).getText()
				.toString());
	}

	private void exchange(ConnectionType connectionType) {
		// Starting needs no exchange already running, a click more than a second after the last
		// accepted one, and a known user agent.
		if (!exchangeInProgress && !doubleClick() && userAgent != null) {
			ExchangeSettings settings;
			if (connectionType == ConnectionType.LOCAL) {
				settings = (ExchangeSettings) LiteErp.getSettings("EXCHANGE_LOCALE_SETTINGS");
			} else if (connectionType == ConnectionType.REMOTE) {
				settings = (ExchangeSettings) LiteErp.getSettings("EXCHANGE_REMOTE_SETTINGS");
			} else {
				throw new IllegalStateException("Unsupported connection type: " + connectionType);
			}
			exchangeInProgress = true;
			if (settings != null) {
				exchangeService.setSettings(settings);
				exchangeService.setConnectionType(connectionType);
				Spinner spinner = (Spinner) findViewById(R.id.exchange_list);
				// The spinner position indexes the exchange list because bindSpinnerData adds
				// presentations in list order.
				Exchange exchange = exchangeSettings.getExchanges().get(spinner.getSelectedItemPosition());
				progressDialog = new ExchangeProgressDialog(this, progressDialogListener);
				// Progress and completion arrive through exchangeListener, which updates the
				// progress dialog created just above.
				exchangeService.addTask(new ExchangeTask(exchange, exchangeListener));
				return;
			}
			SimpleTextDialog.ShowAlertText(this, getString(R.string.server_settings_isnt_set), null);
		}
	}

	/** Ignores clicks that follow the previous one within a second. */
	private boolean doubleClick() {
		long now = SystemClock.elapsedRealtime();
		// Rejected clicks do not move the timestamp: with an accepted click at 5000 ms, clicks at
		// 5600 and 5900 are both ignored and one at 6100 is accepted.
		if (now - lastExchangeClickTime < 1000) return true;
		lastExchangeClickTime = now;
		return false;
	}

	private void bindSpinnerData() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		for (Exchange exchange : exchangeSettings.getExchanges()) {
			adapter.add(exchange.getPresentation());
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(R.id.exchange_list);
		spinner.setAdapter(adapter);
		Integer selected = LiteErp.getApplicationSettings().getInt(AS_SELECTED_EXCHANGE);
		// The count check skips a saved position left over from a longer list, such as 6 after the
		// list shrank to 4 entries.
		if (selected != null && selected < adapter.getCount()) {
			spinner.setSelection(selected);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			showServerSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showServerSettings() {
		LiteErp.getConfiguration().getSettingsManager().getSettingsInstance("CONNECT_TO_SERVER_SETTINGS").showSettings(this);
	}

	private ExchangeProgressDialog.Listener progressDialogListener = new ExchangeProgressDialog.Listener() {

		public void onProgressInterrupted() {
		}

		public void onProgressCanceling() {
		}

		public void onProgressDone() {

		}
	};

	private ExchangeListenerAdapter exchangeListener =
			new ExchangeListenerAdapter() {

				// Forwards the method name as the action for ActionsExecutor; the result is
				// ignored.
				@Override
				public void performAction(ResultGet get, String methodName, String actionName) {
					ActionsExecutor.executeAction(get, methodName, actionName);
				}

				@Override
				public void onPreparingPost(Post post) {
					String msg = getString(R.string.data_preparing);
					progressDialog.showMessage(msg, post.getView(), 0);
				}

				@Override
				public void onConnecting(String host) {
					String msg = getString(R.string.connecting);
					progressDialog.showMessage(msg, getString(R.string.connecting_to) + " " + host, 0);
				}

				@Override
				public void onStartTransfer(PtpMethodType ptpMethodType, String fileName) {
					StringBuilder sb = new StringBuilder();
					if (ptpMethodType == PtpMethodType.GET) {
						sb.append(getString(R.string.receiving));
					} else if (ptpMethodType == PtpMethodType.POST) {
						sb.append(getString(R.string.posting));
					} else {
						// An unknown method is only logged; the message still shows ": " and the
						// file name.
						logger.error("Unknown method: {}", ptpMethodType);
					}
					sb.append(": ").append(fileName);

					progressDialog.showMessage(sb.toString(), null, 1);
				}

				@Override
				public void onStartBodyTransfer(PtpMethodType ptpMethodType, int bodySize) {
					// The body size becomes the progress maximum; onBodyTransfer then moves the
					// position toward it.
					progressDialog.setMaxMessage(bodySize);
				}

				@Override
				public void onBodyTransfer(PtpMethodType ptpMethodType, int dataSize) {
					progressDialog.setPositionMessage(dataSize);
				}

				@Override
				public void onUpdate(Post post) {
					progressDialog.showMessage(getString(R.string.updating) + "...", post.getView(), 0);
				}

				@Override
				public void onInstallingFiles() {
					//Do nothing
				}

				@Override
				public void onInstallFile(ResultGet get) {
					progressDialog.showMessage(getString(R.string.installing) + "...", get.getName(), 0);
				}

				@Override
				public void onExchangeDone(final ExchangeLog exchangeLog, boolean wasInterrupted) {
					// The dialog is finished here, and the view and alert work is posted to the UI
					// thread because it touches widgets.
					progressDialog.doneMessage();
					runOnUiThread(() -> {
						String res;
						if (exchangeLog.isErrorsHappened()) {
							res = getString(R.string.exchange_errors);
						} else {
							// Delivered system files are reloaded only when the exchange logged no
							// errors.
							checkIfSystemFileUploaded(exchangeLog);
							res = getString(R.string.exchange_ok);
						}
						exchangeLog.add(3, res);
						updateLogView(exchangeLog);
						// Skipped when the screen was destroyed during the exchange, since there
						// is no activity to show the alert on.
						if (thisActivity != null)
							AlertHelper.simpleAlertText(thisActivity, res, null).show();
						// Cleared on the UI thread after the result is shown, so a new exchange
						// can start.
						exchangeInProgress = false;
					});
				}
			};

	private void updateLogView(ExchangeLog exchangeLog) {
		TextView log = (TextView) findViewById(R.id.text_log);
		log.setText(exchangeLog.getLogAsString());
	}

	/** Reloads exchange, license or system XML files if the finished exchange delivered them. */
	private void checkIfSystemFileUploaded(final ExchangeLog exchangeLog) {
		// The exchange that ran is identified by the spinner's current selection and then matched
		// by name.
		final Spinner spinner = (Spinner) findViewById(R.id.exchange_list);
		Exchange exch = exchangeSettings.getExchanges().get(spinner.getSelectedItemPosition());
		String exchName = exch.getName();
		if ("loadExchangeFile".equals(exchName)) {
			try {
				exchangeSettings.load();
			} catch (ExchangeManagerException e) {
				String err = getResources().getString(R.string.failed_load_exchange) + e.getMessage();
				exchangeLog.add(1, err);
				AlertHelper.simpleAlertText(this, err, null).show();
				logger.error("Failed to load exchange file", e);
			}
			exchangeSettings.addDefault();
			bindSpinnerData();
			// After rebinding, the selection moves to the last entry, or the one before it in
			// debug mode: with 5 entries that is index 4 or 3.
			if (exchangeSettings.isDebugMode()) {
				spinner.setSelection(spinner.getCount() - 2);
			} else {
				spinner.setSelection(spinner.getCount() - 1);
			}
			exchangeLog.add(3, getString(R.string.exchange_file_is_updated));
		} else if ("loadLicenseFile".equals(exchName)) {
			// The license is reloaded first so checkLicense recomputes userAgent from the new
			// file. The result, DEMO_USER on failure, is then pushed to the service.
			LiteErp.getEnvironment().reloadLicense();
			try {
				checkLicense();
				exchangeLog.add(3, getString(R.string.license_file_is_loaded));
			} catch (FileNotFoundException e) {
				exchangeLog.add(1, getString(R.string.no_license_info));
			} catch (LicenseManager.LicenseException e) {
				exchangeLog.add(1, getString(R.string.corrupted_license_info));
			}
			exchangeService.setUserAgent(userAgent);
			GpsSettings gpsSettings = (GpsSettings) LiteErp.getSettings("GPS_SETTINGS");
			gpsSettings.reinitGpsService(this);
		} else if (exch.getResultGets() != null) {
			for (ResultGet resultGet : exch.getResultGets()) {
				String file = resultGet.getFile();
				if (file != null && file.toLowerCase().contains(".xml")) {
					LiteErp.getConfiguration().systemXMLUpdated(file, this);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Dialog ids come from the license checks; the soon-expired dialog takes its day count
		// from the args bundle.
		switch (id) {
			case NO_LICENSE_DLG:
				return AlertHelper.simpleAlert(this, R.string.no_license_info, null);
			case CORRUPTED_LICENSE_DLG:
				return AlertHelper.simpleAlert(this, R.string.corrupted_license_info, null);
			case LICENSE_SOON_EXPIRED_DLG:
				String days = Integer.toString(args.getInt(ARG_DAYS_LEFT));
				return AlertHelper.simpleAlert(this, R.string.license_expired_soon, null, days);
			case LICENSE_EXPIRED_DLG:
				return AlertHelper.simpleAlert(this, R.string.license_expired, null);
		}
		return null;
	}


	private ServiceConnection exchangeServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder gives direct access to the service instance, which exchange() later uses
			// to set settings and queue tasks.
			ExchangeService.ExchangeServiceBinder binder = (ExchangeService.ExchangeServiceBinder) service;
			exchangeService = binder.getService();
			exchangeService.setUserAgent(userAgent);
			exchangeServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			exchangeServiceBound = false;
		}
	};



}
