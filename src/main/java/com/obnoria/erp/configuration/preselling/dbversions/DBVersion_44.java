/*
 * Upgrade step that drops and recreates the column settings table from ColumnSettings, discarding
 * every stored column layout so the schema matches the entity.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DBVersion;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_44 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_44.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {

            // dropTable ignores errors, so a missing table is fine; a createTable failure is only
            // logged, leaving the table absent.
            TableUtils.dropTable(connectionSource, ColumnSettings.class, true);
            TableUtils.createTable(connectionSource, ColumnSettings.class);

        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
