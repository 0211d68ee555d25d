package com.obnoria.erp.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.activities.SettingsActivity;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.PrinterSettings;
import com.obnoria.print.helper.BluetoothHelper;
import com.obnoria.print.helper.CharsetConverter;
import com.obnoria.print.template.TestTemplate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintPdfTest {
    static final String PRINTER = "00:11:22:33:44:55";
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // ------------------------------------------------------------------ jobs

    /** Settings > Printing > Printer: Bluetooth permission, a paired printer picked, charset; test print; OK saves. */
    @Test
    public void printerSettings_pickPairedPrinter_testPrintReachesPrinterInCharset_saved() throws Exception {
        BluetoothDevice printer = pairPrinter();
        SettingsActivity settings = openPrinterSettings();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // the device: BLUETOOTH_CONNECT is asked first; granted, the paired printers are listed
        dialog.findViewById(R.id.device).performClick();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
        pickItem("Printer");
        assertEquals("Printer", ((TextView) dialog.findViewById(R.id.device)).getText().toString());

        ((EditText) dialog.findViewById(R.id.edit_charset)).setText("Cp866");
        ((EditText) dialog.findViewById(R.id.edit_finish_delay)).setText("50");
        dialog.findViewById(R.id.button_print_test).performClick();
        byte[] expected = CharsetConverter.getBytes(new TestTemplate().getTestPage("Printer"), "Cp866");
        assertArrayEquals(expected, received(printer, expected.length));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PrinterSettings saved = reloaded();
        assertEquals(PRINTER, saved.getDeviceAddress());
        assertEquals("Cp866", saved.getCharset());
        assertEquals(50, saved.getFinishDelay());
    }

    // ---- the user's steps

    /** From the app's start: Settings tile, the "Printing" group, the "Printer" item. */
    static SettingsActivity openPrinterSettings() throws Exception {
        Activity main = AppStart.launch();
        SettingsActivity root = (SettingsActivity) tap(main, main.findViewById(R.id.menu), main.getString(R.string.settings));
        SettingsActivity group = (SettingsActivity) tap(root, root.findViewById(R.id.settingsItems), root.getString(R.string.print_menu));
        assertNull(tap(group, group.findViewById(R.id.settingsItems), group.getString(R.string.printer_menu)));
        return group;
    }

    /** Taps the list item showing the text; the activity it starts, if any, built and created. */
    static Activity tap(Activity a, AdapterView<?> list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (text.contentEquals(((TextView) v.findViewById(R.id.text)).getText())) {
                list.performItemClick(v, i, i);
                idle();
                Intent next = shadowOf(a).getNextStartedActivity();
                if (next == null) {
                    return null;
                }
                Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                idle();
                return started;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Picks an item of the latest list dialog by its text. */
    static void pickItem(String text) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        AdapterView<?> items = list.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(list).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static PrinterSettings reloaded() throws Exception {
        PrinterSettings s = new PrinterSettings();
        s.setId("PRINTER_SETTINGS");
        s.retrieveSettingsData();
        return s;
    }

    // ---- the stand-in printer: a paired device of Robolectric's Bluetooth

    static BluetoothDevice pairPrinter() {
        BluetoothAdapter adapter = BluetoothHelper.getAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
        shadowOf(device).setName("Printer");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** What the printer received: the output of the device's socket, once n bytes came or 10 s passed. */
    static byte[] received(BluetoothDevice printer, int n) throws Exception {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(SPP)).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 10_000;
        while (out.size() < n && System.currentTimeMillis() < end) {
            idle();
            while (sink.available() > 0) {
                out.write(sink.read());
            }
        }
        idle();
        return out.toByteArray();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
