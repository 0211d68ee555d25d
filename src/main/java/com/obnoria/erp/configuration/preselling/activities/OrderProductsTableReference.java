/*
 * Shows products for an order document as a table, where the tapped cell decides the action: the
 * count cell adds one unit, the rest cell removes one, and any other cell opens a count dialog.
 * The dialog is created once and reused. Before showing it, onTableItemClick stores the row's
 * product id, document product id and code in fields, which the dialog's OK listener reads back
 * through addEditedProductCount. Writes go through OrderDocumentModel.addProductCount with the row
 * cursor attached to the shared ProductsReferenceModel.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.dialogs.OrderProductCountDialog;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.widgets.tabletree.Cell;
import com.obnoria.erp.widgets.tabletree.RowView;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

public class OrderProductsTableReference extends ProductsMultiselectTableReference implements OrderProductsReference {

    /**
     * These three fields identify the row being edited. Each dialog-opening click sets them, and
     * confirming the dialog reads them.
     */
    private long editProductId;
    private long editDocumentProductId;
    private String editProductCode;

    /**
     * Created lazily by getProductCountDialog and reused for every edit.
     */
    private OrderProductCountDialog productCountManager;

    private long addProductCount(long docProductId, Cursor cursor, double selectedProductCount, Double koef, Double price) {
        try {
            ProductsReferenceModel model = getModel();
            model.attachCursor(cursor);
            long returnedDocProductId = OrderDocumentModel.addProductCount(getDocId(),
                    docProductId, model, selectedProductCount, koef, price);
            model.detachCursor();
            return returnedDocProductId;
        } catch (DocumentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        setExtras();
        super.onInitViews(savedInstanceState);
        setTitle(R.string.order_products_reference_title);
    }

    @Override
    public String getUniqueIdentifier() {
        return UNIQUE_IDENTIFIER;
    }

    @Override
    public void onTableItemClick(int rowNumber, Cell cell, TableTreeChildrenView.ItemTag tag) {
        int columnIndex = RowView.getColumnIndex(cell);
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(com.obnoria.erp.liteerp.R.id.table_view);
        Cursor cursor = (Cursor) tableTreeLayout.getChildrenView().getItemAtPosition(rowNumber);
        // The count is the joined "count" field of the document's extra table, not a product
        // column.
        int countColumnIndex = cursor.getColumnIndex(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "count"));
        int restColumnIndex = cursor.getColumnIndex("rest");
        // A click on the count cell adds one, a click on the rest cell removes one
        if (columnIndex == countColumnIndex) {
            // The returned document product id is cached under the product id only while the row
            // is redrawn, then cleared. For example, a count of 3 becomes 4.
            long docProductId = getDocumentProductId(tag.id, cursor);
            long returnedDocProductId = addProductCount(docProductId, cursor, cursor.getDouble(countColumnIndex) + 1, null, null);
            putDocumentIdToCache(tag.id, returnedDocProductId);
            tableTreeLayout.updateRow(tag.id);
            clearDocumentIdCache();
        }else if (restColumnIndex >= 0 && columnIndex == restColumnIndex) {
            long docProductId = getDocumentProductId(tag.id, cursor);
            double productCount = cursor.getDouble(countColumnIndex) - 1;
            if (productCount < 0) {
                return;
            }
            long returnedDocProductId = addProductCount(docProductId, cursor, productCount, null, null);
            putDocumentIdToCache(tag.id, returnedDocProductId);
            tableTreeLayout.updateRow(tag.id);
            clearDocumentIdCache();
        } else {
            // Any other cell opens the dialog. The row's identity is kept in fields because the
            // dialog and its listener are shared across clicks.
            editProductId = tag.id;
            editDocumentProductId = getDocumentProductId(tag.id, cursor);
            editProductCode = cursor.getString(cursor.getColumnIndexOrThrow("code"));
            int packagingIndex = cursor.getColumnIndex("packaging");
            int priceIndex = cursor.getColumnIndexOrThrow(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "price"));
            int koefIndex = cursor.getColumnIndex(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "koef"));
            String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
            double packaging = packagingIndex == -1 || cursor.isNull(packagingIndex) ? 1 : cursor.getDouble(packagingIndex);
            ProductsReferenceModel model = getModel();
            model.attachCursor(cursor);
            double price;
            int decimalScale;
            String priceColumnName = ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "price");
            // A price stored in the document row wins. Otherwise the model's price is used, and
            // the scale comes from the table's own column settings.
            if (!cursor.isNull(priceIndex)) {
                price = cursor.getDouble(priceIndex);
                decimalScale = getDecimalScale(tableTreeLayout, priceColumnName);
            } else {
                price = model.getPrice();
                decimalScale = getDecimalScale(tableTreeLayout, model.getPriceColumnName());
            }
            String productName = model.getName();
            model.detachCursor();
            Double count = countColumnIndex != -1 ? cursor.getDouble(countColumnIndex) : 1;
            double koef = koefIndex != -1 ? cursor.getDouble(koefIndex) : 1;
            // A stored coefficient of 0, like a missing column, is shown as 1.
            koef = koef == 0 ? 1 : koef;
            OrderProductCountDialog dialog = getProductCountDialog();
            dialog.setPackaging(packaging);
            dialog.show(code, count, productName, price, koef, decimalScale);
        }
    }

    private boolean addEditedProductCount() {
        // Re-reads the product by its stored code when the dialog is confirmed. If it is gone, a
        // toast reports the removal and false makes the listener reload the whole table instead of
        // a single row.
        Cursor cursor = ReferenceHelper.getCursorRecordByCode(ProductTable.class, editProductCode);
        if (cursor == null) {
            Toast.makeText(this, R.string.product_was_removed, Toast.LENGTH_LONG).show();
            return false;
        } else {
            try {
                addProductCount(editDocumentProductId, cursor, productCountManager.getSelectedProductCount(), productCountManager.getKoef(), productCountManager.getPrice());
            } finally {
                cursor.close();
            }
            return true;
        }
    }

    /**
     * Looks up the scale in the column settings of the displayed table; a null column name or no
     * matching column gives 2 decimals.
     */
    private int getDecimalScale(TableTreeLayout tableTreeLayout, String priceColumnName) {
        if (priceColumnName == null) {
            return 2;
        }
        ColumnSettings columnSettings = tableTreeLayout.getColumnSettings().getColumn(priceColumnName);
        return columnSettings != null ? columnSettings.getDecimalScale() : 2;
    }

    protected OrderProductCountDialog getProductCountDialog() {
        if (productCountManager == null) {
            productCountManager = new OrderProductCountDialog(this);
            // The listener closes the dialog after saving. It then redraws only the edited row, or
            // reloads the table when the product was removed.
            productCountManager.setOkListener(v -> {
                boolean presentProduct = addEditedProductCount();
                productCountManager.closeDialog();
                TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(com.obnoria.erp.liteerp.R.id.table_view);
                if (presentProduct) {
                    tableTreeLayout.updateRow(editProductId);
                } else {
                    tableTreeLayout.updateCursor(null);
                }
            });
        }
        return productCountManager;
    }
}
