package com.obnoria.erp.configuration.preselling.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.configuration.preselling.data.TradePointTable;
import com.obnoria.erp.configuration.preselling.dialogs.StorecheckProductCountDialog;
import com.obnoria.erp.configuration.preselling.helpers.DocumentHelper;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.widgets.ValueListSpinner;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store check: the customer and trade point, and the products found on the shelf with their
 * quantity and price, picked in the store check products reference (table or gallery).
 */
public class StorecheckDocument extends CustomerDocumentActivity {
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
        initTabs(R.layout.doc_storecheck_head, R.id.head, R.layout.doc_storecheck_products, R.id.products);

        initCustomerView();
        initTradePointView();

        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void initSubTables() {
        addSubTable(SUB_TABLE_PRODUCTS, R.id.table_products, StorecheckProductsTable.class, R.menu.doc_storecheck_list_context);
    }

    @Override
    protected void updateView() {
        StorecheckTable table = getTable();
        showHeader();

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
        getTable().setInfo(readInfo(getTable().getInfo()));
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

    @Override
    protected void onCustomerSelected(CustomerTable customer) {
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
        if (!checkCustomerSelected(R.string.customer_not_selected_no_add_products)) {
            return;
        }
        updateModel();
        startProductsPicker(MyMetadata.REF_STORECHECK_PRODUCTS_TABLE, StorecheckProductsTable.TABLE_NAME, DOC_FIELDS, new Bundle());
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
            confirmDeleteRecord(() -> deleteRecord(rowId));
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
        return checkCustomerSelected(R.string.customer_not_selected_no_photo);
    }
}
