package datascratch;

import android.app.Activity;
import android.content.Intent;

import com.obnoria.erp.StartupLoadingTask;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.managers.MetadataManager;
import com.obnoria.erp.metadata.MetadataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Throw-away smoke run of the metadata screens over the demo data (helper "data"); not to be committed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataScratchScreensTest {
    public static class A extends Activity {}

    @Test
    public void screensOpen() throws Exception {
        Activity a = Robolectric.buildActivity(A.class).setup().get();
        new StartupLoadingTask(a).executeOnCurrentThread();
        MetadataManager m = LiteErp.getConfiguration().getMetadataManager();
        List<MetadataBase> all = new ArrayList<>();
        all.addAll(m.getReferences().values());
        all.addAll(m.getJournals().values());
        all.addAll(m.getDocuments().values());
        for (MetadataBase meta : all) {
            Intent i = new Intent(a, meta.getActivityClass());
            i.putExtra("metadata_name", meta.getName());
            i.putExtra("metadata_type", meta.getType().ordinal());
            if ("debt".equals(meta.getName())) { i.putExtra("request_code", 102); i.putExtra("id", 1L); }
            else if (meta.getType().name().equals("DOCUMENT")) i.putExtra("request_code", 101);
            try {
                Activity s = Robolectric.buildActivity((Class<Activity>) meta.getActivityClass(), i).setup().get();
                System.out.println("SCREEN ok " + meta.getName() + " title=" + s.getTitle());
            } catch (Throwable t) {
                System.out.println("SCREEN FAIL " + meta.getName() + " " + t);
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                System.out.println("   cause " + c);
                for (StackTraceElement e : c.getStackTrace()) if (e.getClassName().startsWith("com.obnoria")) { System.out.println("   at " + e); break; }
            }
        }
        for (Class<?> cls : new Class<?>[]{com.obnoria.erp.configuration.preselling.activities.RoutesActivity.class,
                com.obnoria.erp.configuration.preselling.activities.ReconciliationActActivity.class,
                com.obnoria.erp.configuration.preselling.activities.MainMenu.class}) {
            try {
                Activity s = Robolectric.buildActivity((Class<Activity>) cls, new Intent(a, cls)).setup().get();
                System.out.println("SCREEN ok " + cls.getSimpleName() + " title=" + s.getTitle());
            } catch (Throwable t) {
                System.out.println("SCREEN FAIL " + cls.getSimpleName() + " " + t);
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                System.out.println("   cause " + c);
                for (StackTraceElement e : c.getStackTrace()) if (e.getClassName().startsWith("com.obnoria")) { System.out.println("   at " + e); break; }
            }
        }
    }
}
