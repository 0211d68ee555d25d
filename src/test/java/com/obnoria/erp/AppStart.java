package com.obnoria.erp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android does: the manifest's MAIN/LAUNCHER activity, created and shown,
 * then waits until its start-up task has loaded the configuration and built the screen.
 */
public final class AppStart {
    private AppStart() {
    }

    public static Activity launch() throws Exception {
        resetProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        waitUntilCreated(activity);
        return activity;
    }

    /**
     * Robolectric gives each test a new application and data folder but keeps the classes' static
     * fields: the database helper of the previous test is let go, as a new process would start
     * without it.
     */
    public static void resetProcess() throws Exception {
        Field instance = LiteErpOrmHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            OpenHelperManager.releaseHelper();
            instance.set(null, null);
        }
        // the GPS track logger keeps the files folder of the process that made it; the products'
        // on-balance filter and the order's price and weight flags start unset in a new process
        setStatic(com.obnoria.service.gps.GpsTrackerService.class, "trackLogger", null);
        setStatic(com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel.class, "restFilter", 0);
        setStatic(com.obnoria.erp.configuration.preselling.models.OrderDocumentModel.class, "hasWeight", false);
        setStatic(com.obnoria.erp.configuration.preselling.models.OrderDocumentModel.class, "pricesWithPayTypes", false);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the activity's start-up task has finished and built its views. */
    public static void waitUntilCreated(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!((MetadataBaseActivity) activity).isCreated()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the start-up task did not finish");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
