/*
 * Upgrade step that creates the storecheck document table and its products table from their entity
 * classes.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.data.DBVersion;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_51 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_51.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Both are created in this order inside one try block, so if the first createTable
            // throws, for example because the table exists, the products table is not created and
            // the error is only logged.
            TableUtils.createTable(connectionSource, StorecheckTable.class);
            TableUtils.createTable(connectionSource, StorecheckProductsTable.class);
        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
