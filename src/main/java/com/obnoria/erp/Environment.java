/*
 * Per-process holder for the app's configuration, database helper, session and license, plus
 * helpers that launch activities. setConfiguration must run before getConfiguration or
 * getOrmHelper return anything but null, because it is the only place those fields are set. The
 * license is read lazily from the app's files directory and cached until reloadLicense clears it.
 */
package com.obnoria.erp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnoria.erp.configuration.Configuration;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseManager;
import com.obnoria.erp.notify.SystemNotifier;

import java.io.FileNotFoundException;

public class Environment {

    private LiteErpOrmHelper ormHelper;

    private Configuration configuration;

    private final Session session;

    public Environment() {
        this.session = new Session();
    }

    public void setConfiguration(Configuration configuration) {
        // The static database version is set before the helper is constructed, so the helper is
        // built with this configuration's version.
        this.configuration = configuration;

        //Settings database version
        LiteErpOrmHelper.DATABASE_VERSION = configuration.getDatabaseVersion();

        //Creating database to save and load data
        ormHelper = new LiteErpOrmHelper(LiteErp.getAppContext());
    }

    public Configuration getConfiguration(){
        return configuration;
    }

    public Session getSession() {
        return session;
    }

    private License license;

    public License getLicenseOrThrow() throws FileNotFoundException, LicenseManager.LicenseException {
        // Read failures propagate to the caller; license stays null on failure, so the next call
        // reads the file again.
        if (license == null) {
            LicenseManager licenseManager = new LicenseManager();
            license = licenseManager.readLicense(LiteErp.getAppContext().getFilesDir());
        }

        return license;
    }

    public synchronized void reloadLicense() {
        // Clearing the cache forces getLicense to reread the file; if that fails, license stays
        // null and message 1 is still sent.
        license = null;

        //Reloading the license
        getLicense();

        //Sending notification to display message in UI
        SystemNotifier.getInstance().sendMessage(1);
    }

    public synchronized License getLicense() {
        if (license == null) {
            try {
                LicenseManager licenseManager = new LicenseManager();
                license = licenseManager.readLicense(LiteErp.getAppContext().getFilesDir());
            } catch (FileNotFoundException | LicenseManager.LicenseException e) {
                // Errors become a null result and leave the cache empty, so a later call retries
                // the read.
                return null;
            }
        }

        return license;
    }

    public void startActivity(Class<?> startActivityClass, Context callingContext, Bundle bundle) {
        Context context = callingContext;
        Intent intent = null;

        // A null context falls back to the application context and starts the activity in a new
        // task.
        if (context == null) {
            context = LiteErp.getAppContext();
            intent = new Intent(context, startActivityClass);

            // Required when starting an activity from a non-activity context
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(context, startActivityClass);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }

    public void startActivityForResult(Class<?> startActivityClass, Activity activity, int request, Bundle bundle) {
        Activity fromActivity = activity;

        Intent intent = new Intent(fromActivity, startActivityClass);
        // The request code travels both as this extra and as the result request code; a bundle key
        // named request_code added below would overwrite the extra.
        intent.putExtra("request_code", request);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        fromActivity.startActivityForResult(intent, request);
    }

    public LiteErpOrmHelper getOrmHelper() {
        return ormHelper;
    }
}
