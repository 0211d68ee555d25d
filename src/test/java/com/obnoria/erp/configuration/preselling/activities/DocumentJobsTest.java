package com.obnoria.erp.configuration.preselling.activities;

import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obnoria.erp.AppStart;
import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.widgets.NumberPicker;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;
import com.obnoria.erp.widgets.tabletree.TextCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The document screens as the user works them: opened from a journal, a customer's long press
 * or another document; head fields, the products pickers and count dialogs, then the rows saved
 * and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    private static final String LINES = "doc_orders_products";
    /** The journal's start of the document last opened from a row. */
    private static IntentForResult opened;

    // ------------------------------------------------------------------ new order

    @Test
    public void order_fromOrdersJournal_headPickersDiscountsRecalculationSaveReopen() throws Exception {
        Activity main = AppStart.launch();
        setting("ORDER_DOCUMENT_SETTINGS", "ENABLE_CACLULATE_REST", true);
        setting("ORDER_DOCUMENT_SETTINGS", "ENABLE_SET_CUSTOM_PRICE", true);
        double rest1 = restOf("1"), rest2 = restOf("2");
        OrdersJournal journal = (OrdersJournal) tile(main, "Orders");
        menu(journal, R.id.new_document);
        IntentForResult started = lastStarted(journal);
        OrderDocument doc = (OrderDocument) build(started.intent);
        assertEquals(doc.getString(R.string.client_isnt_set), text(doc, R.id.customer));

        // head: customer from the reference, then the delivery date and a note
        pickCustomer(doc, R.id.customer, "C001");
        assertEquals("Corner Shop", text(doc, R.id.customer));
        assertEquals("Retail", doc.getTable().getCatPrice());
        assertEquals("TP01", doc.getTable().getTradePoint());
        doc.findViewById(R.id.delivery_date).performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) doc.findViewById(R.id.info)).setText("call first");

        // the table picker: count cell +1 twice, rest cell -1, then the count dialog in packs
        Activity picker = addProducts(doc, OrderProductsTableReference.class);
        openGroup(picker, "G1");
        tap(picker, "1", LINES + "_count");
        tap(picker, "1", LINES + "_count");
        tap(picker, "1", "rest");
        assertEquals(1, num("SELECT count FROM " + LINES + " WHERE code='1'"), 1e-9);
        assertEquals(0.55, num("SELECT price FROM " + LINES + " WHERE code='1'"), 1e-9); // the customer's own price
        tap(picker, "2", "name");
        Dialog count = latestDialog();
        count.findViewById(R.id.cbx_packaging).performClick();
        ((NumberPicker) count.findViewById(R.id.np_product_count)).setCurrent(2);
        count.findViewById(R.id.price).performClick(); // custom price: the product's prices listed
        AlertDialog prices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, prices.getListView().getAdapter().getCount());
        shadowOf(prices).clickOnItem(3); // another price, typed with a decimal comma
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) typed.findViewById(R.id.edit_box)).setText("0,9");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0.90", ((TextView) count.findViewById(R.id.price)).getText().toString());
        count.findViewById(R.id.price).performClick();
        prices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(prices).clickOnItem(0); // Retail 0.95
        count.findViewById(com.obnoria.erp.liteerp.R.id.btn_ok).performClick();
        idle();
        assertEquals("2|6|0.95|11.4|18", query("SELECT count||'|'||koef||'|'||price||'|'||sum||'|'||weight FROM "
                + LINES + " WHERE code='2'").replace(".0|", "|").replace(".0", ""));
        assertEquals(rest1 - 1, restOf("1"), 1e-9);
        assertEquals(rest2 - 12, restOf("2"), 1e-9);
        shadowOf(doc).receiveResult(picker.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor(() -> rowsOf(doc) == 2);
        idle();
        assertEquals("11.95", text(doc, R.id.sum));
        assertEquals("18.50", text(doc, R.id.weight));
        assertEquals(View.VISIBLE, doc.findViewById(R.id.weight_line).getVisibility());

        // a line discount of 10 %, then a document discount of 1 in sum spread over the lines
        lineAction(doc, 1, R.id.discount_percent_record);
        enterNumber("10");
        waitFor(() -> "10.81".equals(text(doc, R.id.sum)));
        menu(doc, R.id.discount_sum);
        enterNumber("1");
        waitFor(() -> "10.95".equals(text(doc, R.id.sum)));
        assertEquals(1, num("SELECT sum(discount) FROM " + LINES), 1e-9);

        // another price category: the lines are priced again after "yes"
        ((Spinner) doc.findViewById(R.id.cat_price)).setSelection(1);
        idle();
        assertEquals("Trade", doc.getTable().getCatPrice());
        yes();
        waitFor(() -> "0.85".equals(query("SELECT price FROM " + LINES + " WHERE code='2'")));
        assertEquals(0.55, num("SELECT price FROM " + LINES + " WHERE code='1'"), 1e-9);
        String linesSum = query("SELECT round(sum(sum),2) FROM " + LINES);
        waitFor(() -> linesSum.equals(text(doc, R.id.sum)));

        long id = save(doc, journal, started);
        assertEquals("C001|Corner Shop|TP01|Trade|cash|call first|0", query("SELECT customer_code||'|'||customer_name||'|'||"
                + "trade_point||'|'||cat_price||'|'||pay_type||'|'||info||'|'||ifnull(send_status,0) FROM doc_orders WHERE _id=" + id));
        assertEquals(Double.parseDouble(linesSum), num("SELECT sum FROM doc_orders WHERE _id=" + id), 1e-9);
        assertEquals(18.5, num("SELECT weight FROM doc_orders WHERE _id=" + id), 1e-9);
        assertTrue(num("SELECT delivery FROM doc_orders WHERE _id=" + id) > 0);
        assertEquals(1, rows(journal));

        // reopened from the journal: the line count changed in the dialog, the note changed
        OrderDocument again = (OrderDocument) openRow(journal);
        assertEquals("call first", text(again, R.id.info));
        waitFor(() -> rowsOf(again) == 2);
        again.onSubTableItemClick("products", lineTag(again, 0));
        Dialog edit = latestDialog();
        ((NumberPicker) edit.findViewById(R.id.np_product_count)).setCurrent(3);
        edit.findViewById(com.obnoria.erp.liteerp.R.id.btn_ok).performClick();
        ((EditText) again.findViewById(R.id.info)).setText("changed");
        idle();
        save(again, journal, opened);
        assertEquals("changed", query("SELECT info FROM doc_orders WHERE _id=" + id));
        assertEquals(3, num("SELECT count FROM " + LINES + " WHERE code='1'"), 1e-9);
        assertEquals(rest1 - 3, restOf("1"), 1e-9);
        assertEquals(19.5, num("SELECT weight FROM doc_orders WHERE _id=" + id), 1e-9); // kept by the count dialog
        assertEquals("1", query("SELECT count(*) FROM doc_orders"));
    }

    @Test
    public void order_fromCustomerLongPressAndFromAllDocuments_gallery() throws Exception {
        Activity main = AppStart.launch();
        Activity customers = tile(main, "Customers");
        assertTrue(customers instanceof CustomersReference);
        int row = position(customers, "C005");
        assertTrue(rowMenu(customers, row).findItem(R.id.order).isVisible());
        rowAction(customers, row, R.id.order);
        IntentForResult started = lastStarted(customers);
        assertEquals(101, started.requestCode);
        OrderDocument doc = (OrderDocument) build(started.intent);
        assertEquals("City Warehouse", text(doc, R.id.customer));
        assertEquals("Wholesale", doc.getTable().getCatPrice());
        assertEquals("TP06", doc.getTable().getTradePoint());

        // the gallery picker (the view type of the settings): a tap on the count adds one
        LiteErp.getSession().remove("order_productsstate");
        com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings refs = LiteErp.getSettings("REFERENCE_SETTINGS");
        refs.setProductsViewType(1);
        OrderProductsGalleryReference gallery = (OrderProductsGalleryReference) addProducts(doc, OrderProductsGalleryReference.class);
        galleryCount(gallery, "G1", "1");
        assertEquals(0.48, num("SELECT price FROM " + LINES + " WHERE code='1'"), 1e-9);
        // switched to the table, which takes over the document's request
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.table));
        Intent table = shadowOf(gallery).getNextStartedActivity();
        assertEquals(OrderProductsTableReference.class.getName(), table.getComponent().getClassName());
        assertTrue((table.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(doc.getModel().getId(), table.getLongExtra("doc_id", 0));
        shadowOf(doc).receiveResult(gallery.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor(() -> rowsOf(doc) == 1);
        idle();
        assertEquals("0.48", text(doc, R.id.sum));
        shadowOf(doc).clickMenuItem(R.id.ok_document);
        assertEquals("C005|TP06|Wholesale|0.48", query("SELECT customer_code||'|'||trade_point||'|'||cat_price||'|'||sum FROM doc_orders"));

        // the all-documents journal: a new order for the customer the long press chose
        OverallJournal overall = (OverallJournal) tile(main, "All documents");
        assertEquals(1, rows(overall));
        long id = newDoc(overall, () -> menu(overall, R.id.new_order), "2", 2);
        assertEquals("C005", query("SELECT customer_code FROM doc_orders WHERE _id=" + id));
        assertEquals(2, rows(overall));
        assertEquals("order", cursorString(overall, 0, "_document"));
    }

    // ------------------------------------------------------------------ the order's rules

    @Test
    public void orderRules_expiredDebtRouteSentOrderTooHighCount() throws Exception {
        Activity main = AppStart.launch();
        OrdersJournal journal = (OrdersJournal) tile(main, "Orders");

        // expired debt, new documents forbidden: the session customer is not taken, nor a picked one
        setting("ORDER_DOCUMENT_SETTINGS", "FORBID_NEW_WITH_EXPIRED_DEBT", true);
        LiteErp.getSession().put("customer_id", "C002");
        menu(journal, R.id.new_document);
        IntentForResult started = lastStarted(journal);
        OrderDocument doc = (OrderDocument) build(started.intent);
        assertNull(doc.getTable().getCustomerCode());
        pickCustomer(doc, R.id.customer, "C002");
        assertTrue(alertText(), alertText().contains("120") && alertText().contains("Green Market"));
        assertNull(doc.getTable().getCustomerCode());
        shadowOf(doc).clickMenuItem(R.id.add_products);
        assertEquals(doc.getString(R.string.customer_not_selected_no_add_products), alertText());
        setting("ORDER_DOCUMENT_SETTINGS", "FORBID_NEW_WITH_EXPIRED_DEBT", false);

        // orders only from the route: a customer with no route today is refused
        setting("ORDER_DOCUMENT_SETTINGS", "CREATE_ORDER_ONLY_FROM_ROUTE", true);
        db().execSQL("DELETE FROM routes WHERE customer_code='C003'");
        pickCustomer(doc, R.id.customer, "C003");
        assertEquals(doc.getString(R.string.customer_is_not_in_route), alertText());
        assertNull(doc.getTable().getCustomerCode());
        setting("ORDER_DOCUMENT_SETTINGS", "CREATE_ORDER_ONLY_FROM_ROUTE", false);

        // a count above the limit is refused by the dialog
        pickCustomer(doc, R.id.customer, "C001");
        Activity picker = addProducts(doc, OrderProductsTableReference.class);
        openGroup(picker, "G1");
        tap(picker, "1", "name");
        Dialog count = latestDialog();
        ((NumberPicker) count.findViewById(R.id.np_product_count)).setCurrent(1e12);
        count.findViewById(com.obnoria.erp.liteerp.R.id.btn_ok).performClick();
        assertEquals(doc.getString(R.string.alert_too_high_count), alertText());
        assertEquals("0", query("SELECT count(*) FROM " + LINES));
        tap(picker, "1", LINES + "_count");
        shadowOf(doc).receiveResult(picker.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
        shadowOf(doc).clickMenuItem(R.id.ok_document);
        shadowOf(journal).receiveResult(started.intent, 2, null);
        waitRows(journal, 1);

        // a sent order, editing sent documents forbidden: opened read-only
        db().execSQL("UPDATE doc_orders SET send_status=1");
        setting("ORDER_DOCUMENT_SETTINGS", "FORBID_EDIT_SENT_DOCUMENT", true);
        OrderDocument sent = (OrderDocument) openRow(journal);
        assertFalse(sent.findViewById(R.id.customer).isEnabled());
        assertFalse(sent.findViewById(R.id.info).isEnabled());
        assertFalse(menuOf(sent).findItem(R.id.ok_document).isVisible());
        assertFalse(menuOf(sent).findItem(R.id.add_products).isVisible());
    }

    // ------------------------------------------------------------------ input on a base document

    @Test
    public void baseInput_paymentFromOrderRow_andDebtPickedInNewPayment() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001");
        OrdersJournal orders = (OrdersJournal) tile(main, "Orders");
        long order = newDoc(orders, () -> menu(orders, R.id.new_document), "1", 3);
        String number = query("SELECT number FROM doc_orders WHERE _id=" + order);

        rowAction(orders, 0, R.id.base_input_document);
        IntentForResult started = lastStarted(orders);
        assertEquals(103, started.requestCode);
        InvoiceDocument payment = (InvoiceDocument) build(started.intent);
        assertEquals(number, text(payment, R.id.base_doc));
        assertEquals("Corner Shop", text(payment, R.id.customer));
        assertEquals("1.80", text(payment, R.id.sum)); // 3 x 0.6
        long id = save(payment, orders, started);
        assertEquals(number + "|C001|1.8", query("SELECT base_doc||'|'||customer_code||'|'||sum FROM doc_invoices WHERE _id=" + id));

        // a new payment picks its base document: a debt, from the debts journal
        LiteErp.getSession().remove("customer_id");
        Journal payments = (Journal) tile(main, "Payments");
        menu(payments, R.id.new_document);
        IntentForResult next = lastStarted(payments);
        InvoiceDocument second = (InvoiceDocument) build(next.intent);
        second.findViewById(R.id.base_doc).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Order, Debt
        IntentForResult pick = lastStarted(second);
        Activity debts = build(pick.intent);
        assertTrue(debts instanceof DebtJournal);
        ((DebtJournal) debts).onTableItemClick(0, null, tag(debts, 0));
        shadowOf(second).receiveResult(pick.intent, shadowOf(debts).getResultCode(), shadowOf(debts).getResultIntent());
        idle();
        assertEquals("D-0001", text(second, R.id.base_doc));
        assertEquals("Corner Shop", text(second, R.id.customer));
        assertEquals("31.20", text(second, R.id.sum));
        long id2 = save(second, payments, next);
        assertEquals("D-0001|C001|31.2", query("SELECT base_doc||'|'||customer_code||'|'||sum FROM doc_invoices WHERE _id=" + id2));
    }

    // ------------------------------------------------------------------ storecheck

    @Test
    public void storecheck_newWithCountsAndPrices_saveReopenChange() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C002");
        StorechecksJournal journal = (StorechecksJournal) tile(main, "Storechecks");
        menu(journal, R.id.new_document);
        IntentForResult started = lastStarted(journal);
        StorecheckDocument doc = (StorecheckDocument) build(started.intent);
        assertEquals("Green Market", text(doc, R.id.customer));
        assertEquals("TP03", doc.getTable().getTradePoint());

        Activity picker = addProducts(doc, StorecheckProductsTableReference.class);
        openGroup(picker, "G1");
        assertTrue(row(picker, 0).getColumnIndex("cpd_price") >= 0); // the customer's data joined
        tap(picker, "1", "doc_storechecks_products_count");
        tap(picker, "1", "doc_storechecks_products_count");
        tap(picker, "1", "rest");
        tap(picker, "2", "name");
        Dialog count = latestDialog();
        ((NumberPicker) count.findViewById(R.id.np_product_count)).setCurrent(4);
        ((TextView) count.findViewById(R.id.price)).setText("1,25");
        count.findViewById(com.obnoria.erp.liteerp.R.id.btn_ok).performClick();
        idle();
        shadowOf(doc).receiveResult(picker.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor(() -> rowsOf(doc) == 2);
        ((EditText) doc.findViewById(R.id.info)).setText("shelf check");
        long id = save(doc, journal, started);
        assertEquals("C002|TP03|shelf check", query("SELECT customer_code||'|'||trade_point||'|'||info FROM doc_storechecks WHERE _id=" + id));
        assertEquals("1|1.0|null;2|4.0|1.25", query("SELECT group_concat(code||'|'||count||'|'||ifnull(price,'null'),';') FROM "
                + "(SELECT * FROM doc_storechecks_products WHERE doc_id=" + id + " ORDER BY code)"));

        StorecheckDocument again = (StorecheckDocument) openRow(journal);
        assertEquals("shelf check", text(again, R.id.info));
        waitFor(() -> rowsOf(again) == 2);
        again.onSubTableItemClick("products", lineTag(again, 1));
        Dialog edit = latestDialog();
        ((NumberPicker) edit.findViewById(R.id.np_product_count)).setCurrent(6);
        edit.findViewById(com.obnoria.erp.liteerp.R.id.btn_ok).performClick();
        idle();
        save(again, journal, opened);
        assertEquals(7, num("SELECT sum(count) FROM doc_storechecks_products WHERE doc_id=" + id), 1e-9);
    }

    // ------------------------------------------------------------------ payment

    @Test
    public void payment_sumMandatory_forbidEditSaved() throws Exception {
        Activity main = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C004");
        Journal payments = (Journal) tile(main, "Payments");
        menu(payments, R.id.new_document);
        IntentForResult started = lastStarted(payments);
        InvoiceDocument doc = (InvoiceDocument) build(started.intent);
        assertEquals("Morning Cafe", text(doc, R.id.customer));

        shadowOf(doc).clickMenuItem(R.id.ok_document);
        assertEquals(doc.getString(R.string.sum_is_mandatory), alertText());
        assertFalse(doc.isFinishing());
        ((EditText) doc.findViewById(R.id.sum)).setText("abc");
        shadowOf(doc).clickMenuItem(R.id.ok_document);
        assertFalse(doc.isFinishing());
        assertEquals("0", query("SELECT count(*) FROM doc_invoices"));

        ((EditText) doc.findViewById(R.id.sum)).setText("12,5");
        pickCustomer(doc, R.id.customer, "C003");
        long id = save(doc, payments, started);
        assertEquals("C003|12.5", query("SELECT customer_code||'|'||sum FROM doc_invoices WHERE _id=" + id));

        // saved payments may not be changed: reopened read-only
        setting("PAYMENT_DOCUMENT_SETTINGS", "FORBID_EDIT_SAVED", true);
        InvoiceDocument saved = (InvoiceDocument) openRow(payments);
        assertEquals("12.50", text(saved, R.id.sum));
        assertFalse(saved.findViewById(R.id.sum).isEnabled());
        assertFalse(menuOf(saved).findItem(R.id.ok_document).isVisible());
    }

    // ------------------------------------------------------------------ debt

    @Test
    public void debt_openFromDebtsJournal_headProductsAndSumsReport() throws Exception {
        Activity main = AppStart.launch();
        Activity debts = tile(main, "Debts");
        DebtDocument doc = (DebtDocument) openRow(debts);
        assertEquals("D-0001", text(doc, R.id.number));
        assertEquals("Corner Shop", text(doc, R.id.customer));
        assertEquals("Corner Shop, 1 Main St", text(doc, R.id.trade_point));
        assertEquals("Retail", text(doc, R.id.cat_price));
        assertEquals("Cash", text(doc, R.id.pay_type));
        assertEquals("31.20", text(doc, R.id.sum));
        waitFor(() -> rowsOf(doc) == 3);
        doc.onOptionsItemSelected(new RoboMenuItem(R.id.order_report));
        String report = alertText();
        assertTrue(report, report.contains("31.2") && report.contains("32.2") && report.contains(": 3") && report.contains(": 42"));
    }

    // ------------------------------------------------------------------ helpers

    /** The options menu as the screen builds it. */
    private static android.view.Menu menuOf(Activity a) {
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap on a reference field and the record the reference returns. */
    private static void pickCustomer(Activity doc, int viewId, String code) {
        doc.findViewById(viewId).performClick();
        IntentForResult pick = lastStarted(doc);
        shadowOf(doc).receiveResult(pick.intent, 2, new Intent().putExtra("table_record",
                ReferenceHelper.getRecordByCode(CustomerTable.class, code)));
        idle();
    }

    private static Activity addProducts(DocumentActivity doc, Class<?> expected) throws Exception {
        assertTrue(shadowOf(doc).clickMenuItem(R.id.add_products));
        IntentForResult started = lastStarted(doc);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return build(started.intent);
    }


    private static int rowsOf(DocumentActivity doc) {
        idle();
        Cursor c = ((TableTreeLayout) doc.findViewById(R.id.table_products)).getCursor();
        return c == null ? 0 : c.getCount();
    }

    /** The row of a code, read as the list reads it (a row just changed has its own cursor). */
    private static int position(Activity a, String code) {
        idle();
        AdapterView<?> list = table(a).getChildrenView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(row(a, i).getString(row(a, i).getColumnIndexOrThrow("code")))) {
                return i;
            }
        }
        throw new AssertionError("no row " + code);
    }

    private static Cursor row(Activity a, int position) {
        return (Cursor) table(a).getChildrenView().getAdapter().getItem(position);
    }

    private static void openGroup(Activity picker, String group) {
        int pos = position(picker, group);
        ListView list = (ListView) table(picker).getChildrenView();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        waitFor(() -> {
            idle();
            Cursor c = table(picker).getCursor();
            return c != null && c.moveToFirst() && group.equals(c.getString(c.getColumnIndexOrThrow("parent")));
        });
    }

    /** A tap on a product row's cell of the given column. */
    private static void tap(Activity picker, String code, String column) {
        int pos = position(picker, code);
        int index = row(picker, pos).getColumnIndexOrThrow(column);
        ((com.obnoria.erp.widgets.tabletree.TableTreeLayout.Listener) picker).onTableItemClick(pos, new TextCell(index), tag(picker, pos));
        idle();
    }

    /** In the gallery: a tap on the group tile, then on the product tile's count. */
    private static void galleryCount(OrderProductsGalleryReference gallery, String group, String code) {
        galleryTile(gallery, group).performClick();
        idle();
        galleryTile(gallery, code).findViewById(R.id.count).performClick();
        idle();
    }

    private static View galleryTile(Activity gallery, String code) {
        android.widget.GridView tiles = gallery.findViewById(R.id.tiles);
        android.widget.CursorAdapter adapter = (android.widget.CursorAdapter) tiles.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (code.equals(c.getString(c.getColumnIndexOrThrow("code")))) {
                return adapter.getView(i, null, tiles);
            }
        }
        throw new AssertionError("no tile " + code);
    }

    private static Activity openRow(Activity journal) throws Exception {
        ((com.obnoria.erp.widgets.tabletree.TableTreeLayout.Listener) journal).onTableItemClick(0, null, tag(journal, 0));
        opened = lastStarted(journal);
        assertEquals(102, opened.requestCode);
        return build(opened.intent);
    }

    private static TableTreeChildrenView.ItemTag lineTag(DocumentActivity doc, int position) {
        AdapterView<?> list = ((TableTreeLayout) doc.findViewById(R.id.table_products)).getChildrenView();
        return (TableTreeChildrenView.ItemTag) list.getAdapter().getView(position, null, list).getTag();
    }

    /** An item of a document line's long-press menu. */
    private static void lineAction(DocumentActivity doc, int position, int itemId) {
        AdapterView<?> list = ((TableTreeLayout) doc.findViewById(R.id.table_products)).getChildrenView();
        View row = list.getAdapter().getView(position, null, list);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, list.getAdapter().getItemId(position));
        doc.onCreateContextMenu(new ContextMenuBuilder(doc), list, info);
        doc.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    private static void enterNumber(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.tb_decimal_input_text)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
