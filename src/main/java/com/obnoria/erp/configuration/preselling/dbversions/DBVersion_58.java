/*
 * Upgrade step that adds a REAL weight column to doc_orders_products and doc_orders and then
 * registers a weight column setting for four table and layout pairs. The two product-reference
 * layouts get the setting visible, while the order and order-line layouts get it hidden. Apart
 * from table, layout and visibility, every constructor argument is the same. The schema changes
 * run first, so an SQLException from either column addition skips every settings insert, and
 * failures are logged, not rethrown.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.OrderProductsTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.SQLiteHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_58 implements DBVersion {
    private static final Logger logger = LoggerFactory.getLogger(DBVersion_58.class);


    @Override
    public void upgrade(SQLiteDatabase database, ConnectionSource connectionSource) {

        try {
            SQLiteHelper.addColumnToTable(database, "doc_orders_products", "weight", "REAL");

            SQLiteHelper.addColumnToTable(database, "doc_orders", "weight", "REAL");

            // The settings objects are all built before any insert, and the inserts then run in a
            // different order from their construction, which only changes the order the rows are
            // written.
            ColumnSettings defaultWeightProducts = createWeightColumnSettings("ref_products", ProductTable.LAYOUT_ID, true);
            ColumnSettings defaultWeightProductsMultiSelect =
                    createWeightColumnSettings("ref_products", ProductTable.LAYOUT_PRODUCTS_MULTISELECT_ID, true);
            ColumnSettings defaultWeightOrderProduct = createWeightColumnSettings("doc_orders_products", OrderProductsTable.LAYOUT_ID, false);
            ColumnSettings defaultOrderWeight = createWeightColumnSettings("doc_orders", OrderTable.LAYOUT_ID, false);

            insertColumnSettings(database, defaultWeightProducts);
            insertColumnSettings(database, defaultWeightProductsMultiSelect);
            insertColumnSettings(database, defaultOrderWeight);
            insertColumnSettings(database, defaultWeightOrderProduct);

        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }

    /**
     * The column name is always weight and the display text comes from R.string.column_weight;
     * only table, layout and visibility vary between calls.
     */
    private ColumnSettings createWeightColumnSettings(String table, int layoutId, boolean visible) {
        return new ColumnSettings(
                table,
                layoutId,
                "weight",
                R.string.column_weight,
                80,
                visible,
                false,
                0,
                2,
                2);
    }
}
