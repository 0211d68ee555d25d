/*
 * Upgrade step that changes nothing; upgrade is empty, so passing through this version leaves the
 * schema as it was.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.data.DBVersion;

public class DBVersion_47 implements DBVersion {

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {

    }
}
