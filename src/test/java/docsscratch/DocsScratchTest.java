package docsscratch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.obnoria.erp.configuration.preselling.activities.OrderDocument;
import com.obnoria.erp.configuration.preselling.activities.InvoiceDocument;
import com.obnoria.erp.configuration.preselling.activities.StorecheckDocument;
import com.obnoria.erp.configuration.preselling.activities.ProductsTableReference;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.OrderProductsTable;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.metadata.MetadataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DocsScratchTest {
    private Intent intent(Class<?> c, String name, MetadataType type, int mode) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), c);
        i.putExtra("metadata_name", name);
        i.putExtra("metadata_type", type.ordinal());
        i.putExtra("request_code", mode);
        return i;
    }

    private void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        ShadowLooper.idleMainLooper();
    }

    private void dismissDialogs() {
        Dialog d;
        while ((d = ShadowDialog.getLatestDialog()) != null && d.isShowing()) { d.dismiss(); idle(); }
    }

    @Test
    public void order() throws Exception {
        ActivityController<OrderDocument> c = Robolectric.buildActivity(OrderDocument.class, intent(OrderDocument.class, "order", MetadataType.DOCUMENT, 101));
        OrderDocument a = c.setup().get();
        idle();
        dismissDialogs();
        ShadowActivity sa = Shadows.shadowOf(a);
        // add products without a customer
        sa.clickMenuItem(com.obnoria.erp.R.id.add_products);
        System.out.println("alert=" + Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        dismissDialogs();
        // pick a customer
        a.findViewById(com.obnoria.erp.R.id.customer).performClick();
        Intent started = sa.getNextStartedActivityForResult().intent;
        System.out.println("started=" + started.getComponent().getClassName());
        CustomerTable cust;
        try (Cursor cur = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery("SELECT code FROM ref_customers WHERE \"group\"=0 LIMIT 1", null)) {
            cur.moveToFirst();
            cust = com.obnoria.erp.helpers.ReferenceHelper.getRecordByCode(CustomerTable.class, cur.getString(0));
        }
        Intent data = new Intent(); data.putExtra("table_record", cust);
        sa.receiveResult(started, 2, data);
        idle();
        dismissDialogs();
        System.out.println("customer=" + ((TextView) a.findViewById(com.obnoria.erp.R.id.customer)).getText() + " cat=" + a.getTable().getCatPrice() + " tp=" + a.getTable().getTradePoint());
        sa.clickMenuItem(com.obnoria.erp.R.id.add_products);
        Intent picker = sa.getNextStartedActivityForResult().intent;
        System.out.println("picker=" + picker.getComponent().getClassName() + " extras=" + picker.getExtras());
        // a picker adds two products
        ProductsReferenceModel model = new ProductsReferenceModel(MetadataHelper.getReference("order_products"));
        model.setDaoModel(new EmptyTableDao(MetadataHelper.getReference("order_products").getTableClass()));
        model.selectPrice(a.getTable().getCatPrice());
        try (Cursor cur = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery("SELECT * FROM ref_products WHERE \"group\"=0 LIMIT 2", null)) {
            while (cur.moveToNext()) {
                model.attachCursor(cur);
                OrderDocumentModel.addProductCount(a.getModel().getId(), 0L, model, 2.0, null, null);
                model.detachCursor();
            }
        }
        sa.receiveResult(picker, 0, null);
        idle();
        System.out.println("sum=" + ((TextView) a.findViewById(com.obnoria.erp.R.id.sum)).getText() + " table=" + a.getTable().getSum());
        // discount 10 percent for the order
        sa.clickMenuItem(com.obnoria.erp.R.id.discount_percent);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dlg.findViewById(com.obnoria.erp.R.id.tb_decimal_input_text)).setText("10");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("after discount sum=" + a.getTable().getSum() + " nodisc=" + a.getTable().getSumNoDiscount() + " disc=" + a.getTable().getDiscount());
        // pdf chunk
        Method m = com.obnoria.erp.activities.DocumentActivity.class.getDeclaredMethod("createDocumentChunk");
        m.setAccessible(true);
        Object chunk = m.invoke(a);
        System.out.println("chunk=" + ((com.obnoria.erp.print.DocumentChunk) chunk).getTags().keySet() + " rows=" + ((java.util.List) ((com.obnoria.erp.print.DocumentChunk) chunk).getTags().get("table")).size());
        sa.clickMenuItem(com.obnoria.erp.liteerp.R.id.print);
        System.out.println("print toast=" + ShadowToast.getTextOfLatestToast());
        // back asks
        a.onBackPressed();
        idle();
        Dialog help = ShadowDialog.getLatestDialog();
        System.out.println("back dialog=" + help);
        long id = a.getModel().getId();
        assertTrue(sa.clickMenuItem(com.obnoria.erp.liteerp.R.id.ok_document));
        System.out.println("saved result=" + sa.getResultCode() + " finishing=" + a.isFinishing());

        // reopen
        Intent open = intent(OrderDocument.class, "order", MetadataType.DOCUMENT, 102);
        open.putExtra("id", id);
        OrderDocument b = Robolectric.buildActivity(OrderDocument.class, open).setup().get();
        idle();
        System.out.println("reopened number=" + ((TextView) b.findViewById(com.obnoria.erp.R.id.number)).getText() + " sum=" + ((TextView) b.findViewById(com.obnoria.erp.R.id.sum)).getText()
            + " customer=" + ((TextView) b.findViewById(com.obnoria.erp.R.id.customer)).getText() + " modified=" + b.getModel().isModified());
        b.onBackPressed();
        System.out.println("reopened back finishing=" + b.isFinishing());
    }

    @Test
    public void invoice() {
        InvoiceDocument a = Robolectric.buildActivity(InvoiceDocument.class, intent(InvoiceDocument.class, "invoice", MetadataType.DOCUMENT, 101)).setup().get();
        Shadows.shadowOf(a).clickMenuItem(com.obnoria.erp.liteerp.R.id.ok_document);
        System.out.println("invoice finishing=" + a.isFinishing());
        ((TextView) a.findViewById(com.obnoria.erp.R.id.sum)).setText("12,5");
        Shadows.shadowOf(a).clickMenuItem(com.obnoria.erp.liteerp.R.id.ok_document);
        System.out.println("invoice finishing=" + a.isFinishing() + " sum=" + a.getTable().getSum());
    }

    @Test
    public void storecheck() {
        StorecheckDocument a = Robolectric.buildActivity(StorecheckDocument.class, intent(StorecheckDocument.class, "storecheck", MetadataType.DOCUMENT, 101)).setup().get();
        System.out.println("sc number=" + ((TextView) a.findViewById(com.obnoria.erp.R.id.number)).getText());
    }

    @Test
    public void products() {
        ActivityController<ProductsTableReference> c = Robolectric.buildActivity(ProductsTableReference.class, intent(ProductsTableReference.class, "products", MetadataType.REFERENCE, 0));
        ProductsTableReference a = c.setup().get();
        idle();
        ShadowActivity sa = Shadows.shadowOf(a);
        sa.clickMenuItem(com.obnoria.erp.R.id.on_balance);
        idle();
        sa.clickMenuItem(com.obnoria.erp.R.id.gallery);
        Intent next = sa.getNextStartedActivity();
        System.out.println("gallery=" + next.getComponent().getClassName() + " vt=" + next.getIntExtra("view_type", -1));
        c.pause().stop().destroy();
        Object st = com.obnoria.erp.helpers.LiteErp.getSession().getSerializable("productsstate");
        System.out.println("state=" + st + " vt=" + ((com.obnoria.erp.configuration.preselling.models.ProductsReferenceState) st).getViewType());
    }
}
