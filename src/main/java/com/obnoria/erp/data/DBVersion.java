/*
 * A single database upgrade step. Implementations make their changes in upgrade, which receives
 * both the raw SQLite database and the ORMLite connection. The default insertColumnSettings writes
 * one column setting into both the default and the regular column settings tables. In each table
 * it places the setting after the highest existing position for its table and layout.
 */
package com.obnoria.erp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

public interface DBVersion {

    void upgrade(SQLiteDatabase db, ConnectionSource connectionSource);

    /**
     * Inserts into default_column_settings first, then column_settings. Position is recomputed for
     * each table, so the two rows can get different positions, and the passed object keeps the
     * second one.
     */
    default void insertColumnSettings(SQLiteDatabase db, ColumnSettings columnSettings) {
        insertColumnSettings(db, DefaultColumnSettings.TABLE_NAME, columnSettings);
        insertColumnSettings(db, ColumnSettings.TABLE_NAME, columnSettings);
    }

    private void insertColumnSettings(SQLiteDatabase db, String tableName, ColumnSettings columnSettings) {
        // Overwrites the object's position, so any position the caller set is ignored.
        columnSettings.setPosition(getNextPosition(db, tableName, columnSettings.getTable(), columnSettings.getLayout()));
        db.insert(tableName, null, toContentValues(columnSettings));
    }

    private ContentValues toContentValues(ColumnSettings columnSettings) {
        ContentValues cv = new ContentValues();
        cv.put(ColumnSettings.TABLE_WITH_QUOTES, columnSettings.getTable());
        cv.put(ColumnSettings.LAYOUT, columnSettings.getLayout());
        cv.put(ColumnSettings.COLUMN_NAME, columnSettings.getColumnName());
        cv.put(ColumnSettings.DISPLAY_NAME, columnSettings.getDisplayName());
        // Booleans are written as 1 or 0, because SQLite has no boolean type.
        cv.put(ColumnSettings.VISIBLE, columnSettings.isVisible() ? 1 : 0);
        cv.put(ColumnSettings.WIDTH, columnSettings.getWidth());
        cv.put(ColumnSettings.STRETCHABLE, columnSettings.isStretchable() ? 1 : 0);
        cv.put(ColumnSettings.WRAP_TEXT, columnSettings.isWrapText() ? 1 : 0);
        cv.put(ColumnSettings.FROM_NEW_LINE, columnSettings.isFromNewLine() ? 1 : 0);
        cv.put(ColumnSettings.POSITION, columnSettings.getPosition());
        cv.put(ColumnSettings.ALIGN, columnSettings.getAlign());
        cv.put(ColumnSettings.TYPE, columnSettings.getType());
        cv.put(ColumnSettings.DECIMAL_SCALE, columnSettings.getDecimalScale());
        cv.put(ColumnSettings.WIDGET_TYPE, columnSettings.getWidgetType());
        cv.put(ColumnSettings.DYNAMIC, columnSettings.isDynamic() ? 1 : 0);
        return cv;
    }

    /**
     * Returns one more than the highest position for this table and layout; for example, positions
     * 1, 4 and 7 give 8. With no matching rows MAX yields NULL, so the result is 1. The table name
     * is concatenated into the SQL, while the filter values are bound.
     */
    private int getNextPosition(SQLiteDatabase db, String tableName, String table, int layout) {
        try (Cursor cursor = db.rawQuery("SELECT MAX(" + ColumnSettings.POSITION + ")" +
                " FROM " + tableName +
                " WHERE " + ColumnSettings.TABLE_WITH_QUOTES + " = ?" +
                " AND " + ColumnSettings.LAYOUT + " = ?", new String[]{table, String.valueOf(layout)})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0) + 1;
            }
        }
        return 1;
    }
}
