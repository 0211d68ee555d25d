/*
 * Turns SQLite rows into maps from column name to value. getCursorTags converts the current row of
 * any cursor. getReferenceTags runs a query for a row selected by its code column and passes that
 * row to getCursorTags.
 */
package com.obnoria.erp.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkHelper {
  private static final Logger logger = LoggerFactory.getLogger(ChunkHelper.class);

  /**
   * Reads only the row the cursor is positioned on, so the caller must move it first. INTEGER
   * becomes Long and FLOAT becomes Double; every other type, including NULL, goes through
   * getString. If two columns share a name, the later column's value wins.
   */
  public static Map<String, Object> getCursorTags(Cursor cursor) {
    Map<String, Object> tags = new HashMap<>();
    String[] columnNames = cursor.getColumnNames();
    for (int i = 0; i < columnNames.length; i++) {
      String columnName = columnNames[i];
      switch (SQLiteHelper.getFieldType(cursor, i)) {
        case Cursor.FIELD_TYPE_INTEGER:
          Long longValue = cursor.getLong(i);
          tags.put(columnName, longValue);
          break;

        case Cursor.FIELD_TYPE_FLOAT:
          Double doubleValue = cursor.getDouble(i);
          tags.put(columnName, doubleValue);
          break;

        default:
          String value = cursor.getString(i);
          tags.put(columnName, value);
      }
    }
    return tags;
  }

  public static Map<String, Object> getReferenceTags(String tableName, String code) {
    LiteErpOrmHelper databaseHelper = LiteErpOrmHelper.getInstance();
    SQLiteDatabase db = databaseHelper.getReadableDatabase();

    // The table name is concatenated into the SQL while code is bound as a parameter; when several
    // rows match, only the first is read.
    String sql = "SELECT * FROM " + tableName + " WHERE code=?";
    try (Cursor cursor = db.rawQuery(sql, new String[] { code })) {
      if (!cursor.moveToFirst()) {
        logger.error("Record with code " + code + " isn't found in table " + tableName);
        // A missing code yields an empty map rather than an exception; try-with-resources closes
        // the cursor on every path.
        return Collections.emptyMap();
      }
      return ChunkHelper.getCursorTags(cursor);
    }
  }
}
