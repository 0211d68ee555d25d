package com.obnoria.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.GridView;

import com.obnoria.erp.configuration.preselling.activities.MainMenu;
import com.obnoria.erp.helpers.SQLiteHelper;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheMainMenuWithItsTilesAndTheDemoTables() throws Exception {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof MainMenu);
        GridView menu = activity.findViewById(com.obnoria.erp.liteerp.R.id.menu);
        assertTrue(menu.getAdapter().getCount() >= 5);
        assertTrue(SQLiteHelper.isTableExist("ref_products"));
    }

    /**
     * A forms update at the start where one copy fails: the version stays, so the update is tried
     * again, and a form that was copied is recorded by its new content, so it still counts unedited.
     */
    @Test
    public void formsUpdateWithAFailedCopy_recordsTheCopiedForms() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File invoice = new File(app.getFilesDir(), "order_invoice_en.html");
        Files.write(invoice.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        SharedPreferences forms = app.getSharedPreferences("default_document_forms", Context.MODE_PRIVATE);
        forms.edit().putInt("pdf_forms_version", 2)
                .putString("pdf_forms_hash_order_invoice_en.html", sha256(Files.readAllBytes(invoice.toPath()))).commit();
        // this form's copy fails: its name links into a folder that does not exist
        Files.createSymbolicLink(new File(app.getFilesDir(), "order_invoice_ru.html").toPath(),
                Paths.get("/nonexistent/form.html"));
        AppStart.launch();
        assertEquals(2, forms.getInt("pdf_forms_version", 0));
        assertEquals(sha256(Files.readAllBytes(invoice.toPath())),
                forms.getString("pdf_forms_hash_order_invoice_en.html", null));
    }

    private static String sha256(byte[] bytes) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }
}
