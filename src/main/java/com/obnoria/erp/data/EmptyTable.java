/*
 * Common contract for persisted rows: each exposes its row id. Each can also read or write extra
 * columns that are not mapped fields, by querying its own table through SQLiteHelper and
 * LiteErpOrmHelper. Reads fetch the whole row by id and use the first of several candidate column
 * names that exists; writes run a raw UPDATE on the writable database.
 */
package com.obnoria.erp.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface EmptyTable extends Serializable {

    String ID = "_id";

    Logger logger = LoggerFactory.getLogger(EmptyTable.class);

    long getId();

    /**
     * Returns null when the row is not found or none of the names is a column. Names are tried in
     * order, so {a, b} reads a if present, otherwise b. Double, Integer, String and Boolean are
     * supported, and any other class throws IllegalArgumentException. A Boolean is read from an
     * integer column, where any non-zero value means true.
     */
    default Object getAdditionalFieldObject(String[] field, Class classField){
        try(Cursor cur = SQLiteHelper.getCursorRecordById(LiteErpOrmHelper.getTableName(getClass()), getId())) {
            if(cur.moveToFirst()){
                int columnIndex = -1;
                //get column index
                for(String fieldName: field){
                    columnIndex = cur.getColumnIndex(fieldName);
                    if(columnIndex >= 0 ) {
                        break;
                    }
                }
                if(columnIndex < 0) {
                    return null;
                }
                if (Double.class.isAssignableFrom(classField)) {
                    return cur.getDouble(columnIndex);
                } else if (Integer.class.isAssignableFrom(classField)) {
                    return cur.getInt(columnIndex);
                } else if (String.class.isAssignableFrom(classField)) {
                    return cur.getString(columnIndex);
                } else if(Boolean.class.isAssignableFrom(classField)){
                    return cur.getInt(columnIndex) != 0;
                } else {
                    //TODO support more variants if needed
                    throw new IllegalArgumentException("Class isn't supported: " + classField);
                }
            }
            return null;
        }
    }
    /**
     * Casts the generic result; it is null when the row or column is missing.
     */
    default Boolean getAdditionalFieldBoolean(String field){
        return (Boolean)getAdditionalFieldObject(new String[]{field}, Boolean.class);
    }

    default Double getAdditionalFieldDouble(String field){
        return (Double)getAdditionalFieldObject(new String[]{field}, Double.class);
    }

    /**
     * field goes into the SQL as a column name, so it must name an existing column; the value and
     * the id are bound. A SQLException is logged and returns false. A missing row updates nothing
     * but still returns true.
     */
    default boolean setAdditionalField(String field, double value){
        SQLiteDatabase db = LiteErpOrmHelper.getInstance().getWritableDatabase();
        String query = "UPDATE " + LiteErpOrmHelper.getTableName(getClass()) + " SET " + field + "=? WHERE _id=?";
        try {
            db.execSQL(query, new Object[]{value, getId()});
            return true;
        } catch (SQLException e) {
            logger.warn("Failed to update customer table. ", e);
            return false;
        }
    }
}
