/*
 * Shows one debt document on two tabs: a header filled from the model's DebtTable and a products
 * sub-table. Codes for trade point, price category, payment and delivery type are shown through
 * their value-list presentations, falling back to the raw code. The report option computes totals
 * from the products table's cursor and shows them in a text dialog.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.configuration.preselling.data.CatPricesTable;
import com.obnoria.erp.configuration.preselling.data.DebtProductsTable;
import com.obnoria.erp.configuration.preselling.data.DebtTable;
import com.obnoria.erp.configuration.preselling.data.DeliveryTypesTable;
import com.obnoria.erp.configuration.preselling.data.OrderSum;
import com.obnoria.erp.configuration.preselling.data.PayTypesTable;
import com.obnoria.erp.configuration.preselling.data.TradePointTable;
import com.obnoria.erp.configuration.preselling.models.DebtDocumentModel;
import com.obnoria.erp.data.ValueListTable;
import com.obnoria.erp.dialogs.SimpleTextDialog;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для отображения Дебиторки.
 *
 */

public class DebtDocument extends DocumentActivity {

    private static final Logger logger = LoggerFactory.getLogger(DebtDocument.class);


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup must come before any tab is added; both layouts are inflated into the shared tab
        // content so the specs can point at order_head and order_products by id.
        tabHost.setup();
        LayoutInflater.from(this).inflate(R.layout.doc_debt_head, tabHost.getTabContentView(), true);
        LayoutInflater.from(this).inflate(R.layout.doc_debt_products, tabHost.getTabContentView(), true);
        Resources res = getResources();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tab_one_btn_tab");
        tab1.setIndicator(getString(R.string.entries_tab_title), res.getDrawable(R.drawable.ic_tab_head));
        tab1.setContent(R.id.order_head);
        tabHost.addTab(tab1);
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tab_two_btn_tab");
        tab2.setContent(R.id.order_products);
        tab2.setIndicator(getString(R.string.products_tab_title), res.getDrawable(R.drawable.ic_tab_products));
        tabHost.addTab(tab2);
        tabHost.setCurrentTab(0);
        // Called last, after both tab layouts are inflated and the header tab is selected.
        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void updateView() {
        setTitle(R.string.debt_document_title);

        DebtTable item = getTable();
        ((TextView) findViewById(R.id.number)).setText(item.getNumber());
        TextView dateTV = (TextView) findViewById(R.id.date);
        // getDateTime is treated as epoch milliseconds and formatted as dd/MM/yy HH:mm in the
        // device's default time zone.
        dateTV.setText(new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date(item.getDateTime())));

        // Trade point is shown only when a customer name exists; otherwise the customer field gets
        // the not-set text and trade_point keeps its previous text.
        if (item.getCustomerName() != null) {

            ((TextView) findViewById(R.id.customer)).setText(item.getCustomerName());
            setValueSpinnerView(R.id.trade_point, TradePointTable.class, item.getTradePoint());
        } else {
            ((TextView) findViewById(R.id.customer)).setText(R.string.client_isnt_set);
        }

        setValueSpinnerView(R.id.cat_price, CatPricesTable.class, item.getCatPrice());
        setValueSpinnerView(R.id.pay_type, PayTypesTable.class, item.getPayType());
        setValueSpinnerView(R.id.delivery_type, DeliveryTypesTable.class, item.getDeliveryType());

        // A delivery value of 0 or less means none, and the field then keeps its previous text.
        if (item.getDelivery() > 0) {
            ((TextView) findViewById(R.id.delivery_date)).setText(new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date(item.getDelivery())));
        }

        ((EditText) findViewById(R.id.info)).setText(item.getInfo());
        ((TextView) findViewById(R.id.sum)).setText(Utils.getRoundedDecimalString(getTable().getSum()));

        findViewById(R.id.request_focus_btn).requestFocus();
    }

    @Override
    protected void initSubTables() {
        // Binds the products sub-table to the table_products view with DebtProductsTable rows.
        addSubTable("products", R.id.table_products, DebtProductsTable.class,0);
    }

    /**
     * Cast of the model's table; it holds only while the model carries a DebtTable.
     */
    public DebtTable getTable() {
        return (DebtTable) getModel().getTable();

    }

    @Override
    public DebtDocumentModel getModel() {
        return (DebtDocumentModel) super.getModel();
    }

    /**
     * Shows the presentation for id from the given value list, falls back to the raw id when none
     * is found, and clears the field on a database error.
     */
    private void setValueSpinnerView(int viewId, Class<? extends ValueListTable> vltClass, String id) {
        EditText presentationView = (EditText) findViewById(viewId);
        try {
            String spinnerValue = getModel().getPresentation(vltClass, id);
            if (spinnerValue == null) {
                presentationView.setText(id);
            } else {
                presentationView.setText(spinnerValue);
            }
        } catch (SQLException e) {
            logger.warn("Failed to set value spinner view", e);
            presentationView.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Totals come from the cursor the products view currently holds; the discount line is
        // sumNoDiscount minus sum, so 120 and 100 give 20.
        if (item.getItemId() == R.id.order_report) {
            TableTreeLayout tabletreeLayout = (TableTreeLayout) findViewById(R.id.table_products);
            Cursor c = tabletreeLayout.getCursor();
            OrderSum sum = getModel().calculateSum(c);

            SimpleTextDialog.ShowAlertText(this, getString(R.string.sum_with_discount_report) +
                            Utils.getRoundedDecimalString(sum.getSum()) + "\n" +
                            getString(R.string.sum_without_discount_report) + Utils.getRoundedDecimalString(sum.getSumNoDiscount()) + "\n" +
                            getString(R.string.discount_sum_report) + Utils.getRoundedDecimalString(sum.getSumNoDiscount() - sum.getSum()) + "\n" +
                            getString(R.string.positions_amount_report) + sum.getPositionCount() + "\n" +
                            getString(R.string.products_amount_report) + sum.getProductsCount(),
                    null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
