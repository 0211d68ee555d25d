package com.obnoria.erp.configuration.preselling.activities;

import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.cursorString;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.idle;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.lastStarted;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.menu;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.newDoc;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.query;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.rowAction;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.rows;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.setting;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.tile;
import static com.obnoria.erp.configuration.preselling.activities.JournalsTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.dbversions.DbTestVersion;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.ReferenceHelper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RoutesAndActTest {

    private static String routesOf(Calendar day) {
        int weekDay = day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : day.get(Calendar.DAY_OF_WEEK) - 1;
        return query("SELECT count(*) FROM routes WHERE week_day=" + weekDay);
    }

    @Test
    public void routes_visitPlanOfTheDay_orderFromARouteRow_anotherDay() throws Exception {
        Activity main = AppStart.launch();
        setting("ORDER_DOCUMENT_SETTINGS", "CREATE_ORDER_ONLY_FROM_ROUTE", true);
        RoutesActivity routes = (RoutesActivity) tile(main, "Route");
        Calendar today = Calendar.getInstance();
        assertEquals(routesOf(today), String.valueOf(rows(routes)));
        String customer = cursorString(routes, 0, "code");
        String tradePoint = cursorString(routes, 0, "trade_point_value");
        assertEquals(query("SELECT name FROM ref_customers WHERE code='" + customer + "'"), cursorString(routes, 0, "name"));
        assertEquals("0", cursorString(routes, 0, "doc_exists"));

        // the row's payment and storecheck items open those documents for its customer
        rowAction(routes, 0, R.id.payment);
        assertEquals(InvoiceDocument.class.getName(), lastStarted(routes).intent.getComponent().getClassName());
        rowAction(routes, 0, R.id.storecheck);
        assertEquals(StorecheckDocument.class.getName(), lastStarted(routes).intent.getComponent().getClassName());
        assertEquals(customer, LiteErp.getSession().get("customer_id"));

        // an order from the route row: its customer and trade point; the row is marked
        long id = newDoc(routes, () -> rowAction(routes, 0, R.id.order), "2", 1);
        assertEquals(customer, query("SELECT customer_code FROM doc_orders WHERE _id=" + id));
        assertEquals(tradePoint, query("SELECT trade_point FROM doc_orders WHERE _id=" + id));
        JournalsTest.waitFor(() -> "1".equals(cursorString(routes, 0, "doc_exists")));

        // another day: its own plan, no documents yet
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        menu(routes, R.id.date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows(routes, Integer.parseInt(routesOf(tomorrow)));
        assertEquals("0", cursorString(routes, 0, "doc_exists"));
        assertEquals(com.obnoria.erp.helpers.Utils.getStringDate_D_M_Y(tomorrow.getTimeInMillis()),
                ((TextView) routes.findViewById(R.id.date)).getText().toString().replaceAll(".* ", ""));
    }

    @Test
    public void reconciliationAct_tileOnceTheTableArrives_rowsOfTheSessionAndOfAPickedCustomer() throws Exception {
        Activity main = AppStart.launch();
        assertThrows(AssertionError.class, () -> tile(main, "Reconciliation"));

        // the table arrives from the office; the app starts again
        DbTestVersion.createTestDbFromResources(R.raw.reconciliation_act, "reconciliation_act.db");
        DbTestVersion.installTestDb("reconciliation_act.db");
        Activity again = AppStart.launch();
        LiteErp.getSession().put("customer_id", "C001");
        ReconciliationActActivity act = (ReconciliationActActivity) tile(again, "Reconciliation");
        assertEquals("Corner Shop", ((TextView) act.findViewById(R.id.customer)).getText().toString());
        assertEquals(5, rows(act));
        assertEquals("Opening balance", cursorString(act, 0, "document"));
        assertEquals("1", cursorString(act, 0, "is_total_row"));
        assertEquals("0", cursorString(act, 2, "debit"));
        assertEquals("500", cursorString(act, 2, "credit").replace(".0", ""));
        assertEquals("731.2", cursorString(act, 4, "debit"));

        // another customer from the customers reference
        menu(act, R.id.customer);
        IntentForResult pick = lastStarted(act);
        assertEquals("customers", pick.intent.getStringExtra("metadata_name"));
        shadowOf(act).receiveResult(pick.intent, 2, new Intent().putExtra("table_record",
                ReferenceHelper.getRecordByCode(CustomerTable.class, "C005")));
        idle();
        assertEquals("City Warehouse", ((TextView) act.findViewById(R.id.customer)).getText().toString());
        waitRows(act, 3);
        assertEquals("Closing balance", cursorString(act, 2, "document"));
        assertEquals("5200", cursorString(act, 2, "debit").replace(".0", ""));
    }
}
