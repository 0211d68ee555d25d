/*
 * Upgrade step that adds REAL latitude and longitude columns to the storecheck table, matching the
 * Double latitude and longitude fields of StorecheckTable.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_52 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_52.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        // A failure on the latitude add is logged and skips longitude; nothing is rethrown, so the
        // caller is not told.
        try {

            String storecheckTableName = LiteErpOrmHelper.getTableName(StorecheckTable.class);
            SQLiteHelper.addColumnToTable(db, storecheckTableName, "latitude", "REAL");
            SQLiteHelper.addColumnToTable(db, storecheckTableName, "longitude", "REAL");
        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
