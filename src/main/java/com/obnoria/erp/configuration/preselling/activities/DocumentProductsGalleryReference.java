package com.obnoria.erp.configuration.preselling.activities;

import android.database.Cursor;
import android.os.Bundle;

import com.obnoria.erp.models.ReferenceModel;

import java.util.ArrayList;

/**
 * Класс чтобы отобразить список товаров, которые были выбраны для использования в НН.
 *
 */
public abstract class DocumentProductsGalleryReference extends ProductsGalleryReference implements ProductsMultiSelectReference {

    private static final String COUNT_FIELD = "count";
    private static final String PRICE_FIELD = "price";

    /**
     * Создание view.
     *
     * @param savedState
     */
    @Override
    protected void onInitViews(Bundle savedState) {
        // Extras are set before parent initialisation, which may read them.
        setExtras();
        super.onInitViews(savedState);
    }

    @Override
    protected String getSqlTemplate() {
        // The intent must carry doc_id, doc_table_name and doc_fields; no extras at all throws a
        // NullPointerException.
        Bundle bundle = getIntent().getExtras();
        final long documentId = bundle.getLong("doc_id");
        final String[] documentFields = bundle.getStringArray("doc_fields");
        final String documentTableName = bundle.getString("doc_table_name");
        return getModel().getSqlTemplateForTable(documentTableName, documentId, documentFields);
    }

    @Override
    public ArrayList<String> getExtraFields() {
        return ProductsMultiSelectReference.super.getExtraFields();
    }

    /**
     * Определяем индекс поля для определения кол-ва для нн.
     *
     * @param cursor
     */
    @Override
    protected int getCountFieldIndex(Cursor cursor) {
        // Returns -1 when the joined count column is missing from the cursor.
        return cursor.getColumnIndex(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), COUNT_FIELD));
    }

    /**
     * Определяем индекс поля для расчета цены для нн.
     *
     * @param cursor
     */
    @Override
    protected int getDocumentPriceFieldIndex(Cursor cursor) {
        return cursor.getColumnIndex(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), PRICE_FIELD));
    }

    /**
     * Действие по увеличению кол-ва на 1.
     *
     * @param cursor
     * @param countFieldIndex
     */
    @Override
    protected void onCountClick(Cursor cursor, int countFieldIndex) {
        long docProductId = getDocumentProductId(cursor);
        // A null count reads as 0, so the first click sets it to 1.
        double count = cursor.getDouble(countFieldIndex) + 1;
        addProductCount(docProductId, cursor, count);
        getAdapter().updateItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
    }

    /**
     * Действие по уменьшению кол-ва на 1, но не ниже нуля.
     *
     * @param cursor
     * @param countFieldIndex
     */
    @Override
    protected void onRestClick(Cursor cursor, int countFieldIndex) {
        long docProductId = getDocumentProductId(cursor);
        double count = cursor.getDouble(countFieldIndex);
        count--;
        // A count of 0 is left as is; the count never drops below zero.
        if (count < 0) {
            return;
        }

        addProductCount(docProductId, cursor, count);
        // Only the clicked row is refreshed, by its _id.
        getAdapter().updateItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
    }

    /**
     * Получение Идентификатор товара.
     *
     * @param cursor
     */
    protected long getDocumentProductId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "_id")));
    }

    /**
     * Добавление товара.
     *
     * @param orderProductId Идентификатор товара в заказе
     * @param cursor
     * @param count
     * @return Id of added item.
     */
    protected abstract long addProductCount(long orderProductId, Cursor cursor, double count);

}
