package com.obnoria.service.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicePreferences {

    final private static Logger logger = LoggerFactory.getLogger(ServicePreferences.class);
    private static final String PREF_ENABLED = "PREF_ENABLED";
    private static final String PREF_INTERVAL = "PREF_INTERVAL";
    private static final String PREF_ON_MINUTES = "PREF_ON_MINUTES";
    private static final String PREF_OFF_MINUTES = "PREF_OFF_MINUTES";
    private static final String PREF_LOGIN = "PREF_LOGIN";
    private static final String PREF_PASSWORD = "PREF_PASSWORD";
    private static final String PREF_USER_AGENT = "PREF_USER_AGENT";
    private static final String PREF_SEND_INTERVAL = "PREF_SEND_INTERVAL";
    private static final String PREF_SEND_URL = "PREF_SEND_URL";
    private static final String PREF_USE_INTERNET_TIME = "PREF_USE_DEVICE_TIME";
    private static final String PREF_RESTART_INTERVAL = "PREF_RESTART_INTERVAL";

    private final Context context;
    private Settings settings;

    public ServicePreferences(Context context) {
        this.context = context;
    }

    public synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            settings.enabled = preferences.getBoolean(PREF_ENABLED, settings.enabled);
            settings.interval = preferences.getInt(PREF_INTERVAL, settings.interval);
            settings.onMinutes = preferences.getInt(PREF_ON_MINUTES, settings.onMinutes);
            settings.offMinutes = preferences.getInt(PREF_OFF_MINUTES, settings.offMinutes);
            settings.login = preferences.getString(PREF_LOGIN, settings.login);
            settings.password = preferences.getString(PREF_PASSWORD, settings.password);
            settings.userAgent = preferences.getString(PREF_USER_AGENT, settings.userAgent);
            settings.sendInterval = preferences.getInt(PREF_SEND_INTERVAL, settings.sendInterval);
            settings.sendUrl = preferences.getString(PREF_SEND_URL, settings.sendUrl);
            settings.useInternetTime = preferences.getBoolean(PREF_USE_INTERNET_TIME, settings.useInternetTime);
            settings.restartInterval = preferences.getInt(PREF_RESTART_INTERVAL, settings.restartInterval);
        }

        return settings;
    }

    public synchronized void setSettings(Settings settings) {
        this.settings = settings;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ENABLED, settings.enabled);
        editor.putInt(PREF_INTERVAL, settings.interval);
        editor.putInt(PREF_ON_MINUTES, settings.onMinutes);
        editor.putInt(PREF_OFF_MINUTES, settings.offMinutes);
        editor.putString(PREF_LOGIN, settings.login);
        editor.putString(PREF_PASSWORD, settings.password);
        editor.putString(PREF_USER_AGENT, settings.userAgent);
        editor.putInt(PREF_SEND_INTERVAL, settings.sendInterval);
        editor.putString(PREF_SEND_URL, settings.sendUrl);
        editor.putBoolean(PREF_USE_INTERNET_TIME, settings.useInternetTime);
        editor.putInt(PREF_RESTART_INTERVAL, settings.restartInterval);

        boolean saved = editor.commit();
        if (!saved) logger.error("Failed to save preferences");
    }

    public void clearPreferences() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }
}
