package com.obnoria.erp.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.configuration.preselling.activities.OrderDocument;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.activities.SettingsActivity;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.PrinterSettings;
import com.obnoria.print.helper.BluetoothHelper;
import com.obnoria.print.template.TestTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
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

/**
 * Printing and PDF from the app's start: printer settings with test print, an order's Print (licence
 * rule), Share and Preview as PDF, and the errors the code handles. The printer is a paired device of
 * Robolectric's Bluetooth: what its socket's output stream got is what the printer received.
 */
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
        String page = new TestTemplate().getTestPage("Printer");
        byte[] got = received(printer, page.length());
        assertEquals(page.length(), got.length); // one byte a letter
        String russian = page.substring(0, page.indexOf('\n', page.indexOf('\n') + 1));
        assertTrue(russian, russian.contains("Это тестовые данные Printer. АаБб"));
        assertEquals(russian, new String(got, 0, russian.length(), "Cp866"));

        ((CheckBox) dialog.findViewById(R.id.insecure_connection)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PrinterSettings saved = reloaded();
        assertEquals(PRINTER, saved.getDeviceAddress());
        assertEquals("Cp866", saved.getCharset());
        assertEquals(50, saved.getFinishDelay());
        assertTrue(saved.isInsecureConnection());
    }

    /**
     * An order's Print: the office's print_forms.xml and ESC/P template in the files folder (as
     * the exchange puts them). With no licence on a device DocumentHelper leaves the item shown
     * and disabled, so the user can't print and the printer gets nothing.
     */
    @Test
    public void orderPrint_disabledWithoutLicenceOnDevice_printerGetsNothing() throws Exception {
        BluetoothDevice printer = pairPrinter();
        Activity main = AppStart.launch();
        fromOffice(main, "print_forms.xml", "<forms><document name=\"order\"><forms><form>"
                + "<file>order_check.prn</file><presentation>Check</presentation></form></forms></document></forms>");
        fromOffice(main, "order_check.prn", "{.escp 1B40}{$doc.number}\n{% loop in $table as $row %}{$row.name} {$row.count}\n{% endloop %}");
        LiteErp.getSession().put("customer_id", "C001");
        DocumentActivity order = newOrder(main, "1", 2);
        assertNull(LiteErp.getEnvironment().getLicense());

        MenuBuilder menu = new MenuBuilder(order);
        assertTrue(order.onCreateOptionsMenu(menu));
        MenuItem print = menu.findItem(R.id.print);
        assertTrue(print.isVisible());
        assertFalse(print.isEnabled());
        // the office's form is there for the order once the rule lets the item be used
        assertEquals("Check", DocumentOutputCoordinator.getInstance()
                .getForms("order", Locale.getDefault(), DocumentOutputType.PRINT).get(0).getPresentation());
        assertEquals(0, received(printer, 0).length);
    }

    /**
     * An order's Share: a form of pdf_forms.xml is chosen, its template filled with the order (head,
     * customer, lines) into the page the PDF is drawn from; the PDF written to cache/shared-pdf is
     * shared through the FileProvider.
     */
    @Test
    public void orderShare_formChosen_templateFilled_pdfSharedThroughProvider() throws Exception {
        DocumentActivity order = newOrderOutput("1", 2, R.id.share_document, "Invoice");
        String html = shadowOf(waitForPage(order)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Invoice No. " + order.getModel().getTable().getNumber()));
        assertTrue(html, html.contains("Corner Shop (C001)"));
        assertTrue(html, html.contains("<td>Mineral water 0.5 l</td><td>pcs</td><td class=\"n\">2</td>"));
        assertTrue(html, html.contains("<th class=\"n\">1.20</th>"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // generating_pdf while the page renders

        Intent chooser = chooser(order);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obnoria.erp.provider", uri.getAuthority());
        assertTrue(uri.toString(), uri.getPath().contains("/shared-pdf/order_"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertPdf(order, uri);
    }

    /** An order's Preview: the same pipeline (another form), ending in a view intent for the PDF. */
    @Test
    public void orderPreview_templateFilled_pdfViewIntent() throws Exception {
        DocumentActivity order = newOrderOutput("7", 1, R.id.preview_document, "Delivery note");
        String html = shadowOf(waitForPage(order)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Potato chips 100 g"));

        Intent chooser = chooser(order);
        assertEquals(order.getString(R.string.preview), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.obnoria.erp.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertPdf(order, view.getData());
    }

    // ------------------------------------------------------------------ errors

    /**
     * PDF: no form for the document (no_pdf_form); a form whose file has no extension (failed_to_generate_pdf);
     * a po_calc over a tag the document lacks prints its error and the page is still made.
     */
    @Test
    public void pdfErrors_noFormForDocument_formFileWithoutExtension() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001");
        DocumentActivity order = newOrder(main, "1", 1);
        fromOffice(main, "pdf_forms.xml", "<forms><document name=\"storecheck\"><forms><form>"
                + "<file>check.html</file><presentation>Check</presentation></form></forms></document></forms>");
        shadowOf(order).clickMenuItem(R.id.share_document);
        idle();
        assertEquals(order.getString(R.string.no_pdf_form), ShadowToast.getTextOfLatestToast());

        fromOffice(main, "pdf_forms.xml", "<forms><document name=\"order\"><forms><form>"
                + "<file>order_invoice</file><presentation>Invoice</presentation></form></forms></document></forms>");
        assertEquals(order.getString(R.string.failed_to_generate_pdf, order.getString(R.string.no_pdf_file_extension)),
                alertAfter(() -> shadowOf(order).clickMenuItem(R.id.preview_document)));

        fromOffice(main, "calc.html", "<p>{$doc.number|po_calc(nosuch*2)}</p>");
        fromOffice(main, "pdf_forms.xml", "<forms><document name=\"order\"><forms><form>"
                + "<file>calc.html</file><presentation>Calc</presentation></form></forms></document></forms>");
        shadowOf(order).clickMenuItem(R.id.preview_document);
        String html = shadowOf(waitForPage(order)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("nosuch"));
    }

    /**
     * Test print: no printer chosen (no_selected_device); Bluetooth off, the printer no longer
     * paired or not reachable: failed_to_print with the reason, and the printer gets nothing.
     */
    @Test
    public void testPrintErrors_noPrinterChosen_bluetoothOff_unpaired_unreachable() throws Exception {
        BluetoothDevice printer = pairPrinter();
        SettingsActivity settings = openPrinterSettings();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View testPrint = dialog.findViewById(R.id.button_print_test);
        testPrint.performClick();
        assertEquals(settings.getString(R.string.no_selected_device), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dialog.findViewById(R.id.device).performClick();
        pickItem("Printer");
        // the printer is off: the stand-in refuses the connection
        BluetoothSocket link = printer.createRfcommSocketToServiceRecord(SPP);
        shadowOf(link).setConnectException(new IOException("Printer is off"));
        link.close();
        assertEquals(settings.getString(R.string.failed_to_print, "Printer is off"), alertAfter(testPrint::performClick));

        BluetoothAdapter adapter = BluetoothHelper.getAdapter(settings);
        shadowOf(adapter).setEnabled(false);
        assertEquals(failed(settings, R.string.print_exception_bluetooth_is_disabled), alertAfter(testPrint::performClick));
        shadowOf(adapter).setEnabled(true);

        shadowOf(printer).setBondState(BluetoothDevice.BOND_NONE);
        assertEquals(failed(settings, R.string.print_exception_bluetooth_device_not_found, PRINTER), alertAfter(testPrint::performClick));
        assertEquals(0, received(printer, 0).length);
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
                return next == null ? null : build(next);
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** A new order from the Orders tile with one line (product code, count), as the product picker writes it. */
    /** A new order of C001 with count of the product, put out by the menu item on the form picked. */
    private static DocumentActivity newOrderOutput(String product, double count, int menuItem, String form) throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001");
        DocumentActivity order = newOrder(main, product, count);
        // FileProvider keeps the roots of the process that asked first; each test is a new process
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        assertTrue(shadowOf(order).clickMenuItem(menuItem));
        idle();
        pickItem(form);
        return order;
    }

    static DocumentActivity newOrder(Activity main, String product, double count) throws Exception {
        Activity journal = tap(main, main.findViewById(R.id.menu), main.getString(R.string.order_document_menu));
        journal.onOptionsItemSelected(new RoboMenuItem(R.id.new_document));
        idle();
        DocumentActivity order = (DocumentActivity) build(shadowOf(journal).getNextStartedActivityForResult().intent);
        assertTrue(shadowOf(order).clickMenuItem(R.id.add_products));
        Intent picker = shadowOf(order).getNextStartedActivityForResult().intent;
        ProductsReferenceModel model = new ProductsReferenceModel(MetadataHelper.getReference("order_products"));
        model.setDaoModel(new EmptyTableDao(MetadataHelper.getReference("order_products").getTableClass()));
        model.selectPrice(((OrderDocument) order).getTable().getCatPrice());
        try (Cursor cur = LiteErpOrmHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT * FROM ref_products WHERE code=?", new String[]{product})) {
            cur.moveToFirst();
            model.attachCursor(cur);
            OrderDocumentModel.addProductCount(order.getModel().getId(), 0L, model, count, null, null);
            model.detachCursor();
        }
        shadowOf(order).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        return order;
    }

    static Activity build(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        if (a instanceof MetadataBaseActivity) {
            AppStart.waitUntilCreated(a);
        }
        idle();
        return a;
    }

    /** The off-screen page the PDF is drawn from, once the template is rendered into it. */
    static WebView waitForPage(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof WebView) {
                    return (WebView) content.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no page");
    }

    /** A file from the office, put in the files folder as the exchange does. */
    static void fromOffice(Activity a, String name, String text) throws Exception {
        Files.write(new File(a.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The chooser the launcher starts once the PDF is written; the generator's delays run on the main looper's clock. */
    static Intent chooser(Activity a) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                assertEquals(Intent.ACTION_CHOOSER, next.getAction());
                return next;
            }
        }
        throw new AssertionError("no chooser");
    }

    /** The file behind the URI, read through the FileProvider: a PDF of the one page the order takes. */
    static void assertPdf(Activity a, Uri uri) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            String pdf = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(pdf, pdf.startsWith("%PDF"));
            assertTrue(pdf, pdf.contains("/Count 1 "));
        }
    }

    /** The message of the alert shown after the action, once the background job has shown it. */
    static String alertAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        long end = System.currentTimeMillis() + 10_000;
        AlertDialog alert;
        while ((alert = ShadowAlertDialog.getLatestAlertDialog()) == before && System.currentTimeMillis() < end) {
            idle();
        }
        idle();
        return String.valueOf(shadowOf(alert).getMessage());
    }

    static String failed(Activity a, int reason, Object... args) {
        return a.getString(R.string.failed_to_print, a.getString(reason, args));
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
        do {
            idle();
            while (sink.available() > 0) {
                out.write(sink.read());
            }
        } while (out.size() < n && System.currentTimeMillis() < end);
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
