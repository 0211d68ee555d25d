/*
 * Base for settings edited in a custom XML layout inside an AlertDialog instead of the generated
 * model dialog. Subclasses supply the layout, fill its views in initViews, and read them back in
 * onOkClicked. OK then persists through save, and Cancel calls restorePreviousSettings.
 */
package com.obnoria.erp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class DialogSaveSettings extends DynamicSettings {

    /**
     * Holds the inflated views, so onOkClicked reads the same widgets that initViews filled.
     */
    protected ViewGroup layout;

    @Override
    public void showSettings(Activity activity) {
        this.activity = activity;
        final LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because AlertDialog becomes its container.
        layout = (ViewGroup) layoutInflater.inflate(getLayout(), null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(layout);
        builder.setTitle(getSettingsTitle());
        // onOkClicked runs before save, so the values read from the views are what gets persisted.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            onOkClicked();
            save();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            restorePreviousSettings();
        });
        // The views are filled before the dialog is shown, so the user never sees empty fields.
        initViews(layout);
        builder.show();
    }

    protected void restorePreviousSettings() {
    }

    protected void onOkClicked() {
    }

    protected abstract void initViews(ViewGroup layout);

    protected abstract int getLayout();

    @Override
    public Class<?> getSettingsClass() {
        return null;
    }
}
