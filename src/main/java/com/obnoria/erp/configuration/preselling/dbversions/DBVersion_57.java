/*
 * Upgrade step that adds column display settings for the doc_orders table. upgrade calls
 * insertDefaultSettings once for each of twelve columns, and each call writes the same row into
 * both default_column_settings and column_settings. Each row's display_name is the localized text
 * of a string resource, read from the application context at upgrade time, so the stored name
 * follows the device language at that moment. A failing insert ends the sequence, and the
 * exception is logged rather than rethrown.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.R;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.LiteErp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_57 implements DBVersion {
    private static final Logger logger = LoggerFactory.getLogger(DBVersion_57.class);

    @Override
    public void upgrade(SQLiteDatabase database, ConnectionSource connectionSource) {

        // Each values string supplies, in order, the fourteen columns from align to wrap_text
        // named in insertDefaultSettings. For the _id row below, 'doc_orders' fills table, 2 fills
        // position, 0 fills visible and 20 fills width.
        try {
            insertDefaultSettings(database,
                    "1,'_document',2,0,0,11,1,0,'doc_orders',0,0,0,80,0",
                    R.string.column_document);
            insertDefaultSettings(database,
                    "1,'_id',2,0,1,11,2,0,'doc_orders',1,0,0,20,0",
                    R.string.column_id);
            insertDefaultSettings(database,
                    "1,'number',2,0,0,11,3,0,'doc_orders',0,1,0,60,0",
                    R.string.column_number);
            insertDefaultSettings(database,
                    "1,'date_time',2,0,0,11,4,0,'doc_orders',3,1,0,80,0",
                    R.string.column_date);
            insertDefaultSettings(database,
                    "1,'save_date_time',2,0,0,11,5,0,'doc_orders',3,0,0,100,0",
                    R.string.column_save_date);
            insertDefaultSettings(database,
                    "1,'customer_code',2,0,0,11,6,0,'doc_orders',0,0,0,60,0",
                    R.string.column_customer_code);
            insertDefaultSettings(database,
                    "0,'customer_name',2,0,0,11,7,1,'doc_orders',0,1,0,100,1",
                    R.string.column_customer_name);
            insertDefaultSettings(database,
                    "2,'sum',2,0,0,11,8,0,'doc_orders',2,1,0,80,0",
                    R.string.column_sum);

            insertDefaultSettings(database,
                    "0,'info',2,0,0,11,16,1,'doc_orders',0,1,0,100,0",
                    R.string.column_info);
            insertDefaultSettings(database,
                    "1,'send_status',2,0,0,11,17,0,'doc_orders',0,0,0,80,0",
                    R.string.column_send_status);
            insertDefaultSettings(database,
                    "1,'latitude',2,0,0,11,18,0,'doc_orders',0,0,0,80,0",
                    R.string.column_latitude);
            insertDefaultSettings(database,
                    "1,'longitude',2,0,0,11,19,0,'doc_orders',0,0,0,80,0",
                    R.string.column_longitude);
        } catch (SQLException e) {
            // android.database.SQLException is unchecked, and catching it here skips every insert
            // after the failing one, while upgrade itself returns normally.
            logger.error("Failed to upgrade database", e);
        }
    }

    /**
     * Builds one column list and VALUES clause, appends the resource text in single quotes as
     * display_name, and runs it against default_column_settings first and then column_settings.
     * The values argument must hold exactly the fourteen SQL literals for align through wrap_text,
     * with text values already quoted.
     */
    private void insertDefaultSettings(SQLiteDatabase database, String values, int stringResourceId) {
        String insertItemWithId = "(align,column_name,decimal_scale,dynamic,from_new_line,layout,position,stretchable,`table`,type," +
                "visible,widget_type,width,wrap_text,display_name) VALUES(" + values + ",'" + LiteErp.getAppContext().getResources().getString(stringResourceId) + "')";
        database.execSQL("INSERT INTO default_column_settings " + insertItemWithId);
        database.execSQL("INSERT INTO column_settings " + insertItemWithId);
    }
}
