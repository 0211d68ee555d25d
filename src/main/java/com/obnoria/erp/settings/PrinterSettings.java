/*
 * Configures a paired Bluetooth printer, holding its device, insecure-connection flag, charset and
 * finish delay, all edited in a layout dialog. initViews fills the views from the fields and wires
 * device selection and a test print. updateModel copies the views back into the fields, and save
 * runs it before the base class persists them. Device selection needs Bluetooth permission; when
 * it is missing the permission is requested, and onRequestPermissionsResult opens the selection
 * once every result is granted. Test prints run on one background thread behind a progress dialog.
 */
package com.obnoria.erp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.PermissionHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.MyProgressDialog;
import com.obnoria.print.helper.BluetoothHelper;
import com.obnoria.print.print.Print;
import com.obnoria.print.print.PrintException;
import com.obnoria.print.print.PrintFactory;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterSettings extends DialogSaveSettings implements Serializable {
    private final static Logger logger = LoggerFactory.getLogger(PrinterSettings.class);
    /**
     * Used as the default and whenever the finish delay text doesn't parse.
     */
    private final static int DEFAULT_FINISH_DELAY = 500;

    /**
     * Set only from a chosen paired device or from stored data. Null means no device is selected,
     * which blocks the test print.
     */
    private String deviceAddress;
    /**
     * Shown in the device view; the address, not the name, is passed to the print configuration.
     */
    private String deviceName;
    private boolean insecureConnection;
    private String charset;
    private int finishDelay;

    @Override
    protected int getLayout() {
        return R.layout.settings_printer;
    }

    @Override
    protected void initViews(ViewGroup layout) {
        // The device text view also serves as the button that opens the device list.
        layout.findViewById(R.id.device).setOnClickListener(x -> {
            if (PermissionHelper.isBluetoothGranted(LiteErp.getAppContext())) {
                selectPrinter();
            } else {
                PermissionHelper.requestBluetooth(activity);
            }
        });
        invalidateDevice();

        ((CheckBox) layout.findViewById(R.id.insecure_connection)).setChecked(insecureConnection);
        if (charset != null) {
            ((EditText) layout.findViewById(R.id.edit_charset)).setText(charset);
        }
        ((EditText) layout.findViewById(R.id.edit_finish_delay)).setText(String.valueOf(finishDelay));

        layout.findViewById(R.id.button_print_test).setOnClickListener($ -> {
            if (deviceAddress == null) {
                Toast.makeText(getContext(), R.string.no_selected_device, Toast.LENGTH_LONG).show();
                return;
            }
            // The test uses the values currently in the views, which updateModel copies into the
            // fields before the configuration is built.
            updateModel();
            PrintFactory.BluetoothConfiguration configuration =
                    new PrintFactory.BluetoothConfiguration(deviceAddress, insecureConnection, charset, finishDelay);
            Print print = PrintFactory.createPrint(getContext(), configuration);
            PrintExecutor.printTest(activity, print);
        });
    }

    private void selectPrinter() {
        // Checked again because onRequestPermissionsResult also calls this method.
        if (!PermissionHelper.isBluetoothGranted(LiteErp.getAppContext())) return;
        final List<BluetoothDevice> devices = BluetoothHelper.getPairedDevices(getContext());
        if (devices.isEmpty()) {
            Toast.makeText(getContext(), R.string.no_paired_devices, Toast.LENGTH_LONG).show();
            return;
        }
        // Names and devices share indexes, so the chosen item's index picks its device directly.
        final String[] names = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            names[i] = devices.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_device_title)
                .setItems(names, (dialog, which) -> {
                    deviceAddress = devices.get(which).getAddress();
                    deviceName = devices.get(which).getName();
                    // Only the view is refreshed; the choice is persisted when save runs.
                    invalidateDevice();
                });
        builder.create().show();
    }

    @Override
    public int getSettingsTitle() {
        return R.string.printer_title;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isInsecureConnection() {
        return insecureConnection;
    }

    public String getCharset() {
        return charset;
    }

    public int getFinishDelay() {
        return finishDelay;
    }


    @Override
    protected void fillDefaultData() {
        // Address and name stay null, so no device is selected by default.
        charset = "Cp1251";
        finishDelay = DEFAULT_FINISH_DELAY;
    }

    @Override
    protected void fillWithData(Settings s) {
        PrinterSettings settings = (PrinterSettings) s;
        this.deviceAddress = settings.deviceAddress;
        this.insecureConnection = settings.insecureConnection;
        this.deviceName = settings.deviceName;
        this.charset = ((PrinterSettings) s).charset;
        this.finishDelay = ((PrinterSettings) s).finishDelay;
    }

    @Override
    public void save() {
        updateModel();
        super.save();
    }

    /**
     * Needs the views set up by initViews. Example: finish delay text " 250 " is trimmed to 250,
     * while "abc" or empty text gives 500. Charset is trimmed but not checked, so empty text is
     * stored as an empty string.
     */
    private void updateModel() {
        insecureConnection = ((CheckBox) layout.findViewById(R.id.insecure_connection)).isChecked();
        charset = ((EditText) layout.findViewById(R.id.edit_charset)).getText().toString().trim();
        EditText editFinishDelay = ((EditText) layout.findViewById(R.id.edit_finish_delay));
        try {
            finishDelay = Integer.parseInt(editFinishDelay.getText().toString().trim());
        } catch (NumberFormatException e) {
            logger.error("Failed to parse finish delay string:{}", editFinishDelay.getText(), e);
            finishDelay = DEFAULT_FINISH_DELAY;
        }
    }


    private void invalidateDevice() {
        TextView txtDevice = ((TextView) layout.findViewById(R.id.device));
        // Without a chosen name the view shows the select-device prompt.
        if (deviceName != null) {
            txtDevice.setText(Utils.getUnderLineText(deviceName));
        } else {
            txtDevice.setText(R.string.select_device);
        }
    }

    private static class PrintExecutor {
        /**
         * One shared thread for the class, so test prints run one after another.
         */
        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

        public static void printTest(Activity activity, Print print) {
            MyProgressDialog dialog = new MyProgressDialog(activity, R.string.printing);
            dialog.show();
            EXECUTOR.execute(() -> {
                try {
                    // Only PrintException is reported to the user, and only while the activity is
                    // alive. The finally block dismisses the progress dialog on the UI thread
                    // after any outcome.
                    print.printTest();
                } catch (PrintException e) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            AlertHelper.simpleAlert(activity,
                                    R.string.failed_to_print, null,
                                    e.getLocalizedMessage()).show();
                        }
                    });
                    logger.error("Failed to print", e);
                } finally {
                    activity.runOnUiThread(() -> activity.runOnUiThread(dialog::dismiss));
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, int[] permissions) {
        // An empty result array means the request was cancelled. Any single denial stops here, so
        // the picker opens only when every result is granted.
        if (permissions.length == 0) {
            logger.warn("BLUETOOTH_CONNECT permission request cancelled, printer will not be set");
            return;
        }
        for (int result : permissions) {
            if (result == PackageManager.PERMISSION_DENIED) {
                logger.warn("BLUETOOTH_CONNECT permissions denied, printer will not be set");
                return;
            }
        }
        selectPrinter();
    }
}
