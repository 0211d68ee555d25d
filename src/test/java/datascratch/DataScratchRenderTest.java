package com.obnoria.erp.print;

import android.app.Activity;

import com.obnoria.erp.StartupLoadingTask;
import com.obnoria.erp.configuration.preselling.data.DebtProductsTable;
import com.obnoria.erp.configuration.preselling.data.DebtTable;
import com.obnoria.erp.configuration.preselling.helpers.PreSellingChunkHelper;
import com.obnoria.erp.helpers.LiteErp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

/** Throw-away check of the PDF templates (helper "data"); not to be committed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataScratchRenderTest {
    public static class A extends Activity {}

    @Test
    public void templatesRender() throws Exception {
        ShadowLog.stream = System.out;
        Activity a = Robolectric.buildActivity(A.class).setup().get();
        new StartupLoadingTask(a).executeOnCurrentThread();
        DebtTable debt = (DebtTable) LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(DebtTable.class).getDao().queryForId(1L);
        DocumentChunk chunk = new DocumentChunk();
        chunk.setTableRecord("doc", debt, 0);
        for (long id = 1; id <= 3; id++) chunk.addSubTableRecord("table", "doc_debts_products", id, DebtProductsTable.LAYOUT_ID);
        PreSellingChunkHelper.fillChunkWithSettings(chunk);
        for (Locale l : new Locale[]{Locale.ENGLISH, new Locale("ru"), new Locale("uk"), Locale.GERMAN}) {
            List<DocumentFormDefinition> forms = DocumentOutputCoordinator.getInstance().getForms("order", l, DocumentOutputType.PDF_SHARE);
            System.out.println("DATA forms " + l + " " + forms.size());
            for (DocumentFormDefinition f : forms) {
                String html = new ChunkTemplateRenderer().render(a, f, chunk);
                assertFalse(html, html.contains("{$") || html.contains("not found") || html.contains("error"));
                if (l == Locale.ENGLISH) System.out.println("DATA " + f.getPresentation() + "\n" + html);
            }
        }
    }
}
