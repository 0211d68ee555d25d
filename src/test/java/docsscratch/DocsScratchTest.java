package docsscratch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnoria.erp.configuration.preselling.activities.OrderDocument;
import com.obnoria.erp.configuration.preselling.activities.InvoiceDocument;
import com.obnoria.erp.configuration.preselling.activities.StorecheckDocument;
import com.obnoria.erp.configuration.preselling.activities.ProductsTableReference;
import com.obnoria.erp.metadata.MetadataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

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

    @Test
    public void order() {
        ActivityController<OrderDocument> c = Robolectric.buildActivity(OrderDocument.class, intent(OrderDocument.class, "order", MetadataType.DOCUMENT, 101));
        OrderDocument a = c.setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("number=" + ((TextView) a.findViewById(com.obnoria.erp.R.id.number)).getText());
        System.out.println("customer=" + ((TextView) a.findViewById(com.obnoria.erp.R.id.customer)).getText());
        System.out.println("cat=" + a.getTable().getCatPrice() + " pay=" + a.getTable().getPayType());
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(a);
        // save
        assertTrue(sa.clickMenuItem(com.obnoria.erp.liteerp.R.id.ok_document));
        System.out.println("result=" + sa.getResultCode() + " finishing=" + a.isFinishing());
    }

    @Test
    public void invoice() {
        InvoiceDocument a = Robolectric.buildActivity(InvoiceDocument.class, intent(InvoiceDocument.class, "invoice", MetadataType.DOCUMENT, 101)).setup().get();
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(com.obnoria.erp.liteerp.R.id.ok_document);
        System.out.println("invoice finishing=" + a.isFinishing());
        ((TextView) a.findViewById(com.obnoria.erp.R.id.sum)).setText("12,5");
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(com.obnoria.erp.liteerp.R.id.ok_document);
        System.out.println("invoice finishing=" + a.isFinishing() + " sum=" + a.getTable().getSum());
    }

    @Test
    public void storecheck() {
        StorecheckDocument a = Robolectric.buildActivity(StorecheckDocument.class, intent(StorecheckDocument.class, "storecheck", MetadataType.DOCUMENT, 101)).setup().get();
        System.out.println("sc number=" + ((TextView) a.findViewById(com.obnoria.erp.R.id.number)).getText());
    }

    @Test
    public void products() {
        ProductsTableReference a = Robolectric.buildActivity(ProductsTableReference.class, intent(ProductsTableReference.class, "products", MetadataType.REFERENCE, 0)).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        a.finish();
        Object st = com.obnoria.erp.helpers.LiteErp.getSession().getSerializable("productsstate");
        System.out.println("state=" + st);
    }
}
