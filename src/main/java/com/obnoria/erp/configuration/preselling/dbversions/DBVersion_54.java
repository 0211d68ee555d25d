/*
 * Upgrade step that uses raw SQL to add a decimal_scale INTEGER column with default 2 to both
 * column_settings and default_column_settings, so existing rows read 2.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.data.DBVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_54 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_54.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // If this ALTER throws android.database.SQLException, the second table is skipped and
            // the error is only logged.
            db.execSQL("ALTER TABLE column_settings ADD COLUMN decimal_scale INTEGER DEFAULT 2");

            db.execSQL("ALTER TABLE default_column_settings ADD COLUMN decimal_scale INTEGER DEFAULT 2");

        } catch (SQLException e) {
            logger.error("Failed to upgrade database", e);
        }
    }
}
