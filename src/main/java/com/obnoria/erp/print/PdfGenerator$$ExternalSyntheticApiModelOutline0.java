/*
 * Static helpers that forward straight to Android platform calls. They start a GpsTrackerService
 * in the foreground with a service type, look up a system service by class, and create a
 * notification channel or a notification builder bound to a channel.
 */
package com.obnoria.erp.print;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import com.obnoria.service.gps.GpsTrackerService;

public final class PdfGenerator$$ExternalSyntheticApiModelOutline0 {
    /**
     * The four overloads share the name m and differ only in parameter types, so each call site
     * picks one by its argument list.
     */
    public static void m(GpsTrackerService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static Object m(GpsTrackerService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
