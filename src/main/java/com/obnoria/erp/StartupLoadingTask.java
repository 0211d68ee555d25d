/*
 * Performs application startup: it creates the configuration class named in a string resource,
 * registers it with the environment, opens the database, initialises metadata, layout aliases, SQL
 * tables and column and filter settings, and downloads resources when the settings table did not
 * exist before. As an AsyncTask, that work runs in doInBackground while a progress dialog shows
 * unless silent is set. onPostExecute then restarts GPS tracking, closes the dialog and hands the
 * result code to the listener passed as the single execute argument. executeOnCurrentThread does
 * the same two steps synchronously without dialog or listener.
 */
package com.obnoria.erp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obnoria.erp.configuration.Configuration;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.settings.GpsSettings;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Задача на старте приложения: загрузка конфигурации, инициализация таблиц и запуск GPS-слежения.
 * При первом запуске (нет таблицы настроек) загружаются ресурсы конфигурации.
 */
public class StartupLoadingTask extends AsyncTask<Object,Void,Integer>
{
    private static final Logger logger = LoggerFactory.getLogger(StartupLoadingTask.class);

    /**
     * Result codes handed to Listener.onFinished.
     */
    private static final int SUCCESS_LOADED = 0;
    private static final int ERROR_CREATING_CONFIGURATION_CLASS = 100;
    private static final int ERROR_LOADING_METADATA = 101;

    /**
     * The constructor casts the given context to Activity, so any other context throws
     * ClassCastException; the progress dialog is shown on it.
     */
    private final Activity context;
    private ProgressDialog progressDialog;
    private Listener listener;

    /**
     * Must be set before execute, because onPreExecute reads it to decide on showing the dialog
     * and onPostExecute reads it again to dismiss it.
     */
    private boolean silent;

    public StartupLoadingTask(Context context)
    {
        this.context = (Activity) context;
    }

    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    @Override
    protected void onPreExecute()
    {
        if(!silent)
            progressDialog = ProgressDialog.show(context, "", LiteErp.getResourceString(com.obnoria.erp.liteerp.R.string.launching_application));
    }

    @Override
    protected Integer doInBackground(Object... params)
    {
        //Параметров должен быть 1 - listener
        if(params.length != 1) {
            // With a wrong argument count the listener stays null, so configuration still runs but
            // no result is reported.
            logger.warn("Parameters expected: " + Listener.class.getSimpleName());
        } else {
            listener = (Listener) params[0];
        }
        return launchConfiguration();
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // GPS tracking is restarted whatever the result code, including after a
        // configuration-class error.
        launchGpsTracking();

        if(!silent)
            Utils.dismissProgressDialog(progressDialog);

        if(listener != null)
            listener.onFinished(result);
    }

    public interface Listener
    {
        void onFinished(int result);
    }

    /**
     * Runs on the caller's thread with no dialog and drops the result code; GPS is restarted even
     * when configuration failed.
     */
    public void executeOnCurrentThread()
    {
        launchConfiguration();
        launchGpsTracking();
    }

    /**
     * Only class creation failures become a return code; later steps throw instead. Example: a
     * resource naming a class that does not implement Configuration raises ClassCastException,
     * caught here, giving 100.
     */
    private int launchConfiguration()
    {
        logger.info("Loading configuration");

        String className = context.getResources().getString(com.obnoria.erp.liteerp.R.string.conf_classname);
        try
        {
            Configuration configuration = (Configuration) Class.forName(className).newInstance();
            LiteErp.getEnvironment().setConfiguration(configuration);
        }
        catch (ClassNotFoundException e)
        {
            logger.error("Configuration class not found");
            // Walks the class loader chain up to the null parent so the log lists every loader in
            // that chain.
            ClassLoader cl = this.getClass().getClassLoader();
            while (cl != null) {
                logger.error("====> class loader: {}", cl.getClass());
                cl = cl.getParent();
            }
            logger.error("Configuration class is not found, e");
            return ERROR_CREATING_CONFIGURATION_CLASS;
        }
        catch (InstantiationException e)
        {
            logger.error("Configuration class instantiation error");
            return ERROR_CREATING_CONFIGURATION_CLASS;
        }
        catch (IllegalAccessException e)
        {
            logger.error("Configuration class illegal access error");
            return ERROR_CREATING_CONFIGURATION_CLASS;
        }
        catch (ClassCastException e)
        {
            logger.error("Configuration class isn't instance of {}", Configuration.class.getName());
            return ERROR_CREATING_CONFIGURATION_CLASS;
        }

        // Opened only after the configuration is registered and before the settings-table check.
        LiteErp.getApplication().openDatabase();
        Environment environment = LiteErp.getEnvironment();

        environment.getConfiguration().initMetadata(context);
        environment.getConfiguration().initLayoutAliases();

        //Определение первый это запуск или нет
        boolean exists = isDatabaseExists();
        // The existence flag was taken before these init calls, so it reflects the database as
        // found at this start.
        try
        {
            environment.getConfiguration().initSqlTables();
            environment.getConfiguration().initDefaultColumnSettings();
            environment.getConfiguration().initFastFilterSettings();
        }
        catch (SQLException e)
        {
            // Wrapped unchecked, so on the AsyncTask path an SQL failure propagates out of
            // doInBackground rather than becoming a result code.
            throw new IllegalStateException(e);
        }

        if(!exists)
        {
            environment.getConfiguration().downloadResources();
        }

        return SUCCESS_LOADED;
    }

    private boolean isDatabaseExists()
    {
        // The vl_settings table serves as the marker that an earlier launch already set up the
        // database.
        return SQLiteHelper.isTableExist("vl_settings");
    }

    private void launchGpsTracking()
    {
        // The object stored under GPS_SETTINGS is cast to GpsSettings, and the service is
        // reinitialised with the activity as context.
        GpsSettings gpsSettings = (GpsSettings) LiteErp.getSettings("GPS_SETTINGS");
        gpsSettings.reinitGpsService(context);
    }
}
