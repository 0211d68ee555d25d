package com.obnoria.erp.configuration.preselling.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import com.obnoria.erp.activities.JournalActivity;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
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

        long id = newOrder(journal, () -> menu(journal, com.obnoria.erp.R.id.new_document), "1", 3);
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

    // ------------------------------------------------------------------ helpers

    /** Through the journal's "new" (or the given item), the order screen, a picker's lines and "save". */
    static long newOrder(Activity caller, Runnable action, String product, double count) throws Exception {
        action.run();
        IntentForResult started = lastStarted(caller);
        OrderDocument doc = (OrderDocument) build(started.intent);
        // "add products" opens the picker; it writes the lines as below and closes
        assertTrue(shadowOf(doc).clickMenuItem(com.obnoria.erp.R.id.add_products));
        IntentForResult picker = lastStarted(doc);
        ProductsReferenceModel model = new ProductsReferenceModel(MetadataHelper.getReference("order_products"));
        model.setDaoModel(new EmptyTableDao(MetadataHelper.getReference("order_products").getTableClass()));
        model.selectPrice(doc.getTable().getCatPrice());
        try (Cursor cur = db().rawQuery("SELECT * FROM ref_products WHERE code=?", new String[]{product})) {
            cur.moveToFirst();
            model.attachCursor(cur);
            OrderDocumentModel.addProductCount(doc.getModel().getId(), 0L, model, count, null, null);
            model.detachCursor();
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
