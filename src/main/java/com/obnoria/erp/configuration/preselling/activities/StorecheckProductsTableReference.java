/*
 * Shows storecheck products in a table where each tap changes the product's count in the current
 * storecheck document. Tapping the count cell adds one. Tapping the rest cell, when that column
 * exists, subtracts one but never goes below zero. Tapping any other cell opens a count dialog.
 * The dialog path stores the product id, its document row id and its code in fields, because the
 * OK listener runs later and looks the product up again by code. If that lookup finds nothing, it
 * shows a message and reloads the whole table instead of one row.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.dialogs.StorecheckProductCountDialog;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.widgets.tabletree.Cell;
import com.obnoria.erp.widgets.tabletree.RowView;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

public class StorecheckProductsTableReference extends ProductsMultiselectTableReference
        implements StorecheckProductsReference {

    /**
     * Created lazily by getProductCountDialog and reused for later edits; its single OK listener
     * reads the edit fields below.
     */
    private StorecheckProductCountDialog productCountManager;

    /**
     * Set by each dialog-opening tap and read when OK is pressed, so a second such tap before
     * confirming replaces the pending edit.
     */
    private long editProductId;
    private long editDocumentProductId;
    private String editProductCode;

    private long addProductCount(long documentProductId,
                                 Cursor cursor, double count, Double price) {
        ProductsReferenceModel model = getModel();
        model.attachCursor(cursor);
        long docId = StorecheckDocumentModel.addProductCount(getDocId(), documentProductId, model, count, price);
        model.detachCursor();
        return docId;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Extras are set before the parent builds its views; the title is set afterwards, so it
        // overrides any title applied during the parent setup.
        setExtras();
        super.onInitViews(savedInstanceState);
        setTitle(R.string.storecheck_products_reference_title);
    }

    @Override
    public String getUniqueIdentifier() {
        return UNIQUE_IDENTIFIER;
    }

    @Override
    public void onTableItemClick(int position, Cell cell, TableTreeChildrenView.ItemTag itemTag) {
        int columnId = RowView.getColumnIndex(cell);
        final TableTreeLayout tableView = findViewById(com.obnoria.erp.liteerp.R.id.table_view);
        Cursor cursor = (Cursor) tableView.getChildrenView().getItemAtPosition(position);
        int countFieldColumn = cursor.getColumnIndex(ReferenceModel
                .getAsJoinFieldName(getExtraDocTableName(), "count"));
        int priceFieldColumn = cursor.getColumnIndex(ReferenceModel
                .getAsJoinFieldName(getExtraDocTableName(), "price"));
        int restColumnIdx = cursor.getColumnIndex("rest");
        // Example: a stored count of 2.0 becomes 3.0 and is written with a null price; the
        // document row id is cached only while this row redraws.
        if (columnId == countFieldColumn) {
            double count = cursor.getDouble(countFieldColumn) + 1;
            long id = getDocumentProductId(itemTag.id, cursor);
            long docId = addProductCount(id, cursor, count, null);
            // keep the product's document row id cached only while its row is refreshed
            putDocumentIdToCache(itemTag.id, docId);
            tableView.updateRow(itemTag.id);
            clearDocumentIdCache();
            return;
        }
        // The first check stops this branch when the cursor has no rest column, so a cell index
        // can't match the missing column's -1.
        if (restColumnIdx >= 0 && columnId == restColumnIdx) {
            long id = getDocumentProductId(itemTag.id, cursor);
            double count = cursor.getDouble(countFieldColumn) - 1;
            // A stored count of 0 would become -1, so the tap is ignored and nothing is written.
            if (count < 0) {
                return;
            }
            long docId = addProductCount(id, cursor, count, null);
            // keep the product's document row id cached only while its row is refreshed
            putDocumentIdToCache(itemTag.id, docId);
            tableView.updateRow(itemTag.id);
            clearDocumentIdCache();
            return;
        }
        editProductId = itemTag.id;
        editDocumentProductId = getDocumentProductId(editProductId, cursor);
        editProductCode = cursor.getString(cursor
                .getColumnIndexOrThrow("code"));
        final ProductsReferenceModel model = getModel();
        model.attachCursor(cursor);
        String productName = model.getName();
        model.detachCursor();
        // With no count column the dialog starts at 1.
        Double productCount = countFieldColumn != -1 ? cursor.getDouble(countFieldColumn) : 1;
        Double price = cursor.getDouble(priceFieldColumn);
        getProductCountDialog().showSelectProductCountDialog(productCount, productName, price);
    }

    private boolean addEditedProductCount() {
        // The product is read again by code instead of using the click-time cursor; a null result
        // is taken to mean the product was removed.
        Cursor cursor = ReferenceHelper.getCursorRecordByCode(ProductTable.class, editProductCode);
        if (cursor == null) {
            Toast.makeText(this, R.string.product_was_removed, Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            addProductCount(editDocumentProductId, cursor, productCountManager.getSelectedProductCount(), productCountManager.getPrice());
        } finally {
            // This cursor is opened here, so it is closed here even if the write throws.
            cursor.close();
        }
        return true;
    }

    protected StorecheckProductCountDialog getProductCountDialog() {
        if (productCountManager == null) {
            productCountManager = new StorecheckProductCountDialog(this);
            productCountManager.setOkListener(view -> {
                boolean added = addEditedProductCount();
                productCountManager.closeDialog();
                final TableTreeLayout tableView = findViewById(com.obnoria.erp.liteerp.R.id.table_view);
                if (added) {
                    tableView.updateRow(editProductId);
                } else {
                    // With no product record to redraw, the whole table cursor is reloaded instead
                    // of the single row.
                    tableView.updateCursor(null);
                }
            });
        }
        return productCountManager;
    }
}
