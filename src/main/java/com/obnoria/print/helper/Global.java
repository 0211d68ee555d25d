/*
 * Holds one application Context in a static field so code that has no Context can reach it;
 * getAppContext returns null until setAppContext has been called.
 */
package com.obnoria.print.helper;

import android.content.Context;

public class Global {
    private static Context appContext;

    public Global() {
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context aContext) {
        appContext = aContext;
    }
}
