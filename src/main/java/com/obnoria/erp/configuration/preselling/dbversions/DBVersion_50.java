/*
 * Upgrade step that adds REAL latitude and longitude columns to the order and invoice tables.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_50 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_50.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        // All four adds share one try block, so the first android.database.SQLException skips the
        // rest: a failure on the order latitude, for example, leaves order longitude and both
        // invoice columns unadded.
        try {

            // Table names come from the entity classes through LiteErpOrmHelper rather than from
            // literals.
            String orderTableName = LiteErpOrmHelper.getTableName(OrderTable.class);
            SQLiteHelper.addColumnToTable(db, orderTableName, "latitude", "REAL");
            SQLiteHelper.addColumnToTable(db, orderTableName, "longitude", "REAL");

            String invoiceTableName = LiteErpOrmHelper.getTableName(InvoiceTable.class);
            SQLiteHelper.addColumnToTable(db, invoiceTableName, "latitude", "REAL");
            SQLiteHelper.addColumnToTable(db, invoiceTableName, "longitude", "REAL");
        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
