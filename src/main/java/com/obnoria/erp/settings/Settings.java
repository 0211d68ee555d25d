package com.obnoria.erp.settings;

import android.app.Activity;

/**
 * A settings screen whose data is stored under a key. It is not Serializable itself: the concrete
 * classes declare it, so the activity, dialog and layout fields of their non-serializable bases
 * stay out of the stored bytes.
 */
public interface Settings {

    String getId();

    void setId(String id);

    /**
     * Loads the stored data, or the defaults when nothing is stored.
     */
    void retrieveSettingsData();

    void save();

    void showSettings(Activity activity);

    int getSettingsTitle();

    /**
     * Admin settings are opened only after the admin password is entered.
     */
    boolean isAdminSettings();

    /**
     * Receives the result of a permission request that the settings made while shown. Settings
     * that never ask for a permission have nothing to do here.
     */
    default void onRequestPermissionsResult(int requestCode, int[] grantResults) {
    }
}
