package com.obnoria.erp.configuration.preselling.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obnoria.erp.AppStart;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.configuration.preselling.settings.BooleanListSettingsBase;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The journals from the main menu: documents are made through the journal's "new" and the
 * document screen, the list and the database are checked after each row action.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalsTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void ordersJournal_newCopySendStatusReportDeleteAndDeleteSent() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001"); // the customer picked in the main menu header
        setting("ORDER_DOCUMENT_SETTINGS", "ENABLE_CACLULATE_REST", true);
        double rest = restOf("1");
        OrdersJournal journal = (OrdersJournal) tile(main, "Orders");
        assertEquals(0, rows(journal));

        long id = newDoc(journal, () -> menu(journal, com.obnoria.erp.R.id.new_document), "1", 3);
        assertEquals(1, rows(journal));
        assertEquals(rest - 3, restOf("1"), 1e-9);
        String number = query("SELECT number FROM doc_orders WHERE _id=" + id);

        // copy: a new number, its own lines, unsent; the stock goes out again
        rowAction(journal, 0, com.obnoria.erp.R.id.copy_document);
        waitRows(journal, 2);
        long copy = Long.parseLong(query("SELECT _id FROM doc_orders WHERE _id<>" + id));
        assertNotEquals(number, query("SELECT number FROM doc_orders WHERE _id=" + copy));
        assertEquals(3, num("SELECT count FROM doc_orders_products WHERE doc_id=" + copy), 1e-9);
        assertEquals(rest - 6, restOf("1"), 1e-9);

        // the newest row first; send status of the original changes after "yes"
        assertEquals(copy, rowId(journal, 0));
        rowAction(journal, 1, com.obnoria.erp.R.id.change_send_status);
        yes();
        assertEquals("1", query("SELECT send_status FROM doc_orders WHERE _id=" + id));

        // period report: count and sums of the visible rows
        journal.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.report));
        String report = report();
        assertTrue(report, report.contains(": 2"));
        String sum = query("SELECT sum(sum) FROM doc_orders");
        assertTrue(report + " / " + sum, report.contains(com.obnoria.erp.helpers.Utils.getRoundedDecimalString(Double.parseDouble(sum))));

        // delete the unsent copy: its lines go and the stock comes back
        rowAction(journal, 0, com.obnoria.erp.R.id.delete_document);
        yes();
        waitRows(journal, 1);
        assertEquals("0", query("SELECT count(*) FROM doc_orders_products WHERE doc_id=" + copy));
        assertEquals(rest - 3, restOf("1"), 1e-9);

        // delete the sent documents: the sent original and its lines go, the stock stays
        journal.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.del_send_documents));
        yes();
        waitRows(journal, 0);
        assertEquals("0", query("SELECT count(*) FROM doc_orders_products"));
        assertEquals(rest - 3, restOf("1"), 1e-9);
    }

    @Test
    public void ordersJournal_copyRefusedOffRouteAndWithExpiredDebt_sentOrderKeepsItsStock() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001");
        setting("ORDER_DOCUMENT_SETTINGS", "ENABLE_CACLULATE_REST", true);
        double rest = restOf("1");
        OrdersJournal journal = (OrdersJournal) tile(main, "Orders");
        newDoc(journal, () -> menu(journal, com.obnoria.erp.R.id.new_document), "1", 2);

        // orders only from the route: C001 has no route today
        setting("ORDER_DOCUMENT_SETTINGS", "CREATE_ORDER_ONLY_FROM_ROUTE", true);
        db().execSQL("DELETE FROM routes WHERE customer_code='C001'");
        rowAction(journal, 0, com.obnoria.erp.R.id.copy_document);
        assertEquals(journal.getString(com.obnoria.erp.R.string.customer_is_not_in_route), alertText());
        setting("ORDER_DOCUMENT_SETTINGS", "CREATE_ORDER_ONLY_FROM_ROUTE", false);

        // new orders forbidden while the customer has an expired debt
        setting("ORDER_DOCUMENT_SETTINGS", "FORBID_NEW_WITH_EXPIRED_DEBT", true);
        db().execSQL("UPDATE ref_customers SET expired_debt=50 WHERE code='C001'");
        rowAction(journal, 0, com.obnoria.erp.R.id.copy_document);
        assertTrue(alertText(), alertText().contains("50") && alertText().contains("Corner Shop"));
        assertEquals(1, rows(journal));
        assertEquals("1", query("SELECT count(*) FROM doc_orders"));

        // sent, then editing sent documents forbidden: no status toggle in the row menu
        rowAction(journal, 0, com.obnoria.erp.R.id.change_send_status);
        yes();
        setting("ORDER_DOCUMENT_SETTINGS", "FORBID_EDIT_SENT_DOCUMENT", true);
        assertFalse(rowMenu(journal, 0).findItem(com.obnoria.erp.R.id.change_send_status).isVisible());

        // a sent order deleted: its lines go, its stock was delivered and does not come back
        rowAction(journal, 0, com.obnoria.erp.R.id.delete_document);
        yes();
        waitRows(journal, 0);
        assertEquals("0", query("SELECT count(*) FROM doc_orders_products"));
        assertEquals(rest - 2, restOf("1"), 1e-9);
    }

    @Test
    public void storechecksJournal_newCopyReportPerProductSendStatusDelete() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C002");
        StorechecksJournal journal = (StorechecksJournal) tile(main, "Storechecks");
        long id = newDoc(journal, () -> menu(journal, com.obnoria.erp.R.id.new_document), "1", 2, "7", 5);
        assertEquals(1, rows(journal));
        assertEquals("C002", query("SELECT customer_code FROM doc_storechecks WHERE _id=" + id));

        rowAction(journal, 0, com.obnoria.erp.R.id.copy_document);
        waitRows(journal, 2);
        long copy = rowId(journal, 0);
        assertNotEquals(id, copy);
        assertEquals(7, num("SELECT sum(count) FROM doc_storechecks_products WHERE doc_id=" + copy), 1e-9);

        // report: documents, all counted products, and each product's count over the visible rows
        journal.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.report));
        String report = report();
        assertTrue(report, report.contains(": 2\n") || report.contains(": 2" + LiteErp.LINE_SEPARATOR));
        assertTrue(report, report.contains("Mineral water 0.5 l: 4"));
        assertTrue(report, report.contains("Potato chips 100 g: 10"));

        rowAction(journal, 1, com.obnoria.erp.R.id.change_send_status);
        yes();
        assertEquals("1", query("SELECT send_status FROM doc_storechecks WHERE _id=" + id));

        rowAction(journal, 0, com.obnoria.erp.R.id.delete_document);
        yes();
        waitRows(journal, 1);
        assertEquals("0", query("SELECT count(*) FROM doc_storechecks_products WHERE doc_id=" + copy));

        journal.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.del_send_documents));
        yes();
        waitRows(journal, 0);
        assertEquals("0", query("SELECT count(*) FROM doc_storechecks_products"));
    }

    @Test
    public void paymentsJournal_newOpenDelete_debtsJournal_readOnlyFilterReport() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001");
        Journal payments = (Journal) tile(main, "Payments");
        long id = newDoc(payments, () -> menu(payments, com.obnoria.erp.R.id.new_document), "25.5");
        assertEquals(1, rows(payments));
        assertEquals(25.5, num("SELECT sum FROM doc_invoices WHERE _id=" + id), 1e-9);
        assertEquals("C001", query("SELECT customer_code FROM doc_invoices WHERE _id=" + id));

        // a tap opens the payment with its id
        payments.onTableItemClick(0, null, tag(payments, 0));
        Intent open = lastStarted(payments).intent;
        assertEquals(InvoiceDocument.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("id", 0));

        rowAction(payments, 0, com.obnoria.erp.R.id.delete_document);
        yes();
        waitRows(payments, 0);
        assertEquals("0", query("SELECT count(*) FROM doc_invoices"));

        // debts: the office's documents, newest first; nothing to make, copy or delete
        Activity debts = tile(main, "Debts");
        assertTrue(debts instanceof DebtJournal);
        assertEquals(2, rows(debts));
        assertEquals("D-0001", cursorString(debts, 0, "number"));
        ContextMenu menu = rowMenu(debts, 0);
        assertNull(menu.findItem(com.obnoria.erp.R.id.copy_document));
        assertNull(menu.findItem(com.obnoria.erp.R.id.delete_document));
        assertTrue(menu.findItem(com.obnoria.erp.R.id.open_document).isVisible());
        assertEquals(View.VISIBLE, debts.findViewById(com.obnoria.erp.R.id.filter_panel).getVisibility());

        debts.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.report));
        String report = report();
        assertTrue(report, report.contains("189.2"));

        // the filter: customer City Warehouse, picked from the customers reference
        menu(debts, com.obnoria.erp.R.id.filter);
        Dialog filter = latestDialog();
        filter.findViewById(com.obnoria.erp.R.id.filter_reference_item).performClick();
        IntentForResult pick = lastStarted(debts);
        Intent picked = new Intent().putExtra("table_record", com.obnoria.erp.helpers.ReferenceHelper
                .getRecordByCode(com.obnoria.erp.configuration.preselling.data.CustomerTable.class, "C005"));
        shadowOf(debts).receiveResult(pick.intent, 2, picked);
        filter.findViewById(com.obnoria.erp.R.id.btn_ok).performClick();
        waitRows(debts, 1);
        assertEquals("D-0002", cursorString(debts, 0, "number"));
    }

    @Test
    public void overallJournal_newOfEachTypeAndRowActionsByType() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001");
        OverallJournal journal = (OverallJournal) tile(main, "All documents");
        long order = newDoc(journal, () -> menu(journal, com.obnoria.erp.R.id.new_order), "1", 1);
        long payment = newDoc(journal, () -> menu(journal, com.obnoria.erp.R.id.new_payment), "10");
        long check = newDoc(journal, () -> menu(journal, com.obnoria.erp.R.id.new_storecheck), "2", 4);
        assertEquals(3, rows(journal));
        // newest first, each row names its document
        assertEquals("storecheck", cursorString(journal, 0, "_document"));
        assertEquals("invoice", cursorString(journal, 1, "_document"));
        assertEquals("order", cursorString(journal, 2, "_document"));

        // copy of the order row: a new order with its lines
        rowAction(journal, 2, com.obnoria.erp.R.id.copy_document);
        waitRows(journal, 4);
        assertEquals("2", query("SELECT count(*) FROM doc_orders"));
        assertEquals("2", query("SELECT count(*) FROM doc_orders_products"));

        // the payment: deleting an unsent one is refused by its rule, sent it may go
        setting("PAYMENT_DOCUMENT_SETTINGS", "FORBID_DELETE_NOT_SEND", true);
        int pos = position(journal, "invoice");
        rowAction(journal, pos, com.obnoria.erp.R.id.delete_document);
        assertEquals(journal.getString(com.obnoria.erp.R.string.cant_delete_invoice), alertText());
        assertEquals("1", query("SELECT count(*) FROM doc_invoices"));
        rowAction(journal, pos, com.obnoria.erp.R.id.change_send_status);
        yes();
        assertEquals("1", query("SELECT send_status FROM doc_invoices WHERE _id=" + payment));

        // the storecheck row goes with its lines
        rowAction(journal, position(journal, "storecheck"), com.obnoria.erp.R.id.delete_document);
        yes();
        waitRows(journal, 3);
        assertEquals("0", query("SELECT count(*) FROM doc_storechecks_products WHERE doc_id=" + check));

        // delete sent: the sent payment goes, the unsent orders stay
        journal.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.del_send_documents));
        yes();
        waitRows(journal, 2);
        assertEquals("0", query("SELECT count(*) FROM doc_invoices"));
        assertEquals("2", query("SELECT count(*) FROM doc_orders WHERE _id>=" + order));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A document made as the user makes it: the action (a journal's "new", a route row's item)
     * opens the document screen; "add products" opens the picker, which writes the lines (product
     * code, count pairs) as it does and closes; then "save".
     */
    static long newDoc(Activity caller, Runnable action, Object... lines) throws Exception {
        action.run();
        IntentForResult started = lastStarted(caller);
        com.obnoria.erp.activities.DocumentActivity doc = (com.obnoria.erp.activities.DocumentActivity) build(started.intent);
        if (doc instanceof InvoiceDocument) {
            ((TextView) doc.findViewById(com.obnoria.erp.R.id.sum)).setText(String.valueOf(lines[0]));
            return save(doc, caller, started);
        }
        boolean order = doc instanceof OrderDocument;
        assertTrue(shadowOf(doc).clickMenuItem(com.obnoria.erp.R.id.add_products));
        IntentForResult picker = lastStarted(doc);
        String ref = order ? "order_products" : "storecheck_products";
        ProductsReferenceModel model = new ProductsReferenceModel(MetadataHelper.getReference(ref));
        model.setDaoModel(new EmptyTableDao(MetadataHelper.getReference(ref).getTableClass()));
        if (order) {
            model.selectPrice(((OrderDocument) doc).getTable().getCatPrice());
        }
        for (int i = 0; i < lines.length; i += 2) {
            try (Cursor cur = db().rawQuery("SELECT * FROM ref_products WHERE code=?", new String[]{(String) lines[i]})) {
                cur.moveToFirst();
                model.attachCursor(cur);
                double count = ((Number) lines[i + 1]).doubleValue();
                if (order) {
                    OrderDocumentModel.addProductCount(doc.getModel().getId(), 0L, model, count, null, null);
                } else {
                    StorecheckDocumentModel.addProductCount(doc.getModel().getId(), 0L, model, count, null);
                }
                model.detachCursor();
            }
        }
        shadowOf(doc).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle();
        return save(doc, caller, started);
    }

    static long save(MetadataBaseActivity doc, Activity caller, IntentForResult started) throws Exception {
        long id = ((com.obnoria.erp.activities.DocumentActivity) doc).getModel().getId();
        assertTrue(shadowOf(doc).clickMenuItem(com.obnoria.erp.R.id.ok_document));
        assertEquals(2, shadowOf(doc).getResultCode());
        shadowOf(caller).receiveResult(started.intent, 2, null);
        idle();
        return id;
    }

    static Activity tile(Activity main, String text) throws Exception {
        GridView menu = main.findViewById(R.id.menu);
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, menu);
            if (text.contentEquals(((TextView) v.findViewById(R.id.text)).getText())) {
                menu.performItemClick(v, i, 0);
                return build(lastStarted(main).intent);
            }
        }
        throw new AssertionError("no tile " + text);
    }

    /** The last activity started (the queue is the process's, so earlier starts are dropped). */
    static IntentForResult lastStarted(Activity a) {
        IntentForResult last = null;
        for (IntentForResult next; (next = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            last = next;
        }
        Intent plain = null;
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            plain = next;
        }
        assertTrue(last != null || plain != null);
        return last != null && (plain == null || last.intent.filterEquals(plain)) ? last : new IntentForResult(plain, -1, null);
    }

    static void menu(Activity a, int itemId) {
        a.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    static Activity build(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppStart.waitUntilCreated(activity);
        idle();
        return activity;
    }

    static TableTreeLayout table(Activity a) {
        return a.findViewById(R.id.table_view);
    }

    static int rows(Activity a) {
        idle();
        Cursor c = table(a).getCursor();
        return c == null ? 0 : c.getCount();
    }

    static long rowId(Activity a, int position) {
        return table(a).getChildrenView().getAdapter().getItemId(position);
    }

    static void waitRows(Activity a, int n) {
        waitFor(() -> rows(a) == n);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static AdapterView.AdapterContextMenuInfo rowInfo(Activity a, int position) {
        AdapterView<?> list = table(a).getChildrenView();
        View row = list.getAdapter().getView(position, null, list);
        return new AdapterView.AdapterContextMenuInfo(row, position, list.getAdapter().getItemId(position));
    }

    /** The long-press menu of a row, as the screen builds it. */
    static ContextMenu rowMenu(Activity a, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, table(a).getChildrenView(), rowInfo(a, position));
        return menu;
    }

    static boolean rowAction(Activity a, int position, int itemId) {
        AdapterView.AdapterContextMenuInfo info = rowInfo(a, position);
        boolean handled = a.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
        return handled;
    }

    static com.obnoria.erp.widgets.tabletree.TableTreeChildrenView.ItemTag tag(Activity a, int position) {
        return (com.obnoria.erp.widgets.tabletree.TableTreeChildrenView.ItemTag) rowInfo(a, position).targetView.getTag();
    }

    static String cursorString(Activity a, int position, String column) {
        Cursor c = table(a).getCursor();
        assertTrue(c.moveToPosition(position));
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static int position(Activity a, String document) {
        for (int i = 0; i < rows(a); i++) {
            if (document.equals(cursorString(a, i, "_document"))) {
                return i;
            }
        }
        throw new AssertionError(document);
    }

    static String alertText() {
        return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void yes() {
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** OK on the period dialog (from the first document's date to today); the text it shows. */
    static String report() {
        Dialog dialog = latestDialog();
        dialog.findViewById(com.obnoria.erp.R.id.btn_ok).performClick();
        idle();
        return ((TextView) dialog.findViewById(com.obnoria.erp.R.id.tw_report_info)).getText().toString();
    }

    static void setting(String settings, String key, boolean on) {
        BooleanListSettingsBase s = LiteErp.getSettings(settings);
        s.getSettingsScope().get(key).setBoolStatus(on);
        s.save();
    }

    static android.database.sqlite.SQLiteDatabase db() {
        return LiteErpOrmHelper.getInstance().getWritableDatabase();
    }

    static String query(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static double num(String sql) {
        return Double.parseDouble(query(sql));
    }

    static double restOf(String product) {
        return num("SELECT rest FROM ref_products WHERE code='" + product + "'");
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
