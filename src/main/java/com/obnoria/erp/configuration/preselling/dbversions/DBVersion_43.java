/*
 * Upgrade step that drops and recreates the debt table from the DebtTable class, discarding its
 * rows so the columns match the entity. An SQLException is logged, not thrown, so the upgrade
 * returns as if it had succeeded.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obnoria.erp.configuration.preselling.data.DebtTable;
import com.obnoria.erp.data.DBVersion;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_43 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_43.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, DebtTable.class, true);
            TableUtils.createTable(connectionSource, DebtTable.class);

        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
