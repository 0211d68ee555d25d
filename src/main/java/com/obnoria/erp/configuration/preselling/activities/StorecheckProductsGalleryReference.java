/*
 * Shows storecheck products as a gallery where tapping an item opens a count dialog prefilled with
 * that product's name, count and price. Confirming the dialog writes the chosen count and price
 * into the current storecheck document through StorecheckDocumentModel, then refreshes that one
 * gallery item. The model is attached to a cursor only for each single read or write and detached
 * right after.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.obnoria.erp.configuration.preselling.dialogs.StorecheckProductCountDialog;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.models.ReferenceModel;

public class StorecheckProductsGalleryReference extends DocumentProductsGalleryReference
        implements ProductsMultiSelectReference, StorecheckProductsReference {

    @Override
    public String getUniqueIdentifier() {
        return UNIQUE_IDENTIFIER;
    }

    @Override
    protected void onItemClick(final ProductReferenceAdapter.ItemTag itemTag, int columnIdx) {
        Cursor cursor = getAdapter().getItemCursor(itemTag);
        final int priceColumnIdx = cursor.getColumnIndex(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "price"));
        final ProductsReferenceModel model = getModel();
        model.attachCursor(cursor);
        String productName = model.getName();
        model.detachCursor();
        // A column index of -1 starts the dialog at a count of 1; otherwise it starts at the value
        // stored in the tapped column.
        Double productCount = columnIdx != -1 ? cursor.getDouble(columnIdx) : 1;
        Double price = cursor.getDouble(priceColumnIdx);
        final StorecheckProductCountDialog dialog = new StorecheckProductCountDialog(this);
        dialog.setOkListener(v -> {
            // The item cursor is fetched again when OK is pressed rather than reusing the
            // click-time cursor, so the write and the item refresh both use it.
            Cursor cursor1 = getAdapter().getItemCursor(itemTag);
            long documentProductId = getDocumentProductId(cursor1);
            addProductCount(documentProductId, cursor1, dialog.getSelectedProductCount(), dialog.getPrice());
            dialog.closeDialog();
            getAdapter().updateItem(cursor1.getLong(cursor1.getColumnIndexOrThrow(BaseColumns._ID)));
        });
        dialog.showSelectProductCountDialog(productCount, productName, price);
    }

    @Override
    protected long addProductCount(long documentProductId, Cursor cursor, double count) {
        // The inherited count-only path passes a null price, so only the count is supplied to the
        // document.
        return addProductCount(documentProductId, cursor, count, null);
    }

    private long addProductCount(long documentProductId, Cursor cursor, double count, Double price) {
        ProductsReferenceModel model = getModel();
        model.attachCursor(cursor);
        long docId = StorecheckDocumentModel.addProductCount(getDocId(), documentProductId, model, count, price);
        model.detachCursor();
        return docId;
    }
}
