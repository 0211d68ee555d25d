package com.obnoria.erp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.erp.AppStart;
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
import com.obnoria.erp.widgets.tabletree.TableTreeStyle;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
        assertEquals(MainMenuName(), restart.getComponent().getClassName());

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
        height.setText("64");
        ok(dialog);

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
        LiteErpOrmHelper.getInstance().getWritableDatabase()
                .execSQL("UPDATE gl_settings SET value=? WHERE code=?", new Object[]{"s3cret", "ADMIN_USER_PASS"});
        open(activity, "ORDER_DOCUMENT_SETTINGS");
        password("admin"); // the code's default no longer opens it
        assertEquals(activity.getString(R.string.entered_password_is_incorrect), lastMessage());
        open(activity, "ORDER_DOCUMENT_SETTINGS");
        AlertDialog dialog = password("s3cret");
        flag(dialog, "CREATE_ORDER_ONLY_FROM_ROUTE").setChecked(true);
        ok(dialog);

        dialog = open(activity, "ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS");
        assertFalse(flag(dialog, "code").isChecked());
        flag(dialog, "code").setChecked(true);
        ok(dialog);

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

    // ------------------------------------------------------------------ helpers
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


    private static String MainMenuName() {
        return com.obnoria.erp.configuration.preselling.activities.MainMenu.class.getName();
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
