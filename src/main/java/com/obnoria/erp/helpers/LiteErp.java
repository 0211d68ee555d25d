/*
 * Static shortcuts to the running application's singletons: context, environment, configuration,
 * ORM connection, session, settings and resources. Each call starts again from
 * LiteERPApplication.getInstance() and caches nothing, so results follow whatever the application
 * currently holds. The methods only work once the application instance and its configuration
 * exist.
 */
package com.obnoria.erp.helpers;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.Environment;
import com.obnoria.erp.LiteERPApplication;
import com.obnoria.erp.Session;
import com.obnoria.erp.configuration.Configuration;
import com.obnoria.erp.configuration.NameAliases;
import com.obnoria.erp.data.ApplicationSettings;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.managers.MetadataManager;
import com.obnoria.erp.settings.Settings;
import com.obnoria.erp.settings.SettingsLoader;

public class LiteErp {
    /**
     * Platform line separator, for example "\n" on Android.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static ConnectionSource getOrmConnectionSource() {
        return getEnvironment().getOrmHelper().getConnectionSource();
    }

    public static LiteERPApplication getApplication() {
        LiteERPApplication app = LiteERPApplication.getInstance();
        return app;
    }

    public static Context getAppContext() {
        // The application object is itself the Context, so no separate lookup is needed.
        LiteERPApplication app = getApplication();
        return app;
    }

    public static Environment getEnvironment() {
        LiteERPApplication app = getApplication();
        return app.getEnvironment();
    }

    public static Configuration getConfiguration() {
        LiteERPApplication app = getApplication();
        return app.getConfiguration();
    }

    public static MetadataManager getMetadataManager() {
        Configuration env = getConfiguration();
        return env.getMetadataManager();
    }

    public static ApplicationSettings getApplicationSettings() {
        LiteERPApplication app = getApplication();
        return app.getApplicationSettings();
    }

    public static Session getSession() {
        Environment env = getEnvironment();
        return env.getSession();
    }

    /**
     * The result type is inferred from the caller's assignment or cast; a settings name of another
     * class fails with a ClassCastException at the call site.
     */
    public static <T extends Settings> T getSettings(String settingsName){
        return getConfiguration().getSettingsManager().getSettingsInstance(settingsName);
    }

    public static Dao<EmptyTable, Long> getDao(Class<? extends EmptyTable> clazz) {
        // Goes through the table's DAO wrapper in the ORM manager and returns the ORMLite Dao it
        // holds.
        return getConfiguration().getOrmManager().getTableDaoInstance(clazz).getDao();
    }

    public static String getResourceString(int resId) {
        return getAppContext().getResources().getString(resId);
    }

    public static SettingsLoader getSettingsInstaller() {
        return getConfiguration().getSettingsInstaller();
    }

    public static NameAliases getNameAliases() {
        return getConfiguration().getNameAliases();
    }
}
