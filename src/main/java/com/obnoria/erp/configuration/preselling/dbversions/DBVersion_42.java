/*
 * Upgrade step that rebuilds seven tables from their current entity classes: orders and their
 * products, invoices, debts and their products, settings, and column settings. Each table is
 * dropped and then created, so every row they held is lost and the new schema comes straight from
 * the ORMLite annotations. Any SQLException is logged and swallowed, so the caller sees the
 * upgrade as finished even when it stopped partway.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obnoria.erp.configuration.preselling.data.DebtProductsTable;
import com.obnoria.erp.configuration.preselling.data.DebtTable;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.data.OrderProductsTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.data.SettingsTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_42 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_42.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // The true argument makes dropTable ignore errors, so a table that does not exist yet
            // does not abort the step; a failing createTable does abort it, and the tables after
            // it are left untouched.
            TableUtils.dropTable(connectionSource, OrderTable.class, true);
            TableUtils.createTable(connectionSource, OrderTable.class);

            TableUtils.dropTable(connectionSource, OrderProductsTable.class, true);
            TableUtils.createTable(connectionSource, OrderProductsTable.class);

            TableUtils.dropTable(connectionSource, InvoiceTable.class, true);
            TableUtils.createTable(connectionSource, InvoiceTable.class);

            TableUtils.dropTable(connectionSource, DebtTable.class, true);
            TableUtils.createTable(connectionSource, DebtTable.class);

            TableUtils.dropTable(connectionSource, DebtProductsTable.class, true);
            TableUtils.createTable(connectionSource, DebtProductsTable.class);

            TableUtils.dropTable(connectionSource, SettingsTable.class, true);
            TableUtils.createTable(connectionSource, SettingsTable.class);

            TableUtils.dropTable(connectionSource, ColumnSettings.class, true);
            TableUtils.createTable(connectionSource, ColumnSettings.class);

        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
