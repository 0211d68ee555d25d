package com.obnoria.erp.activities.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.models.InvoiceDocumentModel;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.configuration.preselling.activities.MainMenu;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.LicenseHelper;
import com.obnoria.erp.print.PrintForm;
import com.obnoria.erp.print.PrintFormsParser;
import com.obnoria.erp.settings.GlobalSettings;
import com.obnoria.erp.settings.ReferenceImageSettings;
import com.obnoria.erp.settings.ReferencesSettings;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.exchange.ExchangeSettings;
import com.obnoria.service.exchange.ExchangeService;
import com.obnoria.stubs.DropboxRedirect;
import com.obnoria.stubs.DropboxServer;
import com.obnoria.stubs.PtpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The exchange jobs from the Exchange tile, against the PTP and Dropbox stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PtpServer ptp;
    private DropboxServer dropbox;
    private PalmOrderClientActivity screen;
    private Activity started;

    @After
    public void tearDown() throws Exception {
        if (ptp != null) ptp.close();
        if (dropbox != null) {
            dropbox.close();
            DropboxRedirect.uninstall();
        }
    }

    @Test
    public void job1LoadExchangeFile() throws Exception {
        startPtp();
        serve("exchange.xml", String.format(EXCHANGE_XML, "", ""));
        openExchangeScreen();
        String log = exchange(str(R.string.load_exchange_file), R.id.btn_local);
        assertTrue(log, log.contains(str(R.string.exchange_file_is_updated)));
        assertTrue(ptp.getRequests().contains("GET /exchange.xml"));
        assertTrue(spinnerItems().contains("Daily exchange"));
    }

    @Test
    public void job2SendDocuments() throws Exception {
        startPtp();
        started = AppStart.launch();
        ProductsReferenceModel product = new ProductsReferenceModel();
        product.attachCursor(query("SELECT * FROM ref_products WHERE code='1'"));
        OrderDocumentModel order = saveNewOrder();
        OrderDocumentModel.addProductCount(order.getId(), 0L, product, 3.0, 1.0, 12.5);
        StorecheckDocumentModel storecheck = new StorecheckDocumentModel();
        storecheck.newDocument();
        storecheck.setNew(true);
        storecheck.save();
        StorecheckDocumentModel.addProductCount(storecheck.getId(), 0L, product, 7.0, 11.0);
        InvoiceDocumentModel payment = new InvoiceDocumentModel();
        payment.newDocument();
        payment.setNew(true);
        ((InvoiceTable) payment.getTable()).setSum(99.0);
        payment.save();

        openDailyExchange();
        String log = exchange("Daily exchange", R.id.btn_local);
        assertTrue(log, log.endsWith(str(R.string.exchange_ok) + LiteErp.LINE_SEPARATOR));
        PtpServer.Document sent = ptp.getDocuments("orders").get(0);
        assertEquals(order.getTable().getNumber(), sent.head.get("number"));
        assertEquals("DEMO_USER", sent.user);
        assertEquals(List.of(Map.of("code", "1", "count", 3.0, "price", 12.5)), sent.lines);
        assertEquals(List.of(Map.of("code", "1", "count", 7.0, "price", 11.0)),
                ptp.getDocuments("storechecks").get(0).lines);
        assertEquals(99.0, ptp.getDocuments("payments").get(0).head.get("sum"));
        for (String table : new String[] {"doc_orders", "doc_storechecks", "doc_invoices"}) {
            assertEquals(table, "1", value("SELECT send_status FROM " + table));
        }
        exchange("Daily exchange", R.id.btn_local);
        assertEquals(3, ptp.getDocuments().size());
    }

    @Test
    public void job3ReceiveTables() throws Exception {
        startPtp();
        started = AppStart.launch();
        makeDb("ref_products.db", value("SELECT sql FROM sqlite_master WHERE name='ref_products'"),
                "INSERT INTO ref_products (_id, code, name, price_Retail) VALUES (1, 'N1', 'New product', 5)");
        makeDb("ref_customers.db", "CREATE TABLE ref_customers (__id INTEGER, name TEXT)",
                "INSERT INTO ref_customers VALUES (3, 'Renamed shop')");
        makeDb("vl_pay_types.db", "CREATE TABLE vl_pay_types (_id INTEGER PRIMARY KEY, value TEXT)",
                "INSERT INTO vl_pay_types VALUES (1, 'x')");
        int payTypes = Integer.parseInt(value("SELECT count(*) FROM vl_pay_types"));
        int customers = Integer.parseInt(value("SELECT count(*) FROM ref_customers"));

        openDailyExchange("", "<get><db name=\"ref_products\" action=\"replace\" deleteOnServer=\"true\"/>"
                + "<db name=\"ref_customers\" action=\"update\"/><db name=\"vl_pay_types\" action=\"replace\"/></get>");
        String log = exchange("Daily exchange", R.id.btn_remote);
        assertTrue(log, log.contains("[Error] ") && log.contains("presentation"));
        assertEquals("New product", new OrderDocumentModel().getProductByCode("N1").getName());
        assertEquals(1, Integer.parseInt(value("SELECT count(*) FROM ref_products")));
        assertEquals("Renamed shop", value("SELECT name FROM ref_customers WHERE _id=3"));
        assertEquals(customers, Integer.parseInt(value("SELECT count(*) FROM ref_customers")));
        assertEquals(payTypes, Integer.parseInt(value("SELECT count(*) FROM vl_pay_types WHERE presentation IS NOT NULL")));
        assertFalse(new File(ptp.getOutbox(), "ref_products.db").exists());
        assertTrue(new File(ptp.getOutbox(), "ref_customers.db").exists());
    }

    @Test
    public void job4ReceiveFiles() throws Exception {
        startPtp();
        try (InputStream image = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sample_1)) {
            Files.createDirectories(new File(ptp.getOutbox(), "img").toPath());
            Files.copy(image, new File(ptp.getOutbox(), "img/1.jpg").toPath());
        }
        serve("custom_tables.xml", "<tables><table><name>vl_pay_types</name><label>Pay types</label></table></tables>");
        serve("preferences.xml", "<preferences><section name=\"references\">"
                + "<setting name=\"back-hierarchy-up\" value=\"false\"/></section></preferences>");
        serve("tables_columns.xml", "<tables><table name=\"ref_customers\" layout=\"\">"
                + "<column name=\"name\"><width>77</width><visible>true</visible></column></table></tables>");
        serve("print_forms.xml", "<forms><document name=\"order\"><form><file>order_form.html</file>"
                + "<presentation>Office order</presentation></form></document></forms>");
        serve("order_form.html", "<html>{$number}</html>");
        openDailyExchange("", "<get><file name=\"images\" files=\"img/*.jpg\" destinationFolder=\"images/products\" "
                + "storage=\"external\"><action name=\"createThumbnail\"/></file>"
                + "<file name=\"custom_tables.xml\"/><file name=\"preferences.xml\" deleteOnServer=\"true\"/>"
                + "<file name=\"tables_columns.xml\"/><file name=\"print_forms.xml\"/><file name=\"order_form.html\"/></get>");
        ReferencesSettings references = LiteErp.getSettings("REFERENCE_SETTINGS");
        assertTrue(references.isBackHierarchyUp());

        String log = exchange("Daily exchange", R.id.btn_local);
        assertTrue(log, log.endsWith(str(R.string.exchange_ok) + LiteErp.LINE_SEPARATOR));
        ReferenceImageSettings images = LiteErp.getSettings("PRODUCT_IMAGES_SETTINGS");
        File image = images.getImageFile("1");
        assertTrue(new File(image.getPath().replace(".jpg", ReferenceImageSettings.THUMBNAIL_SUFFIX)).isFile());
        assertFalse(((ReferencesSettings) LiteErp.getSettings("REFERENCE_SETTINGS")).isBackHierarchyUp());
        assertFalse(new File(ptp.getOutbox(), "preferences.xml").exists());
        assertEquals("77", value("SELECT width FROM default_column_settings WHERE \"table\"='ref_customers' AND column_name='name'"));
        PrintForm form = PrintFormsParser.parsePrintForms(screen).get(0);
        assertEquals("Office order", form.getPresentation());
        assertTrue(form.getFile().isFile());
        Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        AppStart.waitUntilCreated(menu);
        assertTrue(tiles(menu).contains("Pay types"));
    }

    @Test
    public void job5SendFiles() throws Exception {
        startPtp();
        started = AppStart.launch();
        GlobalSettings global = LiteErp.getSettings("GLOBAL_SETTINGS");
        global.setDebugMode(true);
        global.save();
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        File track = new File(filesDir, "log.gps");
        Files.write(track.toPath(), "50.45;30.52".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(new File(filesDir, "logs").toPath());
        Files.write(new File(filesDir, "logs/palmorder.log").toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        openDailyExchange("<file name=\"log.gps\" view=\"Track\" type=\"gps\" delete=\"true\" "
                + "destinationFolder=\"gps/${user}\"/>", "");

        String log = exchange("Daily exchange", R.id.btn_local);
        assertTrue(log, log.endsWith(str(R.string.exchange_ok) + LiteErp.LINE_SEPARATOR));
        PtpServer.ReceivedFile received = ptp.getReceivedFiles().get(0);
        assertEquals("gps/DEMO_USER/log.gps", received.url);
        assertEquals("50.45;30.52", new String(Files.readAllBytes(received.file.toPath()), StandardCharsets.UTF_8));
        assertFalse(track.exists());

        log = exchange(str(R.string.post_database_log), R.id.btn_local);
        assertTrue(log, log.endsWith(str(R.string.exchange_ok) + LiteErp.LINE_SEPARATOR));
        List<PtpServer.ReceivedFile> files = ptp.getReceivedFiles();
        assertTrue(files.get(1).url.endsWith("/liteerp.db"));
        assertEquals("SQLite format 3", new String(Files.readAllBytes(files.get(1).file.toPath()), 0, 15, StandardCharsets.US_ASCII));
        assertEquals("log line", new String(Files.readAllBytes(files.get(2).file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void job6LicenceFileReadsAsCorruptedAndBindsTheDevice() throws Exception {
        startPtp();
        serve("LiteErp.license", "no key exists for a licence here");
        openExchangeScreen();
        String log = exchange(str(R.string.load_license_file), R.id.btn_local);
        assertTrue(log, log.contains(str(R.string.corrupted_license_info)));
        assertTrue(new File(screen.getFilesDir(), "LiteErp.license").isFile());
        assertTrue(ptp.getRequests().contains("UPDATE_LICENSE"));
        assertTrue(ptp.getBindings().toString(), ptp.getBindings().containsKey("DEMO_USER"));
        assertEquals("DEMO_USER", LicenseHelper.getUserNameOrDemo());
        assertEquals(null, LiteErp.getEnvironment().getLicense());
    }

    @Test
    public void job7ErrorsShowInTheLogAndTheFinalMessage() throws Exception {
        startPtp();
        started = AppStart.launch();
        saveNewOrder();
        openDailyExchange();
        new File(ptp.getOutbox(), "exchange.xml").delete();
        String log = exchange(str(R.string.load_exchange_file), R.id.btn_local);
        assertTrue(log, log.contains("[Error] exchange.xml " + str(R.string.data_not_found)));
        assertFinalMessage(R.string.exchange_errors);

        ptp.bind("DEMO_USER", "another-device");
        log = exchange("Daily exchange", R.id.btn_local);
        assertTrue(log, log.contains("[Error] " + str(R.string.unknown_response_code) + "403"));
        assertFinalMessage(R.string.exchange_errors);
        assertTrue(ptp.getDocuments().isEmpty());
        assertEquals(null, value("SELECT send_status FROM doc_orders"));

        ExchangeSettings local = LiteErp.getSettings("EXCHANGE_LOCALE_SETTINGS");
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            local.tcpIp.port = free.getLocalPort();
        }
        local.save();
        log = exchange("Daily exchange", R.id.btn_local);
        assertTrue(log, log.contains("[Error] "));
        assertFinalMessage(R.string.exchange_errors);
    }

    @Test
    public void job8DropboxExchange() throws Exception {
        startPtp();
        started = AppStart.launch();
        OrderDocumentModel order = saveNewOrder();
        makeDb("ref_products.db", value("SELECT sql FROM sqlite_master WHERE name='ref_products'"),
                "INSERT INTO ref_products (_id, code, name) VALUES (1, 'N1', 'New product')");
        dropbox = new DropboxServer(tmp.newFolder("dropbox"), 0, "token-1", "refresh-1").start();
        DropboxRedirect.install(dropbox.getBaseUrl());
        dropbox.writePalmservIni("/PalmOrder", "out", "in");
        // A device has an ANDROID_ID; Robolectric's has none until given one.
        Settings.Secure.putString(started.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        dropbox.bindDevice("/PalmOrder", "DEMO_USER", "a1b2c3d4");
        dropbox.writeFile("/PalmOrder/out/ref_products.db", Files.readAllBytes(new File(ptp.getOutbox(), "ref_products.db").toPath()));
        dropbox.writeFile("/PalmOrder/out/img/1.jpg", new byte[] {1, 2, 3});
        openDailyExchange("", "<get><db name=\"ref_products\" files=\"ref_*.db\" action=\"replace\" deleteOnServer=\"true\"/>"
                + "<file name=\"images\" files=\"img/*.jpg\" destinationFolder=\"img\"/></get>");
        ExchangeSettings remote = LiteErp.getSettings("EXCHANGE_REMOTE_SETTINGS");
        remote.type = ExchangeSettings.TYPE_DROPBOX;
        remote.dropbox.accessToken = "token-1";
        remote.dropbox.refreshToken = "refresh-1";
        remote.dropbox.tokenExpiresAt = System.currentTimeMillis() + 3_600_000;
        remote.dropbox.serverPath = "/PalmOrder";
        remote.save();

        String log = exchange("Daily exchange", R.id.btn_remote);
        assertTrue(log, log.endsWith(str(R.string.exchange_ok) + LiteErp.LINE_SEPARATOR));
        File[] inbox = dropbox.local("/PalmOrder/in").listFiles();
        assertEquals(1, inbox.length);
        assertTrue(inbox[0].getName().startsWith("orders_DEMO_USER_"));
        assertTrue(new String(Files.readAllBytes(inbox[0].toPath()), StandardCharsets.UTF_8)
                .contains("<field name=\"number\" value=\"" + order.getTable().getNumber() + "\"/>"));
        assertEquals("1", value("SELECT send_status FROM doc_orders"));
        assertEquals("New product", value("SELECT name FROM ref_products"));
        assertFalse(dropbox.local("/PalmOrder/out/ref_products.db").exists());
        assertEquals(3, new File(screen.getFilesDir(), "img/1.jpg").length());

        dropbox.bindDevice("/PalmOrder", "DEMO_USER", "another-device");
        log = exchange("Daily exchange", R.id.btn_remote);
        assertTrue(log, log.contains("[Error] " + str(R.string.another_device_is_bound)));
        assertFinalMessage(R.string.exchange_errors);
    }

    // --- helpers

    /** A new empty order, saved. */
    private static OrderDocumentModel saveNewOrder() throws Exception {
        OrderDocumentModel order = new OrderDocumentModel();
        order.newDocument();
        order.setNew(true);
        order.save();
        return order;
    }

    private static void assertFinalMessage(int id) {
        assertEquals(str(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void makeDb(String name, String... sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(ptp.getOutbox(), name), null);
        for (String s : sql) db.execSQL(s);
        db.close();
    }

    /** The first column of the first row, the cursor closed. */
    private static String value(String sql) {
        try (Cursor c = query(sql)) {
            return c.getString(0);
        }
    }

    private static Cursor query(String sql) {
        Cursor c = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
        assertTrue(sql, c.moveToFirst());
        return c;
    }

    /** Opens the exchange screen and loads exchange.xml from the server, as the user does first. */
    private void openDailyExchange() throws Exception {
        openDailyExchange("", "");
    }

    private void openDailyExchange(String posts, String gets) throws Exception {
        serve("exchange.xml", String.format(EXCHANGE_XML, posts, gets));
        openExchangeScreen();
        exchange(str(R.string.load_exchange_file), R.id.btn_local);
    }

    static final String EXCHANGE_XML = "<exchanges><exchange name=\"daily\" view=\"Daily exchange\"><post>"
            + "<document name=\"orders\" view=\"Orders\" tableName=\"doc_orders\">"
            + "<syncFields><field name=\"send_status\" value=\"0\" set=\"1\"/></syncFields>"
            + "<docHead><field name=\"_id\"/><field name=\"number\"/><field name=\"sum\"/></docHead>"
            + "<docTable tableName=\"doc_orders_products\"><field name=\"code\"/><field name=\"count\"/>"
            + "<field name=\"price\"/></docTable></document>"
            + "<document name=\"storechecks\" view=\"Storechecks\" tableName=\"doc_storechecks\">"
            + "<syncFields><field name=\"send_status\" value=\"0\" set=\"1\"/></syncFields>"
            + "<docHead><field name=\"_id\"/><field name=\"number\"/></docHead>"
            + "<docTable tableName=\"doc_storechecks_products\"><field name=\"code\"/><field name=\"count\"/>"
            + "<field name=\"price\"/></docTable></document>"
            + "<document name=\"payments\" view=\"Payments\" tableName=\"doc_invoices\">"
            + "<syncFields><field name=\"send_status\" value=\"0\" set=\"1\"/></syncFields>"
            + "<docHead><field name=\"number\"/><field name=\"sum\"/></docHead></document>"
            + "%s</post>%s</exchange></exchanges>";

    private void startPtp() throws Exception {
        ptp = new PtpServer(tmp.newFolder("outbox"), tmp.newFolder("inbox"), 0).start();
    }

    private void serve(String path, String text) throws Exception {
        File f = new File(ptp.getOutbox(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** From the app's start (unless started already): exchange settings saved, then the Exchange tile. */
    private void openExchangeScreen() throws Exception {
        Activity main = started != null ? started : AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        ExchangeSettings local = LiteErp.getSettings("EXCHANGE_LOCALE_SETTINGS");
        local.tcpIp.host = "127.0.0.1";
        local.tcpIp.port = ptp.getPort();
        local.save();
        ExchangeSettings remote = LiteErp.getSettings("EXCHANGE_REMOTE_SETTINGS");
        remote.tcpIp.host = "127.0.0.1";
        remote.tcpIp.port = ptp.getPort();
        remote.save();
        ExchangeService service = Robolectric.buildService(ExchangeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExchangeService.class), service.onBind(null));
        GridView menu = main.findViewById(R.id.menu);
        int tile = tiles(main).indexOf(str(R.string.exchange));
        menu.performItemClick(menu.getAdapter().getView(tile, null, menu), tile, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PalmOrderClientActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(PalmOrderClientActivity.class, intent).setup().get();
        AppStart.waitUntilCreated(screen);
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> ExchangeService.class.getName().equals(i.getComponent().getClassName())));
    }

    private String exchange(String exchangeView, int button) throws Exception {
        Spinner spinner = screen.findViewById(R.id.exchange_list);
        int position = spinnerItems().indexOf(exchangeView);
        assertTrue(spinnerItems().toString(), position >= 0);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(button).performClick();
        long end = System.currentTimeMillis() + 60_000;
        // The progress dialog is an AlertDialog too; the final message is the one after it.
        while (ShadowAlertDialog.getLatestAlertDialog() == before
                || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog) {
            assertTrue("exchange did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) screen.findViewById(R.id.text_log)).getText().toString();
    }

    private java.util.List<String> spinnerItems() {
        Spinner spinner = screen.findViewById(R.id.exchange_list);
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return items;
    }

    /** The main menu's tile labels. */
    private static List<String> tiles(Activity main) {
        GridView menu = main.findViewById(R.id.menu);
        List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(texts(menu.getAdapter().getView(i, null, menu)).replace("|", ""));
        }
        return labels;
    }

    private static String texts(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i))).append('|');
        }
        return sb.toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
