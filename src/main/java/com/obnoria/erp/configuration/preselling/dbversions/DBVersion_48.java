/*
 * Upgrade step that adds the widget_type and dynamic INTEGER columns to the column settings table,
 * whose name LiteErpOrmHelper resolves from ColumnSettings.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_48 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_48.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        String columnSettingsTable = LiteErpOrmHelper.getTableName(ColumnSettings.class);
        // Only android.database.SQLException is caught, as imported here; if the first add throws,
        // dynamic is not added and the error is only logged.
        try {
            SQLiteHelper.addColumnToTable(db, columnSettingsTable, "widget_type", "INTEGER");
            SQLiteHelper.addColumnToTable(db, columnSettingsTable, "dynamic", "INTEGER");
        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
