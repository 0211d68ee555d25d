/*
 * Upgrade step that creates the table for FastFilterSettingTable from its ORMLite annotations; an
 * SQLException, such as one from a table that already exists, is logged and the upgrade still
 * returns normally.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.data.FastFilterSettingTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_56 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_56.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FastFilterSettingTable.class);
        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
