package com.obnoria.erp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.GlobalSettings;
import com.obnoria.erp.settings.SettingsDescription;
import com.obnoria.erp.settings.SettingsGroup;
import com.obnoria.erp.widgets.tabletree.TableTreeStyle;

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

        // shown again as stored; a row height that is no number keeps the stored one
        dialog = open(settings(), "GLOBAL_SETTINGS");
        assertTrue(((CheckBox) dialog.findViewById(R.id.debug_mode)).isChecked());
        assertEquals(GlobalSettings.FONT_SIZE_EXTRA_LARGE, ((SeekBar) dialog.findViewById(R.id.font_size)).getProgress());
        ((EditText) dialog.findViewById(R.id.row_height)).setText("x");
        ok(dialog);
        assertEquals(40, ((GlobalSettings) LiteErp.getSettings("GLOBAL_SETTINGS")).getTableRowHeight());
    }

    // ------------------------------------------------------------------ helpers

    private static String MainMenuName() {
        return com.obnoria.erp.configuration.preselling.activities.MainMenu.class.getName();
    }

    /** Starts the app and taps the main menu's Settings tile (the last one). */
    static SettingsActivity settings() throws Exception {
        Activity main = AppStart.launch();
        GridView menu = main.findViewById(R.id.menu);
        int last = menu.getAdapter().getCount() - 1;
        menu.performItemClick(menu.getAdapter().getView(last, null, menu), last, last);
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
