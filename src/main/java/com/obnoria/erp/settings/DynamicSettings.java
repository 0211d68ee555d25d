/*
 * Base for settings objects stored under a string key in the settings model. retrieveSettingsData
 * loads the stored object for the key and copies it in through fillWithData, or falls back to
 * fillDefaultData when nothing is stored. save writes this object back through the settings
 * manager, and showSettings opens a ModelEditDialog generated from getSettingsClass whose OK
 * button saves.
 */
package com.obnoria.erp.settings;

import android.app.Activity;
import android.content.Context;

import com.obnoria.erp.data.SettingsTable;
import com.obnoria.erp.dialogs.ModelEditDialog;
import com.obnoria.erp.helpers.LiteErp;

public abstract class DynamicSettings implements Settings {
    protected Activity activity;
    protected ModelEditDialog<DynamicSettings> dialog;
    protected String settingsKey;

    @Override
    public void save() {
        // Passes this whole object, so every field a subclass keeps is what gets stored.
        LiteErp.getConfiguration().getSettingsManager().getSettingsModel().saveSettingsItem(this);
    }

    @Override
    public boolean isAdminSettings() {
        return false;
    }

    @Override
    public String getId() {
        return settingsKey;
    }

    @Override
    public void setId(String settingsKey) {
        this.settingsKey = settingsKey;
    }

    /**
     * Retrieve data from database and fill this model with this data
     */
    @Override
    public void retrieveSettingsData() {
        // Looks up by getId, so setId must have been called first.
        SettingsTable settings = LiteErp.getConfiguration().getSettingsManager().getSettingsModel().getSettingsByKey(getId());
        if (settings == null) {
            fillDefaultData();
            return;
        }
        // Despite its name, getSettingsAsBytes returns a Settings object, which is handed to the
        // subclass's fillWithData.
        Settings settingsData = settings.getSettingsAsBytes();
        // A missing row and a row without data both end in defaults. Subclasses may still receive
        // a null argument if they call fillWithData themselves.
        if (settingsData == null) {
            fillDefaultData();
            return;
        }
        fillWithData(settingsData);
    }

    @Override
    public void showSettings(Activity activity) {
        this.activity = activity;
        @SuppressWarnings("unchecked")
        Class<DynamicSettings> settingsClass = (Class<DynamicSettings>) getSettingsClass();
        dialog = new ModelEditDialog<>(activity, settingsClass);
        dialog.setTitle(this.activity.getString(getSettingsTitle()));
        dialog.setModelDialogData(this);
        // Only OK persists. Closing the dialog any other way leaves storage untouched.
        dialog.SetClickOkListener(view -> save());
        dialog.showDialog();
    }

    /**
     * Returns null until showSettings has set the activity.
     */
    public Context getContext() {
        return activity;
    }

    protected abstract void fillDefaultData();

    protected abstract void fillWithData(Settings settngs);

    public abstract Class<?> getSettingsClass();

    @Override
    public abstract int getSettingsTitle();

}
