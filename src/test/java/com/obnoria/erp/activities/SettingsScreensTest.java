package com.obnoria.erp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.obnoria.erp.AppStart;
import com.obnoria.erp.activities.exchange.PalmOrderClientActivity;
import com.obnoria.erp.configuration.preselling.helpers.PreSellingChunkHelper;
import com.obnoria.erp.configuration.preselling.settings.OrderProductCountDialogSettings;
import com.obnoria.erp.extensions.exchange.ExchangeFactory;
import com.obnoria.erp.extensions.exchange.protocol.DropboxClient;
import com.obnoria.erp.extensions.exchange.protocol.PtpProtocol;
import com.obnoria.erp.license.LicenseHelper;
import com.obnoria.erp.license.LicenseManager;
import com.obnoria.erp.print.DocumentChunk;
import com.obnoria.erp.configuration.preselling.activities.MainMenu;
import com.obnoria.erp.configuration.preselling.activities.ProductsGalleryReference;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.PaymentDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings;
import com.obnoria.erp.dialogs.ReferenceImageDialog;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.managers.AssistantDialogManager;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.GlobalSettings;
import com.obnoria.erp.settings.ReferenceImageSettings;
import com.obnoria.erp.settings.SettingsDescription;
import com.obnoria.erp.settings.SettingsGroup;
import com.obnoria.erp.settings.exchange.ExchangeSettings;
import com.obnoria.erp.widgets.tabletree.TableTreeStyle;
import com.obnoria.service.exchange.ExchangeService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The settings screens from the main menu's Settings tile: each opens with the stored values,
 * saves the user's change so it is there after the app starts again, and the reader follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void general_debugThemeFontSizeRowHeight() throws Exception {
        AlertDialog dialog = open(settings(), "GLOBAL_SETTINGS");
        CheckBox debug = dialog.findViewById(R.id.debug_mode);
        Spinner theme = dialog.findViewById(R.id.theme);
        SeekBar font = dialog.findViewById(R.id.font_size);
        EditText rowHeight = dialog.findViewById(R.id.row_height);
        TextView example = dialog.findViewById(R.id.font_size_example);
        assertFalse(debug.isChecked());
        assertEquals(GlobalSettings.THEME_DARK, theme.getSelectedItemPosition());
        assertEquals(GlobalSettings.FONT_SIZE_NORMAL, font.getProgress());
        assertEquals("32", rowHeight.getText().toString());
        float normal = example.getTextSize();

        debug.setChecked(true);
        theme.setSelection(GlobalSettings.THEME_LIGHT);
        font.setProgress(GlobalSettings.FONT_SIZE_EXTRA_LARGE);
        assertEquals(normal * 1.5f, example.getTextSize(), 0.01f); // the live example
        rowHeight.setText("40");
        ok(dialog);
        // the theme change restarts the app at its launcher
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // started from the app context

        AppStart.launch();
        assertEquals(R.style.LightTheme, StyleHelper.getActivityTheme());
        TableTreeStyle style = new TableTreeStyle(RuntimeEnvironment.getApplication());
        GlobalSettings stored = LiteErp.getSettings("GLOBAL_SETTINGS");
        assertTrue(stored.isDebugMode());
        assertEquals(1.5f, stored.getTableFontScale(), 0f);
        assertEquals(40, stored.getTableRowHeight());
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals((int) (40 * density * 1.5f + 0.5f), style.getMinRowHeight()); // tables follow

        // shown again as stored; a row height that is no number keeps the stored one
        dialog = open(settings(), "GLOBAL_SETTINGS");
        assertTrue(((CheckBox) dialog.findViewById(R.id.debug_mode)).isChecked());
        assertEquals(GlobalSettings.FONT_SIZE_EXTRA_LARGE, ((SeekBar) dialog.findViewById(R.id.font_size)).getProgress());
        ((EditText) dialog.findViewById(R.id.row_height)).setText("x");
        ok(dialog);
        assertEquals(40, ((GlobalSettings) LiteErp.getSettings("GLOBAL_SETTINGS")).getTableRowHeight());

        // a size moved and then cancelled is not taken
        dialog = open(settings(), "GLOBAL_SETTINGS");
        ((SeekBar) dialog.findViewById(R.id.font_size)).setProgress(GlobalSettings.FONT_SIZE_SMALL);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1.5f, ((GlobalSettings) LiteErp.getSettings("GLOBAL_SETTINGS")).getTableFontScale(), 0f);
    }

    @Test
    public void helpDialogs_aHiddenOneNoLongerShows_cancelKeepsTheStoredChoice() throws Exception {
        SettingsActivity activity = settings();
        AlertDialog dialog = open(activity, "HELP_ASSISTENCE_SETTINGS");
        CheckBox filters = helpRow(dialog, "FILTERS_HELP");
        assertTrue(filters.isChecked());
        filters.performClick();
        ok(dialog);
        // a change then cancelled is not kept
        dialog = open(activity, "HELP_ASSISTENCE_SETTINGS");
        helpRow(dialog, "ON_SHOW_HELP_JOURNAL").performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        activity = settings();
        assertFalse(helpRow(open(activity, "HELP_ASSISTENCE_SETTINGS"), "FILTERS_HELP").isChecked());
        AssistantDialogManager help = new AssistantDialogManager();
        boolean[] went = new boolean[1];
        assertNull(help.getDialog("FILTERS_HELP", activity, () -> went[0] = true));
        assertTrue(went[0]); // the caller goes on at once
        assertNotNull(help.getDialog("ON_SHOW_HELP_JOURNAL", activity, null));
    }

    @Test
    public void references_galleryFormSortingAndTheTreeFlags() throws Exception {
        AlertDialog dialog = open(settings(), "REFERENCE_SETTINGS");
        Spinner viewType = dialog.findViewById(com.obnoria.erp.R.id.view_type);
        Spinner sorting = dialog.findViewById(com.obnoria.erp.R.id.sorting_column);
        CheckBox ascending = dialog.findViewById(com.obnoria.erp.R.id.sorting_direction);
        assertEquals(0, viewType.getSelectedItemPosition());
        assertEquals(0, sorting.getSelectedItemPosition()); // _id
        assertTrue(ascending.isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.back_hierarchy_up)).isChecked());
        String plain = SQLiteHelper.addFiltersToSql("SELECT * FROM ref_products", "ref_products", true, null, null, "milk");

        viewType.setSelection(1);
        sorting.setSelection(2); // name
        ascending.setChecked(false);
        for (int id : new int[]{com.obnoria.erp.R.id.highlight_route_customers, R.id.back_hierarchy_up,
                R.id.show_parents_in_details, R.id.recursive_filter}) {
            ((CheckBox) dialog.findViewById(id)).toggle();
        }
        ok(dialog);

        Activity main = AppStart.launch();
        PreSellingReferencesSettings stored = LiteErp.getSettings("REFERENCE_SETTINGS");
        assertEquals("name", stored.getGallerySortingColumn());
        assertEquals(PreSellingReferencesSettings.DESC, stored.getGallerySortingDirection());
        assertTrue(stored.isHighlightRouteCustomers() && stored.isRecursiveFilter());
        assertFalse(stored.isBackHierarchyUp() || stored.isShowParentsInDetails());
        // the products tile opens the gallery; the filter also finds the groups of the rows found
        tap(main, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductsGalleryReference.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("view_type", -1));
        assertNotEquals(plain, SQLiteHelper.addFiltersToSql("SELECT * FROM ref_products", "ref_products", true, null, null, "milk"));
        dialog = open(settings(), "REFERENCE_SETTINGS");
        assertEquals(2, ((Spinner) dialog.findViewById(com.obnoria.erp.R.id.sorting_column)).getSelectedItemPosition());
        assertFalse(((CheckBox) dialog.findViewById(com.obnoria.erp.R.id.sorting_direction)).isChecked());
    }

    @Test
    public void productImages_folderAndThumbnailHeight_theImageDialogShowsAProductsPicture() throws Exception {
        SettingsActivity activity = settings();
        AlertDialog dialog = open(activity, "PRODUCT_IMAGES_SETTINGS");
        List<EditText> edits = new ArrayList<>();
        collectEdits(dialog.getWindow().getDecorView(), edits);
        EditText folder = edits.get(0);
        EditText height = edits.get(1);
        assertTrue(folder.getText().toString().endsWith("images/products"));
        assertEquals("100", height.getText().toString());
        File pictures = new File(activity.getFilesDir(), "pictures");
        pictures.mkdirs();
        try (InputStream in = activity.getResources().openRawResource(com.obnoria.erp.R.raw.sample_1)) {
            Files.copy(in, new File(pictures, "1.jpg").toPath());
        }
        folder.setText(pictures.getPath());
        height.setText(""); // refused: the dialog stays open and nothing is stored
        ok(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(100, ((ReferenceImageSettings) LiteErp.getSettings("PRODUCT_IMAGES_SETTINGS")).getRowMinHeight());
        height.setText("64");
        ok(dialog);
        assertFalse(dialog.isShowing());

        activity = settings();
        ReferenceImageSettings images = LiteErp.getSettings("PRODUCT_IMAGES_SETTINGS");
        assertEquals(64, images.getRowMinHeight());
        ReferenceImageDialog shown = new ReferenceImageDialog(activity, images);
        shown.show(cursorOfCode("1"));
        assertEquals(View.GONE, shown.findViewById(R.id.no_image_text).getVisibility());
        assertNotNull(((ImageView) shown.findViewById(R.id.imgvDetail)).getDrawable());
        shown.show(cursorOfCode("2")); // its picture lies only in the default folder
        assertEquals(View.VISIBLE, shown.findViewById(R.id.no_image_text).getVisibility());
    }

    @Test
    public void documentFlags_adminPasswordFromGlSettings_countDialogFieldsAndPaymentFlags() throws Exception {
        SettingsActivity activity = settings();
        SQLiteDatabase db = LiteErpOrmHelper.getInstance().getWritableDatabase();
        db.execSQL("DELETE FROM gl_settings WHERE code=?", new Object[]{"ADMIN_USER_PASS"});
        open(activity, "ORDER_DOCUMENT_SETTINGS");
        AlertDialog dialog = password("admin"); // no password in gl_settings: the code's default
        assertNotNull(flag(dialog, "CHECK_PHOTO")); // the demo user is not held to the LITE rules
        flag(dialog, "CREATE_ORDER_ONLY_FROM_ROUTE").setChecked(true);
        ok(dialog);

        dialog = open(activity, "ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS");
        assertFalse(flag(dialog, "code").isChecked());
        flag(dialog, "code").setChecked(true);
        ok(dialog);

        db.execSQL("INSERT INTO gl_settings (code, value) VALUES (?, ?)", new Object[]{"ADMIN_USER_PASS", "s3cret"});
        open(activity, "PAYMENT_DOCUMENT_SETTINGS");
        password("admin"); // the default no longer opens it
        assertEquals(activity.getString(R.string.entered_password_is_incorrect), lastMessage());
        open(activity, "PAYMENT_DOCUMENT_SETTINGS");
        dialog = password("s3cret");
        flag(dialog, "FORBID_DELETE_NOT_SEND").setChecked(true);
        ok(dialog);

        AppStart.launch();
        assertTrue(((OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS")).isCreateOrderOnlyFromRoute());
        assertTrue(((PaymentDocumentSettings) LiteErp.getSettings("PAYMENT_DOCUMENT_SETTINGS")).isForbidDeleteNotSend());
        // the count dialog's additional info now names the product code
        assertTrue(ProductsReferenceModel.isAdditionalDataSet());
        MatrixCursor product = new MatrixCursor(new String[]{"_id", "code", "name"});
        product.addRow(new Object[]{1, "A-77", "Milk"});
        product.moveToFirst();
        assertTrue(ProductsReferenceModel.getAdditionalInfoData(product).contains("A-77"));
    }

    @Test
    public void exchange_localAndRemote_tcpIpValues_badPortAndTimeoutRefused_dropboxSignInStarts() throws Exception {
        SettingsActivity exchange = group(settings(), "exchange");
        AlertDialog dialog = open(exchange, "EXCHANGE_LOCALE_SETTINGS");
        assertEquals(View.GONE, dialog.findViewById(R.id.radiogroup_exchange).getVisibility()); // TCP/IP only
        assertEquals("192.168.0.1", text(dialog, R.id.edit_address));
        assertEquals("8888", text(dialog, R.id.edit_port));
        edit(dialog, R.id.edit_address, "127.0.0.1");
        edit(dialog, R.id.edit_port, "9000");
        edit(dialog, R.id.edit_timeout, "15");
        edit(dialog, R.id.edit_documents_in_pack, "3");
        ok(dialog);

        dialog = open(exchange, "EXCHANGE_REMOTE_SETTINGS");
        edit(dialog, R.id.edit_port, "70000");
        edit(dialog, R.id.edit_timeout, "0");
        ((RadioGroup) dialog.findViewById(R.id.radiogroup_exchange)).check(R.id.radio_dropbox);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_dropbox).getVisibility());
        edit(dialog, R.id.edit_server_path, "/office");
        dialog.findViewById(R.id.button_connect).performClick();
        // Dropbox's own sign-in takes over; no real sign-in happens here
        Intent signIn = shadowOf(exchange).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        ok(dialog);
        String refused = ShadowToast.getTextOfLatestToast();
        assertTrue(refused, refused.contains(exchange.getString(R.string.port_value_is_invalid))
                && refused.contains(exchange.getString(R.string.timeout_value_is_invalid)));

        AppStart.launch();
        ExchangeSettings local = LiteErp.getSettings("EXCHANGE_LOCALE_SETTINGS");
        ExchangeSettings remote = LiteErp.getSettings("EXCHANGE_REMOTE_SETTINGS");
        assertEquals(9000, local.tcpIp.port);
        assertEquals(15, local.tcpIp.timeout);
        assertEquals(3, local.tcpIp.itemsInPackage);
        assertTrue(ExchangeFactory.createClient(local) instanceof PtpProtocol);
        assertEquals("127.0.0.1", ExchangeFactory.getDestinationString(local));
        assertEquals(8888, remote.tcpIp.port); // the refused values kept the stored ones
        assertEquals(60, remote.tcpIp.timeout);
        assertEquals("/office", remote.dropbox.serverPath);
        assertTrue(ExchangeFactory.createClient(remote) instanceof DropboxClient);
    }

    @Test
    public void resetTableColumns_theChosenTableReturnsToItsDefaults() throws Exception {
        SettingsActivity activity = settings();
        SQLiteDatabase db = LiteErpOrmHelper.getInstance().getWritableDatabase();
        db.execSQL("UPDATE column_settings SET width=999 WHERE \"table\" IN ('ref_customers', 'ref_products')");
        AlertDialog dialog = open(activity, "RESET_TABLES_SETTINGS");
        ListView tables = dialog.findViewById(R.id.help_dialogs_settings);
        View first = tables.getAdapter().getView(0, null, tables);
        assertEquals(activity.getString(com.obnoria.erp.R.string.reset_customer_reference),
                ((TextView) first.findViewById(R.id.text)).getText().toString());
        first.findViewById(R.id.show_status).performClick();
        ok(dialog);
        String changed = "SELECT count(*) FROM column_settings WHERE width=999 AND \"table\"=?";
        String defaults = "SELECT count(*) FROM column_settings WHERE \"table\"='ref_customers'";
        long end = System.currentTimeMillis() + 10_000;
        // the reset runs on a worker thread: it deletes the table's rows, then writes the defaults
        while (DatabaseUtils.longForQuery(db, changed, new String[]{"ref_customers"}) > 0
                || DatabaseUtils.longForQuery(db, defaults, null) == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertTrue(DatabaseUtils.longForQuery(db, defaults, null) > 0);
        assertTrue(DatabaseUtils.longForQuery(db, changed, new String[]{"ref_products"}) > 0); // not chosen
    }

    @Test
    public void printEntries_reachThePrintedDocumentsTags() throws Exception {
        SettingsActivity print = group(settings(), "print");
        AlertDialog dialog = open(print, "PRINT_ENTRIES_SETTINGS");
        edit(dialog, com.obnoria.erp.R.id.edit_company, " Acme Ltd ");
        edit(dialog, com.obnoria.erp.R.id.edit_address, "1 Main St");
        edit(dialog, com.obnoria.erp.R.id.edit_registration_number, "R-42");
        edit(dialog, com.obnoria.erp.R.id.edit_billing_information, "IBAN 7");
        edit(dialog, com.obnoria.erp.R.id.edit_comment, "Thanks");
        ok(dialog);

        AppStart.launch();
        DocumentChunk chunk = new DocumentChunk();
        Map<String, Object> doc = new HashMap<>();
        doc.put("customer_code", "C001");
        chunk.setTag("doc", doc);
        PreSellingChunkHelper.fillChunkWithSettings(chunk);
        Map<?, ?> we = (Map<?, ?>) chunk.getTags().get("we");
        assertEquals("Acme Ltd", we.get("company"));
        assertEquals("1 Main St|R-42|IBAN 7|Thanks",
                we.get("address") + "|" + we.get("registration") + "|" + we.get("billing") + "|" + we.get("comment"));
    }

    @Test
    public void about_demoUserWithoutLicenceFile_unreadableFileIsCorrupted_noLicenceIsMade() throws Exception {
        SettingsActivity activity = settings();
        File licence = new File(activity.getFilesDir(), LicenseManager.LICENSE_FILENAME);
        assertEquals(12, ((ListView) activity.findViewById(R.id.settingsItems)).getAdapter().getCount()); // demo: all
        AlertDialog about = open(activity, "INFO_SETTINGS");
        assertEquals("", text(about, R.id.licenseUser));
        assertEquals("", text(about, R.id.licenseType));
        assertEquals("", text(about, R.id.licenseExpiration));
        assertEquals("58", text(about, R.id.versionDb));
        assertEquals(View.INVISIBLE, about.findViewById(R.id.btn_remove).getVisibility()); // nothing to remove
        assertEquals(activity.getString(R.string.no_license_info), exchangeScreenMessage());
        assertEquals("DEMO_USER", LicenseHelper.getUserNameOrDemo());

        Files.write(licence.toPath(), new byte[128]);
        LiteErp.getEnvironment().reloadLicense();
        activity = settings();
        assertNull(LiteErp.getEnvironment().getLicense());
        assertEquals("", text(open(activity, "INFO_SETTINGS"), R.id.licenseUser));
        assertEquals(activity.getString(R.string.corrupted_license_info), exchangeScreenMessage());
        assertEquals(128, licence.length()); // left as it came; nothing wrote a licence
    }

    @Test
    public void officeSettings_preferencesXmlChangesTheStoredSettings_aMalformedFileChangesNothing() throws Exception {
        AppStart.launch();
        String xml = "<preferences>"
                + "<section name=\"references\"><setting name=\"view-type\" value=\"2\"/>"
                + "<setting name=\"recursive-filter\" value=\"true\"/></section>"
                + "<section name=\"document-order\"><setting name=\"check-photo\" value=\"TRUE\"/></section>"
                + "<section name=\"document-payment\"><setting name=\"forbid-edit-saved\" value=\"true\"/></section>"
                + "<section name=\"product-count-dialog-info-fields\"><setting name=\"name\" value=\"true\"/>"
                + "<setting name=\"no_such_column\" value=\"true\"/></section>"
                + "<section name=\"unknown\"><setting name=\"x\" value=\"1\"/></section></preferences>";
        LiteErp.getSettingsInstaller().installSettings(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String broken = "<preferences><section name=\"references\"><setting name=\"view-type\" value=\"0\"/>";
        assertThrows(Exception.class, () -> LiteErp.getSettingsInstaller()
                .installSettings(new ByteArrayInputStream(broken.getBytes(StandardCharsets.UTF_8))));

        AppStart.launch();
        PreSellingReferencesSettings references = LiteErp.getSettings("REFERENCE_SETTINGS");
        assertEquals(2, references.getProductsViewType());
        assertTrue(references.isRecursiveFilter());
        assertTrue(references.isBackHierarchyUp()); // not in the file: unchanged
        assertTrue(((OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS")).isCheckPhoto());
        assertTrue(((PaymentDocumentSettings) LiteErp.getSettings("PAYMENT_DOCUMENT_SETTINGS")).isForbidEditSaved());
        assertTrue(((OrderProductCountDialogSettings) LiteErp.getSettings("ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS"))
                .getSettingsItem("name").getBoolStatus());
        // the References screen opens on the paged gallery the office set
        Spinner viewType = open(settings(), "REFERENCE_SETTINGS").findViewById(com.obnoria.erp.R.id.view_type);
        assertEquals(2, viewType.getSelectedItemPosition());
    }

    // ------------------------------------------------------------------ helpers
    /** Taps a settings group; returns the settings screen it opens. */
    private static SettingsActivity group(SettingsActivity activity, String id) {
        open(activity, id);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void edit(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Opens the exchange screen from the main menu (the tile before Settings); the message it shows first. */
    private static String exchangeScreenMessage() throws Exception {
        Activity main = AppStart.launch();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, ExchangeService.class),
                Robolectric.buildService(ExchangeService.class).create().get().onBind(null));
        tap(main, ((GridView) main.findViewById(R.id.menu)).getAdapter().getCount() - 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity exchange = Robolectric.buildActivity(PalmOrderClientActivity.class, intent).setup().get();
        AppStart.waitUntilCreated(exchange);
        // Robolectric's showDialog calls only onCreateDialog(int); the screen builds its dialogs in
        // onCreateDialog(int, Bundle), as Android calls it
        Integer shown = shadowOf(exchange).getLastShownDialogId();
        AlertDialog dialog = ReflectionHelpers.callInstanceMethod(exchange, "onCreateDialog",
                ClassParameter.from(int.class, shown), ClassParameter.from(Bundle.class, null));
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static CheckBox helpRow(AlertDialog dialog, String key) {
        ListView list = dialog.findViewById(R.id.help_dialogs_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (key.equals(row.getTag())) {
                return row.findViewById(R.id.show_status);
            }
        }
        throw new AssertionError("no help row " + key);
    }

    private static void collectEdits(View view, List<EditText> edits) {
        if (view instanceof EditText) {
            edits.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEdits(((ViewGroup) view).getChildAt(i), edits);
            }
        }
    }

    private static CheckBox flag(AlertDialog dialog, String key) {
        return ((View) dialog.findViewById(R.id.items)).findViewWithTag(key);
    }

    /** Enters the admin password into the dialog that asks for it; returns the dialog shown next. */
    private static AlertDialog password(String text) {
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.edit_box)).setText(text);
        ok(ask);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String lastMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static Cursor cursorOfCode(String code) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "code"});
        cursor.addRow(new Object[]{1, code});
        cursor.moveToFirst();
        return cursor;
    }

    private static void tap(Activity main, int tile) {
        GridView menu = main.findViewById(R.id.menu);
        menu.performItemClick(menu.getAdapter().getView(tile, null, menu), tile, tile);
    }


    /** Starts the app and taps the main menu's Settings tile (the last one). */
    static SettingsActivity settings() throws Exception {
        Activity main = AppStart.launch();
        tap(main, ((GridView) main.findViewById(R.id.menu)).getAdapter().getCount() - 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return (SettingsActivity) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps the entry of the settings screen or group with this id; returns the dialog it shows. */
    static AlertDialog open(SettingsActivity activity, String id) {
        ListView list = activity.findViewById(R.id.settingsItems);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String itemId = item instanceof SettingsDescription ? ((SettingsDescription) item).getId()
                    : ((SettingsGroup) item).getId();
            if (itemId.equals(id)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no settings entry " + id);
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
