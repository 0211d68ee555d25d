/*
 * Application subclass that creates one Environment at startup and exposes it, the loaded settings
 * and the foreground activity through a static instance. onCreate logs the version and installs a
 * crash handler. openDatabase must then be called to create the ORM helper and to load or create
 * ApplicationSettings, and onTerminate saves those settings and tears everything down. Activities
 * report themselves through setCurrentActivity, activityResumed and activityPaused.
 */
package com.obnoria.erp;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.obnoria.erp.configuration.Configuration;
import com.obnoria.erp.data.ApplicationSettings;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.managers.SerializeModelManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds environment information and acts as a gate to this information
 */
public class LiteERPApplication extends MultiDexApplication {
    private static final Logger logger = LoggerFactory.getLogger(LiteERPApplication.class);
    /**
     * Captured when the class loads, before onCreate replaces the default handler, so the lambda
     * below delegates to the previous handler rather than to itself.
     */
    private static final Thread.UncaughtExceptionHandler nativeUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static LiteERPApplication instance;
    private ApplicationSettings appSettings;
    private Environment environment;
    private Activity currentActivity = null;
    private boolean activityVisible;

    @Override
    public void onCreate() {
        final PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry for the app itself aborts startup as an unchecked exception.
            throw new IllegalStateException(e);
        }

        logger.info("Creating application: v. {}, Android SDK {}", packageInfo.versionName, Build.VERSION.SDK_INT);

        // getInstance returns null until this point and again after onTerminate.
        instance = this;
        environment = new Environment();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            logger.error("Unhandled exception", throwable);
            nativeUncaughtExceptionHandler.uncaughtException(thread, throwable);
        });

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Saving objects before terminating the app
        SerializeModelManager.serializeObjToFile(appSettings);

        // Releasing the database connection
        LiteErpOrmHelper.releaseNewHelper();
        // Once these are cleared, getInstance returns null.
        appSettings = null;
        environment = null;
        instance = null;

        super.onTerminate();
    }

    public void openDatabase() {
        //Initializing ormHelper
        LiteErpOrmHelper.createInstance(getApplicationContext());

        // Getting app settings from file
        appSettings = SerializeModelManager.getDeserializedObjFromFile(ApplicationSettings.class);
        // When deserialization yields null, a fresh default ApplicationSettings is used.
        if(appSettings == null) {
            appSettings = new ApplicationSettings();
        }
    }

    public static LiteERPApplication getInstance(){
        return instance;
    }

    public Configuration getConfiguration(){
        // Null until Environment.setConfiguration has been called.
        return environment.getConfiguration();
    }

    public ApplicationSettings getApplicationSettings(){
        return appSettings;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public boolean isDataLoaded(){
        // True whenever LiteErpOrmHelper holds a static instance, whether or not appSettings was
        // loaded.
        return LiteErpOrmHelper.getInstance() != null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
        // Visibility is a single flag set by whichever activity reported last, not a count across
        // activities.
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }
}
