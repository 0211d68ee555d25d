package com.obnoria.service.gps;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.obnoria.erp.notify.NotifierMessage;
import com.obnoria.erp.settings.GpsSettings;
import com.obnoria.erp.notify.SystemNotifier;
import com.obnoria.gpstracking.R;
import com.obnoria.helper.GpsHelper;
import com.obnoria.helper.TimeHelper;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Foreground service that tracks the device: it takes fixes from the GPS and network providers
 * every {@link Settings#interval} seconds, corrects their time by the Internet time when
 * {@link Settings#useInternetTime} is set, appends them to {@code log.gps} in the files folder and
 * sends that file to {@link Settings#sendUrl} every {@link Settings#sendInterval} minutes.
 * <p>
 * Alarms start and stop it at the on/off minutes of the day and re-check it every
 * {@link Settings#restartInterval} minutes; they work from the settings saved by
 * {@link #scheduleAlarmTasks}, so they also work after the process was killed.
 */
public class GpsTrackerService extends Service {
    private final static Logger logger = LoggerFactory.getLogger(GpsTrackerService.class);

    private static final String ACTION_START = "com.obnoria.service.gps.START";
    private static final String ACTION_ALARM = "com.obnoria.service.gps.ALARM";
    private static final String EXTRA_SETTINGS = "settings";
    private static final String EXTRA_ALARM = "alarm";
    private static final String CHANNEL_ID = "gps_tracking";
    private static final int NOTIFICATION_ID = 1;
    private static final int NO_PERMISSION_NOTIFICATION_ID = 2;
    private static final int ALARM_ON = 1;
    private static final int ALARM_OFF = 2;
    private static final int ALARM_RESTART = 3;
    private static final int DEFAULT_INTERVAL_SECONDS = 30;

    /**
     * One logger for the service and the static calls, so that writing, sending and removing the
     * track all hold the same lock.
     */
    private static TrackLogger trackLogger;
    /**
     * Sends and removals asked from the UI thread run here: TrackLogger blocks during HTTP.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private HandlerThread workerThread;
    private Handler workerHandler;
    private LocationManager locationManager;
    private Settings settings;
    private boolean tracking;
    private long lastLoggedTime;
    private long lastGpsFixTime;

    /**
     * Starts (or updates) tracking with these settings. Nothing is started when tracking is
     * disabled, outside the on/off time, or without the location permission (then the user is
     * told by a notification and by {@link NotifierMessage#START_GPS_TRACKING}).
     */
    public static void startService(Context context, Settings settings) {
        if (!settings.enabled) {
            logger.info("GPS tracking is disabled, the tracker isn't started");
            return;
        }
        if (!TimeHelper.isInsideInterval(Calendar.getInstance(), settings.onMinutes, settings.offMinutes)) {
            logger.info("Outside working time, the tracker isn't started");
            return;
        }
        if (!isLocationGranted(context)) {
            logger.warn("No location permission, the tracker isn't started");
            notifyNoPermission(context);
            return;
        }
        Intent intent = new Intent(context, GpsTrackerService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SETTINGS, settings);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException | SecurityException e) {
            // API 31+ refuses foreground services started from the background without an exemption.
            logger.error("Failed to start GPS tracker", e);
        }
    }

    /**
     * Stops tracking. With cancelAlarms the on/off and restart alarms are cancelled too, so
     * tracking stays off until it is started and scheduled again; without it the alarms start it
     * again at the next on-time.
     */
    public static void stopService(Context context, boolean cancelAlarms) {
        if (cancelAlarms) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getAlarmIntent(context, ALARM_ON));
            alarmManager.cancel(getAlarmIntent(context, ALARM_OFF));
            alarmManager.cancel(getAlarmIntent(context, ALARM_RESTART));
            logger.info("GPS tracker alarms are cancelled");
        }
        context.stopService(new Intent(context, GpsTrackerService.class));
    }

    /**
     * Saves the settings for the alarms and schedules: the start at the next on-minute, the stop
     * at the next off-minute (none when they are equal: the whole day is working time) and the
     * next check in restartInterval minutes.
     */
    public static void scheduleAlarmTasks(Context context, Settings settings) {
        new ServicePreferences(context).setSettings(settings);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!settings.enabled) {
            stopService(context, true);
            return;
        }

        if (settings.onMinutes != settings.offMinutes) {
            Calendar on = TimeHelper.dayMinutesToCalendar(settings.onMinutes);
            TimeHelper.setFutureDay(on);
            setAlarm(alarmManager, on.getTimeInMillis(), getAlarmIntent(context, ALARM_ON));
            Calendar off = TimeHelper.dayMinutesToCalendar(settings.offMinutes);
            TimeHelper.setFutureDay(off);
            setAlarm(alarmManager, off.getTimeInMillis(), getAlarmIntent(context, ALARM_OFF));
            logger.info("GPS tracker alarms: on at {}, off at {}", on.getTime(), off.getTime());
        } else {
            alarmManager.cancel(getAlarmIntent(context, ALARM_ON));
            alarmManager.cancel(getAlarmIntent(context, ALARM_OFF));
        }

        if (settings.restartInterval > 0) {
            Calendar restart = TimeHelper.inMinutesToCalendar(settings.restartInterval);
            setAlarm(alarmManager, restart.getTimeInMillis(), getAlarmIntent(context, ALARM_RESTART));
        } else {
            alarmManager.cancel(getAlarmIntent(context, ALARM_RESTART));
        }
    }

    /**
     * Deletes log.gps. Called on the UI thread it is done in the background, since a running send
     * holds the track lock.
     */
    public static void removeLogFile(Context context) {
        final TrackLogger track = getTrackLogger(context);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            EXECUTOR.execute(track::removeLogFile);
        } else {
            track.removeLogFile();
        }
    }

    /**
     * Sends log.gps now, in the background; the callback gets the server's answer as
     * {@link SharedConstants#CALLBACK_TEXT}. The file is removed when the server accepted it.
     */
    public static void sendLogFile(Context context, String url, String userAgent, String login, String password,
                                   Messenger callback) {
        final TrackLogger track = getTrackLogger(context);
        EXECUTOR.execute(() -> track.sendFile(url, userAgent, login, password, callback));
    }

    private static synchronized TrackLogger getTrackLogger(Context context) {
        if (trackLogger == null) {
            trackLogger = new TrackLogger();
            trackLogger.setFilePath(context.getApplicationContext().getFilesDir().getAbsolutePath());
        }
        return trackLogger;
    }

    private static boolean isLocationGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void notifyNoPermission(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotificationBuilder(context)
                .setContentText(context.getString(R.string.no_gps_permission_no_tracking))
                .setAutoCancel(true)
                .build();
        manager.notify(NO_PERMISSION_NOTIFICATION_ID, notification);
        // A running main menu asks for the permission and starts the tracker when it is granted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SystemNotifier.getInstance().sendMessage(NotifierMessage.START_GPS_TRACKING);
        }
    }

    private static Notification.Builder createNotificationBuilder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.gps_tracking), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_gps)
                .setContentTitle(context.getString(R.string.gps_tracking));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    private static PendingIntent getAlarmIntent(Context context, int alarm) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_ALARM);
        intent.putExtra(EXTRA_ALARM, alarm);
        return PendingIntent.getBroadcast(context, alarm, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(AlarmManager alarmManager, long time, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("GpsTracker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        getTrackLogger(this);
        logger.info("GPS tracker is created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Settings newSettings = null;
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            newSettings = intent.getParcelableExtra(EXTRA_SETTINGS);
        }
        if (newSettings == null) {
            // restarted by the system after the process was killed
            newSettings = new ServicePreferences(this).getSettings();
        }
        logger.info("GPS tracker start command: {}", newSettings);

        try {
            Notification notification = createNotificationBuilder(this).setOngoing(true).build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            // no location permission or a start from the background
            logger.error("Failed to start GPS tracker in foreground", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!newSettings.enabled) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final Settings startSettings = newSettings;
        workerHandler.post(() -> startTracking(startSettings));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        logger.info("GPS tracker is destroyed");
        final Handler handler = workerHandler;
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            stopTracking();
            workerThread.quitSafely();
        });
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread; a new start with other settings restarts the location updates and
     * begins a new track, a start with the same settings (the restart check) keeps them.
     */
    private void startTracking(Settings newSettings) {
        if (tracking && newSettings.toString().equals(settings.toString())
                && Objects.equals(newSettings.password, settings.password)) {
            logger.info("GPS tracking is already running");
            return;
        }
        stopTracking();
        settings = newSettings;
        int intervalSeconds = settings.interval > 0 ? settings.interval : DEFAULT_INTERVAL_SECONDS;
        long intervalMillis = intervalSeconds * DateUtils.SECOND_IN_MILLIS;

        trackLogger.startTrack();
        boolean requested = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getProvider(provider) == null) {
                logger.info("Location provider {} isn't present", provider);
                continue;
            }
            try {
                locationManager.requestLocationUpdates(provider, intervalMillis, 0, locationListener,
                        workerThread.getLooper());
                requested = true;
            } catch (SecurityException e) {
                logger.error("No permission for location provider {}", provider, e);
            }
        }
        if (!requested) {
            logger.error("No location provider is available, the tracker is stopped");
            stopSelf();
            return;
        }
        tracking = true;
        logger.info("GPS tracking is started, interval {} s", intervalSeconds);

        if (settings.sendInterval > 0) {
            workerHandler.postDelayed(sendTask, settings.sendInterval * DateUtils.MINUTE_IN_MILLIS);
        }
    }

    private void stopTracking() {
        workerHandler.removeCallbacks(sendTask);
        if (tracking) {
            locationManager.removeUpdates(locationListener);
            tracking = false;
            logger.info("GPS tracking is stopped");
        }
    }

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            String url = settings.sendUrl != null ? settings.sendUrl : Settings.DEFAULT_SEND_URL;
            trackLogger.sendFile(url, settings.userAgent, settings.login, settings.password, null);
            if (tracking && settings.sendInterval > 0) {
                workerHandler.postDelayed(this, settings.sendInterval * DateUtils.MINUTE_IN_MILLIS);
            }
        }
    };

    /**
     * Called on the worker thread. One point is logged per interval; a network fix is logged only
     * while no GPS fix came during the last two intervals.
     */
    private void onLocation(Location location) {
        long now = SystemClock.elapsedRealtime();
        long intervalMillis = (settings.interval > 0 ? settings.interval : DEFAULT_INTERVAL_SECONDS)
                * DateUtils.SECOND_IN_MILLIS;
        boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        if (gps) {
            lastGpsFixTime = now;
        } else if (lastGpsFixTime != 0 && now - lastGpsFixTime < 2 * intervalMillis) {
            return;
        }
        // a second of slack, as providers deliver slightly before the requested interval
        if (lastLoggedTime != 0 && now - lastLoggedTime < intervalMillis - DateUtils.SECOND_IN_MILLIS) {
            return;
        }
        lastLoggedTime = now;

        if (settings.useInternetTime) {
            long internetTime;
            try {
                internetTime = InternetTime.getTime();
            } catch (InternetTime.InternetTimeException e) {
                logger.warn("Failed to get internet time, the last known is used", e);
                internetTime = InternetTime.getTimeIfRequested();
            }
            GpsHelper.fixTime(location, internetTime);
        }
        GpsHelper.setLastLocation(location);
        trackLogger.addLocation(location);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            logger.info("Location provider {} is enabled", provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            logger.info("Location provider {} is disabled", provider);
        }
    };

    /**
     * Target of the on, off and restart alarms: the on alarm starts the tracker, the off alarm
     * stops it, the restart check starts it again inside working time (or stops it outside); then
     * the next alarms are scheduled from the saved settings.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int alarm = intent.getIntExtra(EXTRA_ALARM, ALARM_RESTART);
            Settings settings = new ServicePreferences(context).getSettings();
            logger.info("GPS tracker alarm {}: {}", alarm, settings);
            if (!settings.enabled || !GpsSettings.isGpsServiceAllowed()) {
                stopService(context, true);
                return;
            }
            if (alarm == ALARM_OFF) {
                stopService(context, false);
            } else if (alarm == ALARM_ON
                    || TimeHelper.isInsideInterval(Calendar.getInstance(), settings.onMinutes, settings.offMinutes)) {
                startService(context, settings);
            } else {
                stopService(context, false);
            }
            scheduleAlarmTasks(context, settings);
        }
    }
}
