/*
 * Shows a read-only about dialog with the license holder, registration info, license type, expiry,
 * database and app versions, and lets the user remove the installed license. showSettings resolves
 * the app version and loads the current license from the environment. It then inflates the layout,
 * wires the remove button and fills the views through updateView, and only then shows the dialog.
 * Removing the license deletes the license file, refreshes the open dialog, reloads the
 * environment's license and reinitialises the GPS service. Nothing is persisted: save and setId do
 * nothing, and getId returns null.
 */
package com.obnoria.erp.configuration.preselling.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.GpsSettings;
import com.obnoria.erp.settings.Settings;

import java.io.File;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoSettings implements Serializable, Settings {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(InfoSettings.class);

    /**
     * Assigned when the dialog is shown; the remove-license flow reads its context and dismisses
     * it.
     */
    private AlertDialog alertDialog;
    private Activity context;
    private View layout_2;
    private License license;
    private String versionName;

    public int getSettingsTitle() {
        return R.string.info_settings_title;
    }

    @Override
    public void save() {

    }

    @Override
    public void retrieveSettingsData() {
        license = LiteErp.getEnvironment().getLicense();
    }

    @Override
    public void showSettings(Activity context) {

        this.context = context;
        try {
            // The version is resolved before the views are filled because updateView writes it
            // into the versionApp field.
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to get version number", e);
            versionName = "unknown";
        }
        retrieveSettingsData();

        layout_2 = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_about_program, null);
        // The button listener is attached before the dialog exists but reads alertDialog, which is
        // assigned only by builder.show below; a click can only happen once the dialog is visible.
        initializeViews();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout_2);
        builder.setTitle(getSettingsTitle());
        builder.setPositiveButton(android.R.string.ok, null);

        updateView();

        alertDialog = builder.show();
    }

    /**
     * Shared by both buttons of the confirmation dialog; only the positive button acts, so
     * choosing no just closes the confirmation.
     */
    private final DialogInterface.OnClickListener dialogRemoveLicenseClickListener = (dialog, which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            File licenseFile = new File(LiteErp.getAppContext().getFilesDir() + "/LiteErp.license");
            // When no license file exists, nothing happens and the about dialog stays open.
            if (licenseFile.exists()) {
                licenseFile.delete();
                // The license is re-read and the views refreshed first. Then the environment's
                // license is reloaded and the GPS service is reinitialised with the activity
                // stored by showSettings.
                retrieveSettingsData();
                updateView();
                LiteErp.getEnvironment().reloadLicense();
                // gps initialize
                GpsSettings gpsSettings = (GpsSettings) LiteErp.getSettings("GPS_SETTINGS");
                gpsSettings.reinitGpsService(context);

                alertDialog.dismiss();
            }
        }
    };

    private void updateView() {

        ((TextView) layout_2.findViewById(R.id.licenseUser)).setText(license != null ? license.getUserName() : "");
        ((TextView) layout_2.findViewById(R.id.licenseInfo)).setText(license != null ? license.getRegistrationInfo() : "");

        String licenseType = "";
        // A license type other than FULL, MEDIUM or LITE leaves the type text empty.
        if (license != null) {
            if (license.getType() == LicenseType.FULL) {
                licenseType = layout_2.getContext().getString(R.string.license_type_full);
            } else if (license.getType() == LicenseType.MEDIUM) {
                licenseType = layout_2.getContext().getString(R.string.license_type_medium);
            } else if (license.getType() == LicenseType.LITE) {
                licenseType = layout_2.getContext().getString(R.string.license_type_lite);
            }
        }

        ((TextView) layout_2.findViewById(R.id.licenseType)).setText(license == null ? "" : licenseType);

        String licenseExpirationStr = "";
        if (license != null) {
            // An expiry of 0 is shown as unlimited; any other value is formatted as a
            // day-month-year date.
            if (license.getExpiredDate() == 0) {
                licenseExpirationStr = layout_2.getContext().getString(com.obnoria.erp.R.string.unlimited);
            } else {
                licenseExpirationStr = Utils.getStringDate_D_M_Y(license.getExpiredDate());
            }
        }

        ((TextView) layout_2.findViewById(R.id.licenseExpiration)).setText(licenseExpirationStr);
        ((TextView) layout_2.findViewById(R.id.versionDb)).setText(String.valueOf(58));
        ((TextView) layout_2.findViewById(R.id.versionApp)).setText(versionName);
        ((TextView) layout_2.findViewById(R.id.sitePO)).setText(Utils.getUnderLineText("www.product-site.example"));


        // The remove button is visible only while a license is loaded; INVISIBLE keeps its space
        // in the layout.
        layout_2.findViewById(R.id.btn_remove).setVisibility(license != null ? View.VISIBLE : View.INVISIBLE);

    }

    private void initializeViews() {

        layout_2.findViewById(R.id.btn_remove).setOnClickListener(view -> {
            new AlertDialog.Builder(alertDialog.getContext()).setMessage(com.obnoria.erp.R.string.delete_license_confirmation)
                    .setPositiveButton(R.string.yes, dialogRemoveLicenseClickListener)
                    .setNegativeButton(R.string.no, dialogRemoveLicenseClickListener).show();
        });
    }

    @Override
    public boolean isAdminSettings() {
        return false;
    }

    @Override
    public String getId() {
        // getId returns null and setId ignores its argument, so this settings object carries no
        // identifier.
        return null;
    }

    @Override
    public void setId(String id) {

    }

}
