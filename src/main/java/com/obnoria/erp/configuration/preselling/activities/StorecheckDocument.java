package com.obnoria.erp.configuration.preselling.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.activities.MultiSelectReference;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.configuration.preselling.data.TradePointTable;
import com.obnoria.erp.configuration.preselling.dialogs.StorecheckProductCountDialog;
import com.obnoria.erp.configuration.preselling.helpers.DocumentHelper;
import com.obnoria.erp.configuration.preselling.helpers.PreSellingChunkHelper;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.print.DocumentChunk;
import com.obnoria.erp.widgets.ValueListSpinner;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store check: the customer and trade point, and the products found on the shelf with their
 * quantity and price, picked in the store check products reference (table or gallery).
 */
public class StorecheckDocument extends DocumentActivity {
    private static final Logger logger = LoggerFactory.getLogger(StorecheckDocument.class);

    private static final String SUB_TABLE_PRODUCTS = "products";
    private static final String[] DOC_FIELDS = {StorecheckProductsTable.COUNT, StorecheckProductsTable.PRICE};

    private StorecheckProductCountDialog productCountDialog;
    /**
     * The line edited in the quantity dialog.
     */
    private long editRecordId;

    @Override
    public StorecheckDocumentModel getModel() {
        return (StorecheckDocumentModel) super.getModel();
    }

    public StorecheckTable getTable() {
        return (StorecheckTable) getModel().getTable();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        LayoutInflater.from(this).inflate(R.layout.doc_storecheck_head, tabHost.getTabContentView(), true);
        LayoutInflater.from(this).inflate(R.layout.doc_storecheck_products, tabHost.getTabContentView(), true);
        Resources res = getResources();
        TabHost.TabSpec headTab = tabHost.newTabSpec("tab_one_btn_tab");
        headTab.setIndicator(getString(R.string.entries_tab_title), res.getDrawable(R.drawable.ic_tab_head));
        headTab.setContent(R.id.head);
        tabHost.addTab(headTab);
        TabHost.TabSpec productsTab = tabHost.newTabSpec("tab_two_btn_tab");
        productsTab.setIndicator(getString(R.string.products_tab_title), res.getDrawable(R.drawable.ic_tab_products));
        productsTab.setContent(R.id.products);
        tabHost.addTab(productsTab);
        tabHost.setCurrentTab(0);

        findViewById(R.id.customer).setOnClickListener(view ->
                selectFromReference(view, MyMetadata.REF_CUSTOMERS,
                        (viewId, record) -> onCustomerSelected((CustomerTable) record)));
        ((ValueListSpinner) findViewById(R.id.trade_point)).setListener((item, isFirstCall) -> {
            if (!item.getValue().equals(getTable().getTradePoint())) {
                getTable().setTradePoint(item.getValue());
                setModified();
            }
        });

        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void initSubTables() {
        addSubTable(SUB_TABLE_PRODUCTS, R.id.table_products, StorecheckProductsTable.class, R.menu.doc_storecheck_list_context);
    }

    @Override
    protected void updateView() {
        StorecheckTable table = getTable();
        ((TextView) findViewById(R.id.number)).setText(table.getNumber());
        ((TextView) findViewById(R.id.date)).setText(new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date(table.getDateTime())));
        TextView customerView = (TextView) findViewById(R.id.customer);
        if (table.getCustomerName() != null) {
            customerView.setText(Utils.getUnderLineText(table.getCustomerName()));
        } else {
            customerView.setText(Utils.getUnderLineText(getString(R.string.client_isnt_set)));
        }

        ValueListSpinner tradePointView = (ValueListSpinner) findViewById(R.id.trade_point);
        List<TradePointTable> tradePoints = getTradePoints(table.getCustomerCode());
        tradePointView.getAdapter().setItems(tradePoints);
        if (!tradePoints.isEmpty()) {
            int position = table.getTradePoint() == null ? -1 : tradePointView.getAdapter().getPosition(table.getTradePoint());
            if (position < 0) {
                position = 0;
            }
            tradePointView.setSelection(position);
            table.setTradePoint(tradePointView.getAdapter().getValue(position));
        }
        ((EditText) findViewById(R.id.info)).setText(table.getInfo());
        findViewById(R.id.request_focus_btn).requestFocus();
    }

    @Override
    protected void updateModel() {
        String info = ((EditText) findViewById(R.id.info)).getText().toString();
        if (!info.equals(getTable().getInfo() == null ? "" : getTable().getInfo())) {
            setModified();
        }
        getTable().setInfo(info);
    }

    private List<TradePointTable> getTradePoints(String customerCode) {
        List<TradePointTable> result = new ArrayList<>();
        if (customerCode == null) {
            return result;
        }
        try {
            QueryBuilder<EmptyTable, Long> query = LiteErp.getConfiguration().getOrmManager()
                    .getTableDaoInstance(TradePointTable.class).getDao().queryBuilder().orderBy("_id", true);
            query.where().eq(TradePointTable.CUSTOMER_CODE, customerCode);
            for (EmptyTable record : query.query()) {
                result.add((TradePointTable) record);
            }
        } catch (SQLException e) {
            logger.error("Failed to read the trade points of {}", customerCode, e);
        }
        return result;
    }

    private void onCustomerSelected(CustomerTable customer) {
        if (customer == null || customer.getCode().equals(getTable().getCustomerCode())) {
            return;
        }
        updateModel();
        getTable().setCustomerCode(customer.getCode());
        getTable().setCustomerName(customer.getName());
        getTable().setTradePoint(null);
        setModified();
        updateView();
    }

    // ---------------------------------- products ----------------------------------

    private void addProducts() {
        StorecheckTable table = getTable();
        if (table.getCustomerCode() == null) {
            AlertHelper.simpleAlert(this, R.string.customer_not_selected_no_add_products, null).show();
            return;
        }
        updateModel();
        Bundle extras = new Bundle();
        extras.putLong(MultiSelectReference.EXTRA_DOC_ID, getModel().getId());
        extras.putString(MultiSelectReference.EXTRA_DOC_TABLE_NAME, StorecheckProductsTable.TABLE_NAME);
        extras.putStringArray(MultiSelectReference.EXTRA_DOC_FIELDS, DOC_FIELDS);
        extras.putString(ProductsMultiSelectReference.EXTRA_CUSTOMER_CODE, table.getCustomerCode());
        DocumentProductsPicker.start(this, MyMetadata.REF_STORECHECK_PRODUCTS_TABLE, extras);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pickers write the lines themselves and close without a result.
        if (requestCode == DocumentProductsPicker.REQUEST_CODE) {
            setModified();
            updateSubTables();
        }
    }

    @Override
    protected void onSubTableItemClick(String subTableName, TableTreeChildrenView.ItemTag itemTag) {
        editRecord(itemTag.id);
    }

    @Override
    protected boolean onSubTableContextItemSelected(String subTableName, MenuItem item, long rowId) {
        if (item.getItemId() == R.id.change_record) {
            editRecord(rowId);
        } else if (item.getItemId() == R.id.delete_record) {
            AlertHelper.yesNoAlert(this, com.obnoria.erp.liteerp.R.string.delete_row_confirmation, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteRecord(rowId);
                }
            }).show();
        } else {
            return false;
        }
        return true;
    }

    private void editRecord(long rowId) {
        StorecheckProductsTable row = (StorecheckProductsTable) getModel().getSubTableRecordById(StorecheckProductsTable.class, rowId);
        if (row == null) {
            updateSubTables();
            return;
        }
        editRecordId = rowId;
        getProductCountDialog().showSelectProductCountDialog(row.getCount() == null ? 0 : row.getCount(), row.getName(), row.getPrice());
    }

    private StorecheckProductCountDialog getProductCountDialog() {
        if (productCountDialog == null) {
            productCountDialog = new StorecheckProductCountDialog(this);
            productCountDialog.setOkListener(view -> {
                double count = productCountDialog.getSelectedProductCount();
                if (count == 0) {
                    getModel().deleteSubTableRecord(StorecheckProductsTable.class, editRecordId);
                } else {
                    try {
                        getModel().updateProductCount(editRecordId, count, productCountDialog.getPrice());
                    } catch (SQLException e) {
                        logger.error("Failed to change the store check line {}", editRecordId, e);
                    }
                }
                productCountDialog.closeDialog();
                setModified();
                updateSubTables();
            });
        }
        return productCountDialog;
    }

    private void deleteRecord(long rowId) {
        getModel().deleteSubTableRecord(StorecheckProductsTable.class, rowId);
        setModified();
        updateSubTables();
    }

    @Override
    protected void deleteSubTablesRecords() {
        getModel().deleteAllDocProducts(getModel().getId());
    }

    // ---------------------------------- menu ----------------------------------

    @Override
    protected void onMenuCreated(Menu menu) {
        super.onMenuCreated(menu);
        DocumentHelper.displayMenuAccordingToRole(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_products) {
            addProducts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isPhotoAllowed() {
        if (getTable().getCustomerCode() == null) {
            AlertHelper.simpleAlert(this, R.string.customer_not_selected_no_photo, null).show();
            return false;
        }
        return true;
    }

    /**
     * Adds the company and the customer's and products' reference data; the customer's data needs
     * a customer.
     */
    @Override
    protected void onDocumentChunkCreated(DocumentChunk chunk) {
        if (getTable().getCustomerCode() != null) {
            PreSellingChunkHelper.fillChunkWithSettings(chunk);
        }
    }
}
