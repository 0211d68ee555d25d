package com.obnoria.erp.configuration.preselling.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.activities.MultiSelectReference;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.DocumentWithCustomerTPTable;
import com.obnoria.erp.configuration.preselling.data.DocumentWithCustomerTable;
import com.obnoria.erp.configuration.preselling.helpers.PreSellingChunkHelper;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.print.DocumentChunk;
import com.obnoria.erp.widgets.ValueListSpinner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What the documents of a customer (order, store check, payment) share: the number, date and
 * customer of the header, the note, the head and products tabs, the products picker, and the
 * company's and customer's template data.
 */
abstract class CustomerDocumentActivity extends DocumentActivity {
    static final String DATE_FORMAT = "dd/MM/yy HH:mm";

    public abstract DocumentWithCustomerTable getTable();

    /**
     * The customer picked in the customers reference after a tap on the customer view.
     */
    protected abstract void onCustomerSelected(CustomerTable customer);

    protected void initCustomerView() {
        findViewById(R.id.customer).setOnClickListener(view ->
                selectFromReference(view, MyMetadata.REF_CUSTOMERS,
                        (viewId, record) -> onCustomerSelected((CustomerTable) record)));
    }

    /**
     * Inflates the head and products layouts into the tabs of R.id.tabhost and shows the head.
     */
    protected void initTabs(int headLayoutId, int headId, int productsLayoutId, int productsId) {
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        LayoutInflater.from(this).inflate(headLayoutId, tabHost.getTabContentView(), true);
        LayoutInflater.from(this).inflate(productsLayoutId, tabHost.getTabContentView(), true);
        Resources res = getResources();
        TabHost.TabSpec headTab = tabHost.newTabSpec("tab_one_btn_tab");
        headTab.setIndicator(getString(R.string.entries_tab_title), res.getDrawable(R.drawable.ic_tab_head));
        headTab.setContent(headId);
        tabHost.addTab(headTab);
        TabHost.TabSpec productsTab = tabHost.newTabSpec("tab_two_btn_tab");
        productsTab.setIndicator(getString(R.string.products_tab_title), res.getDrawable(R.drawable.ic_tab_products));
        productsTab.setContent(productsId);
        tabHost.addTab(productsTab);
        tabHost.setCurrentTab(0);
    }

    protected void initTradePointView() {
        ((ValueListSpinner) findViewById(R.id.trade_point)).setListener((item, isFirstCall) -> {
            DocumentWithCustomerTPTable table = (DocumentWithCustomerTPTable) getTable();
            if (!item.getValue().equals(table.getTradePoint())) {
                table.setTradePoint(item.getValue());
                setModified();
            }
        });
    }

    /**
     * Shows the number, the date and the customer of the header.
     */
    protected void showHeader() {
        DocumentWithCustomerTable table = getTable();
        ((TextView) findViewById(R.id.number)).setText(table.getNumber());
        ((TextView) findViewById(R.id.date)).setText(new SimpleDateFormat(DATE_FORMAT).format(new Date(table.getDateTime())));
        TextView customerView = (TextView) findViewById(R.id.customer);
        if (table.getCustomerName() != null) {
            customerView.setText(Utils.getUnderLineText(table.getCustomerName()));
        } else {
            customerView.setText(Utils.getUnderLineText(getString(R.string.client_isnt_set)));
        }
    }

    /**
     * The note typed in R.id.info; the document is modified when it differs from the given one.
     */
    protected String readInfo(String info) {
        String text = ((EditText) findViewById(R.id.info)).getText().toString();
        if (!text.equals(info == null ? "" : info)) {
            setModified();
        }
        return text;
    }

    /**
     * Tells the user with the message and returns false when no customer is selected.
     */
    protected boolean checkCustomerSelected(int messageId) {
        if (getTable().getCustomerCode() == null) {
            AlertHelper.simpleAlert(this, messageId, null).show();
            return false;
        }
        return true;
    }

    /**
     * Asks whether to delete a line; runs the deletion on yes.
     */
    protected void confirmDeleteRecord(Runnable delete) {
        AlertHelper.yesNoAlert(this, com.obnoria.erp.liteerp.R.string.delete_row_confirmation, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                delete.run();
            }
        }).show();
    }

    /**
     * Opens the products picker of the reference for the lines table, with the document, its
     * customer and the extras.
     */
    protected void startProductsPicker(String referenceName, String tableName, String[] docFields, Bundle extras) {
        extras.putLong(MultiSelectReference.EXTRA_DOC_ID, getModel().getId());
        extras.putString(MultiSelectReference.EXTRA_DOC_TABLE_NAME, tableName);
        extras.putStringArray(MultiSelectReference.EXTRA_DOC_FIELDS, docFields);
        extras.putString(ProductsMultiSelectReference.EXTRA_CUSTOMER_CODE, getTable().getCustomerCode());
        DocumentProductsPicker.start(this, referenceName, extras);
    }

    /**
     * Adds the company and the customer's (and products') reference data; the customer's data
     * needs a customer.
     */
    @Override
    protected void onDocumentChunkCreated(DocumentChunk chunk) {
        if (getTable().getCustomerCode() != null) {
            PreSellingChunkHelper.fillChunkWithSettings(chunk);
        }
    }
}
