/*
 * Upgrade step that creates the route table from RouteTable and then adds a week_day INTEGER
 * column to it.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obnoria.erp.configuration.preselling.data.RouteTable;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_49 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_49.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        String routeTableName = LiteErpOrmHelper.getTableName(RouteTable.class);
        // The two steps sit in separate try blocks, so a failing createTable, such as one for a
        // table that already exists, is logged and the column add is still tried.
        try {
            TableUtils.createTable(connectionSource, RouteTable.class);
        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
        // This block catches the unchecked android.database.SQLException, whereas the first
        // catches the java.sql.SQLException that TableUtils throws.
        try {
            SQLiteHelper.addColumnToTable(db, routeTableName, "week_day", "INTEGER");
        } catch (android.database.SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
