/*
 * Shows products for an order document as a gallery. Tapping a product opens a count dialog
 * pre-filled with its current quantity, price and coefficient, and confirming writes those values
 * into the order. Product fields are read by attaching the row cursor to the shared
 * ProductsReferenceModel and detaching it afterwards, both when filling the dialog and when
 * writing through OrderDocumentModel.addProductCount. The inherited three-argument addProductCount
 * delegates with no coefficient or price.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.database.Cursor;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.dialogs.OrderProductCountDialog;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.models.ReferenceModel;

public class OrderProductsGalleryReference extends DocumentProductsGalleryReference implements ProductsMultiSelectReference, OrderProductsReference {

    @Override
    public String getUniqueIdentifier() {
        return UNIQUE_IDENTIFIER;
    }

    @Override
    protected void onItemClick(ProductReferenceAdapter.ItemTag tag, int countColumnIndex) {
        Cursor cursor = getAdapter().getItemCursor(tag);
        int packagingIndex = cursor.getColumnIndex("packaging");
        int priceIndex = cursor.getColumnIndexOrThrow(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "price"));
        int koefIndex = cursor.getColumnIndex(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "koef"));
        String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
        // A missing or null packaging column defaults to 1.
        double packaging = packagingIndex == -1 || cursor.isNull(packagingIndex) ? 1 : cursor.getDouble(packagingIndex);
        ProductsReferenceModel model = getModel();
        model.attachCursor(cursor);
        double price;
        int decimalScale;
        String priceColumnName = ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "price");
        // A price already stored in the document row wins and uses its own column's scale.
        // Otherwise the model's price is shown with the scale configured for the model's price
        // column.
        if (!cursor.isNull(priceIndex)) {
            price = cursor.getDouble(priceIndex);
            decimalScale = getDecimalScale(priceColumnName);
        } else {
            price = model.getPrice();
            decimalScale = getDecimalScale(model.getPriceColumnName());
        }
        String productName = model.getName();
        model.detachCursor();
        // Without a count column the dialog starts at 1.
        Double count = countColumnIndex != -1 ? cursor.getDouble(countColumnIndex) : 1;
        double koef = koefIndex != -1 ? cursor.getDouble(koefIndex) : 1;
        // A missing koef column or a stored coefficient of 0 both give 1, so for example koef 0
        // appears as 1 in the dialog.
        koef = koef == 0 ? 1 : koef;
        OrderProductCountDialog dialog = new OrderProductCountDialog(this);
        dialog.setOkListener(v -> {
            // The row cursor is fetched again when the dialog is confirmed instead of reusing the
            // one read at click time. After saving, only that product's row is refreshed, by its
            // _id.
            Cursor dialogCursor = getAdapter().getItemCursor(tag);
            addProductCount(getDocumentProductId(dialogCursor), dialogCursor, dialog.getSelectedProductCount(), dialog.getKoef(), dialog.getPrice());
            dialog.closeDialog();
            getAdapter().updateItem(dialogCursor.getLong(dialogCursor.getColumnIndexOrThrow("_id")));
        });
        dialog.setPackaging(packaging);
        dialog.show(code, count, productName, price, koef, decimalScale);
    }

    /**
     * Looks up the price column in the column settings saved for the ref_products_multiselect
     * layout and the product table. A null column name or missing settings gives 2 decimals.
     */
    private int getDecimalScale(String priceColumnName) {
        if (priceColumnName == null) {
            return 2;
        }
        ColumnSettingsModel coulumnSettingsModel = new ColumnSettingsModel();
        String tableName = LiteErpOrmHelper.getTableName(ProductTable.class);
        ColumnSettings columnSettings = ColumnSettingsModel.getSettingsByColumnId(
                coulumnSettingsModel.getSettings(R.layout.ref_products_multiselect, tableName), priceColumnName);
        return columnSettings != null ? columnSettings.getDecimalScale() : 2;
    }

    @Override
    protected long addProductCount(long docProductId, Cursor cursor, double selectedProductCount) {
        return addProductCount(docProductId, cursor, selectedProductCount, null, null);
    }

    /**
     * Any DocumentException is rethrown unchecked as an IllegalStateException. The three-argument
     * override passes null koef and price, while the dialog passes the user's values.
     */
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
}
