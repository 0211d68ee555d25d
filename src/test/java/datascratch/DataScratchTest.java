package datascratch;

import android.app.Activity;
import android.database.Cursor;

import com.obnoria.erp.StartupLoadingTask;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.managers.MetadataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.*;

/** Throw-away check of the data files (helper "data"); not to be committed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataScratchTest {
    public static class A extends Activity {}

    @Test
    public void startLoadsData() throws Exception {
        Activity a = Robolectric.buildActivity(A.class).setup().get();
        new StartupLoadingTask(a).executeOnCurrentThread();
        MetadataManager m = LiteErp.getConfiguration().getMetadataManager();
        System.out.println("DATA refs=" + m.getReferences().keySet() + " docs=" + m.getDocuments().keySet() + " journals=" + m.getJournals().keySet());
        for (String t : new String[]{"ref_products", "ref_customers", "vl_trade_points", "vl_cat_prices", "vl_pay_types",
                "vl_delivery_types", "doc_debts", "doc_debts_products", "gl_settings", "customer_product_data", "routes",
                "column_settings", "default_column_settings"}) {
            try (Cursor c = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + t, null)) {
                c.moveToFirst();
                System.out.println("DATA " + t + " rows=" + c.getInt(0));
                assertTrue(t, c.getInt(0) > 0);
            }
        }
        for (String f : new String[]{"metadata.xml", "pdf_forms.xml", "order_invoice_uk.html", "order_delivery_note_en.html"}) {
            assertTrue(f, a.getFileStreamPath(f).exists());
        }
        File img = new File(a.getExternalFilesDir(null), "images/products/5A.jpg");
        System.out.println("DATA image " + img + " " + img.length());
        assertTrue(img.length() > 0);
        System.out.println("DATA admin=" + com.obnoria.erp.data.GlobalSettings.getValueByCode("ADMIN_USER_PASS"));
        System.out.println("DATA catprices=" + com.obnoria.erp.configuration.preselling.models.OrderDocumentModel.getCategoriesPrices().size());
        System.out.println("DATA inroute C001=" + com.obnoria.erp.configuration.preselling.activities.RoutesActivity.isCustomerInRouteToday("C001")
                + " C004=" + com.obnoria.erp.configuration.preselling.activities.RoutesActivity.isCustomerInRouteToday("C004"));
    }
}
