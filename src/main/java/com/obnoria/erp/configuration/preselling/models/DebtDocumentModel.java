/*
 * Order model for the "debt" document, whose lines live in DebtProductsTable. calculateSum totals
 * a cursor of line rows into an OrderSum. getPresentation maps a stored value to its display text
 * in a value-list table.
 */
package com.obnoria.erp.configuration.preselling.models;

import android.database.Cursor;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.configuration.preselling.data.DebtProductsTable;
import com.obnoria.erp.configuration.preselling.data.OrderSum;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.data.ValueListTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.metadata.Document;

import java.sql.SQLException;
import java.util.List;

public class DebtDocumentModel extends OrderDocumentModel
{
    public DebtDocumentModel()
    {
        super((Document) LiteErp.getMetadataManager().getDocuments().get("debt"));
    }

    public DebtDocumentModel(Document documentMetadata)
    {
        super(documentMetadata);
    }

    /**
     * An empty cursor returns OrderSum(0, 0) without setting counts, and the column checks are
     * skipped. Otherwise "sum" and "discount" must exist, or IllegalArgumentException is thrown.
     * Each row adds one to positionCount. Example: rows (sum 100, discount 10, count 2) and (50,
     * 5, 1) give totalSum 150, total 165, 2 positions and 3 products.
     */
    @Override
    public OrderSum calculateSum(Cursor cursor)
    {
        if (!cursor.moveToFirst())
        {
            return new OrderSum(0.0d, 0.0d);
        }

        double totalSum = 0.0d;
        double totalDiscount = 0.0d;
        double totalProducts = 0.0d;
        int positionCount = 0;

        int sumColumnIndex = cursor.getColumnIndex("sum");
        int discountSumColumnIndex = cursor.getColumnIndex("discount");
        int productsColumnIndex = cursor.getColumnIndex("count");

        if (sumColumnIndex < 0)
        {
            throw new IllegalArgumentException("Field sum isn't found.");
        }

        if (discountSumColumnIndex < 0)
        {
            throw new IllegalArgumentException("Field discount isn't found.");
        }

        do
        {
            positionCount++;

            totalSum += cursor.getDouble(sumColumnIndex);
            totalDiscount += cursor.getDouble(discountSumColumnIndex);
            //The count column is optional; getColumnIndex() returns -1 when it is absent
            if(productsColumnIndex != -1)
                totalProducts += cursor.getDouble(productsColumnIndex);

        }
        while (cursor.moveToNext());

        // The second OrderSum value is the sum with the discount added back, not subtracted.
        double total = totalSum + totalDiscount;

        OrderSum orderSum = new OrderSum(totalSum, total);
        orderSum.setPositionCount(positionCount);
        orderSum.setProductsCount(totalProducts);

        return orderSum;
    }

    @Override
    protected EmptyTableDao getProductsTableInstance()
    {
        return new EmptyTableDao(DebtProductsTable.class);
    }

    /**
     * Only the "presentation" column is selected. When several rows share the value, the first one
     * returned wins. When none match, the result is null.
     */
    public String getPresentation(Class<? extends ValueListTable> valueListTableClass, String value) throws SQLException
    {
        EmptyTableDao dao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(valueListTableClass);
        QueryBuilder<EmptyTable,Long> queryBuilder = dao.getDao().queryBuilder().selectColumns("presentation");
        queryBuilder.where().eq("value",value);
        List<EmptyTable> result = queryBuilder.query();
        if (result.size() == 0)
        {
            return null;
        }
        else
        {
            return ((ValueListTable)result.get(0)).getPresentation();
        }
    }
}
