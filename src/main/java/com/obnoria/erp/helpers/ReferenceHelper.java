/*
 * Reads reference-table rows by their "code" column and builds ORDER BY clauses for reference
 * queries. Lookups go through SQLiteHelper, with the table name resolved by LiteErpOrmHelper.
 * getNameByCode builds on getCursorRecordByCode, which returns a cursor already on its first row,
 * or null. addSorting only rewrites the query string; the caller runs it.
 */
package com.obnoria.erp.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.ReferenceTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceHelper {

    private static final Logger logger = LoggerFactory.getLogger(ReferenceHelper.class);

    public static <T extends ReferenceTable> T getRecordByCode(Class<T> clazz, String code) {
        return SQLiteHelper.getRecordByField(clazz, "code", code);
    }

    /**
     * Returns a cursor on the first matching row, which the caller must close. When no row has the
     * code, it returns null and has already closed the cursor.
     */
    public static Cursor getCursorRecordByCode(Class<? extends ReferenceTable> clazz, String code) {
            String tableName = LiteErpOrmHelper.getTableName(clazz);
            Cursor cursor = SQLiteHelper.getCursorRecordByField(tableName, "code", code);
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
            return cursor;
    }

    /**
     * Returns null both when no row matches and when fieldName is not a column of the result. The
     * cursor is closed on both paths.
     */
    public static Double getDoubleFieldByCode(Class<? extends ReferenceTable> clazz, String code, String fieldName) {
        Double result = null;
        String tableName = LiteErpOrmHelper.getTableName(clazz);
        Cursor cursor = SQLiteHelper.getCursorRecordByField(tableName, "code", code);
        if (cursor.moveToFirst()) {
            int columnPosition = cursor.getColumnIndex(fieldName);
            if (columnPosition >= 0) {
                result = cursor.getDouble(columnPosition);
            }
        }
        cursor.close();
        return result;
    }

    public static String getNameByCode(Class<? extends ReferenceTable> clazz, String code) {
        String result;
        // try-with-resources skips closing a null resource, so an unknown code can return null
        // here without an extra check.
        try(Cursor cursor = getCursorRecordByCode(clazz, code)) {
            if(cursor == null)
                return null;
            result = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        }
        return result;
    }

    public static boolean isGroupPresence(String refName, String code) {
        // "group" is quoted because GROUP is an SQL keyword. A missing row gives false, and so
        // does a value of zero or less.
        String query = "SELECT \"group\" FROM " + refName + " WHERE code=?";
        SQLiteDatabase db = LiteErpOrmHelper.getInstance().getReadableDatabase();
        try(Cursor cursor = db.rawQuery(query, new String[]{code})){
            if(cursor.moveToFirst()){
                return cursor.getInt(0) > 0;
            }
        }
        return false;
    }

    public static String addSorting(String mainQuery, String mainFieldTableName, String fieldName, boolean asc, boolean groupAvailable, ColumnSettings fieldColumnSettings) {
        String result = mainQuery;
        String order = " ORDER BY ";

        int index = mainQuery.indexOf(order);
        // An existing ORDER BY is removed only when a new sort field is given; with a null
        // fieldName the query comes back unchanged. The clause is found only in upper case with
        // single spaces and at a position after the start of the query.
        if (index > 0) {
            if(fieldName == null) {
                return mainQuery;
            }
            logger.info("SQL already contains sorting. Removing it. SQL: {}", mainQuery);
            result = mainQuery.substring(0, index);
        }

        if(fieldName == null) {
            // With no sort field, the only ordering added is the group column in descending order,
            // and only when groupAvailable is set.
            if (groupAvailable)
                result += order + mainFieldTableName + ".\"group\"" + " DESC";
            return result;
        }

        if(groupAvailable)
            order = order + mainFieldTableName + ".\"group\"" + " DESC, ";

        String fullSortField = SQLiteHelper.getFullColumnNameFromSQL(fieldName, result, mainFieldTableName);

        // A name with a table prefix, or one already quoted, is used as it is. Any other name is
        // wrapped in double quotes, so code becomes "code".
        boolean hasPrefix = fullSortField.contains(".") || fullSortField.startsWith("\"");

        if (!hasPrefix)
            fullSortField = "\"" + fullSortField + "\"";

        result += order;

        // Example: type 1, ascending, groupAvailable set, table name t and resolved column t.code.
        // The query then ends with ORDER BY t."group" DESC, CAST(t.code AS INTEGER) ASC.
        if(fieldColumnSettings != null) {
            // types 1 and 3 sort as integers, type 2 as real numbers
            switch (fieldColumnSettings.getType()) {
                case 1, 3 -> result += "CAST(" + fullSortField + " AS INTEGER)";
                case 2 -> result += "CAST(" + fullSortField + " AS REAL)";
                default -> result += fullSortField;
            }
        }
        else
            result += fullSortField;

        if (asc)
            result += " ASC";
        else
            result += " DESC";

        return result;
    }
}
