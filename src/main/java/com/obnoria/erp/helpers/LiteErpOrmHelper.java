/*
 * Process-wide SQLite helper built on ORMLite plus reflection utilities for table classes.
 * createInstance obtains the shared helper through OpenHelperManager, and creation and upgrade of
 * the schema are handed to the current Configuration. The static methods resolve table names from
 * @DatabaseTable, predict the next AUTOINCREMENT id, and compare @DatabaseField columns against
 * the live schema through SQLiteHelper. Field walks start at the given class and recurse through
 * every superclass.
 */
package com.obnoria.erp.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.ValidateException;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database helper class used to manage the creation and upgrading of your database.
 */
public class LiteErpOrmHelper extends OrmLiteSqliteOpenHelper {

  public static String DATABASE_NAME = "liteerp.db";
  /**
   * Read by the one-argument constructor, so it must be assigned before createInstance;
   * SQLiteOpenHelper rejects versions below 1.
   */
  public static int DATABASE_VERSION;

  private static LiteErpOrmHelper instance = null;

  /**
   * Releasing first keeps OpenHelperManager's reference count balanced when the helper is
   * recreated, for example with a new version.
   */
  public static void createInstance(Context context) {
    if (instance != null) {
      OpenHelperManager.releaseHelper();
    }
    instance = OpenHelperManager.getHelper(context, LiteErpOrmHelper.class);
  }

  public static LiteErpOrmHelper getInstance() {
    return instance;
  }

  /**
   * OpenHelperManager.getHelper builds the helper through this Context constructor, using the
   * static name and version.
   */
  public LiteErpOrmHelper(Context context){
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public LiteErpOrmHelper(Context context, String databaseName, int databaseVersion) {
    super(context, databaseName, null, databaseVersion);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    // The schema itself comes from the configuration, so it must be loaded before the database is
    // first opened.
    LiteErp.getConfiguration().onDatabaseCreate(sqLiteDatabase, connectionSource);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource,
      int oldVer, int newVer) {
    LiteErp.getConfiguration().onDatabaseUpgrade(sqLiteDatabase, connectionSource, oldVer, newVer);
  }

  public static String getTableName(Class<?> tableClass) {
    DatabaseTable annotation = tableClass.getAnnotation(DatabaseTable.class);
    if (annotation != null) {
      return annotation.tableName();
    }
    return null;
  }

  /**
   * @param tableClass class associated with the table in the database
   * @return next auto-increment generated row ID
   */
  public static long getNextId(Class<? extends EmptyTable> tableClass) {
    SQLiteDatabase database = LiteErpOrmHelper.getInstance().getReadableDatabase();
    try (
        Cursor cursor = database.rawQuery(
            "SELECT seq FROM sqlite_sequence WHERE name=?",
            new String[] { getTableName(tableClass) }
        )
    ) {
      // Only the first row matters; the loop returns on it.
      while (cursor.moveToNext()) {
        return cursor.getLong(0) + 1;
      }
      // No records in table
      try (
          Cursor tableCursor = database.rawQuery(
              "SELECT * FROM sqlite_master WHERE tbl_name=?",
              new String[]{getTableName(tableClass)}
          )
      ) {
        // With no sequence row but the table present in sqlite_master, no id has been issued yet,
        // so the answer is 1; an unknown table falls through to the exception.
        if (tableCursor.getCount() > 0) {
          return 1;
        }
      }
    }

    throw new IllegalArgumentException(
        "Error getting sequence for table " + getTableName(tableClass)
    );
  }

  public static boolean hasColumn(Class<?> dataClass, String fieldName) {
    String tableName = getTableName(dataClass);
    return SQLiteHelper.hasColumn(tableName, fieldName);
  }

  public static String[] getColumnNames(Class<?> aClass) {
    String tableName = getTableName(aClass);
    return SQLiteHelper.getColumnNames(tableName);
  }

  /**
   * Drops one reference taken through OpenHelperManager.
   */
  public static void releaseNewHelper() {
    OpenHelperManager.releaseHelper();
  }

  /**
   * All data for validation should be prepared before entrance to this method.
   *
   * @param dataClass data class representing table.
   * @param tableName table name for information only.
   * @param columns list of columns from database.
   * @param errors error message of non-validation will be added to this buffer.
   */
  private static void validateAllColumnsPresence(Class<?> dataClass, String tableName, List<String> columns, StringBuffer errors) {
    // Only declared fields are read here; the recursion below adds inherited ones. An empty
    // columnName means ORMLite's default, the field name.
    for (Field field : dataClass.getDeclaredFields()) {
      DatabaseField annotation = field.getAnnotation(DatabaseField.class);
      if (annotation != null) {
        String columnName = annotation.columnName();
        if (columnName.equals("")) {
          columnName = field.getName();
        }
        if (!columns.contains(columnName)) {
          // Errors accumulate so one ValidateException lists every missing column.
          errors.append("Field '").append(columnName).append("' ").append(" isn't found in table ")
              .append(tableName).append(". ");
        }
      }
    }
    Class<?> superclass = dataClass.getSuperclass();
    if (superclass != null) {
      validateAllColumnsPresence(superclass, tableName, columns, errors);
    }
  }

  public static void validateAllColumnsPresence(final Class<?> dataClass, final String tableName) throws ValidateException {
    StringBuffer errors = new StringBuffer();
    String schema = null;
    // "aux.items" gives pos 3, schema "aux" and table "items"; "items" gives pos -1, so
    // substring(0) keeps the whole name and schema stays null.
    int pos = tableName.indexOf('.');
    String table = tableName.substring(pos + 1);
    if (pos >= 0) {
      schema = tableName.substring(0, pos);
    }
    List<String> columns = Arrays.asList(SQLiteHelper.getColumnNames(schema, table));
    validateAllColumnsPresence(dataClass, table, columns, errors);
    // Throws only if at least one column is missing; otherwise returns normally.
    if (errors.length() > 0) {
      throw new ValidateException(errors.toString());
    }
  }

  public static void validateColumnsPresence(final String[] fieldNames, final String tableName) throws ValidateException {
    StringBuilder errors = new StringBuilder();
    String schema = null;
    int pos = tableName.indexOf('.');
    String table = tableName.substring(pos + 1);
    if (pos >= 0) {
      schema = tableName.substring(0, pos);
    }

    List<String> columns = Arrays.asList(SQLiteHelper.getColumnNames(schema, table));
    for (String field : fieldNames) {
      // Names are matched exactly as given, with no annotation lookup and case-sensitive
      // comparison.
      if (!columns.contains(field)) {
        errors.append("Field '").append(field).append("'")
                .append("  isn't found in table ").append(table)
                .append(". ");
      }
    }
    if (errors.length() > 0) {
      throw new ValidateException(errors.toString());
    }
  }

  public static Map<String, Object> getColumnsValues(EmptyTable table) {
    Map<String, Object> values = new HashMap<>();
    try {
      getColumnsValues(table.getClass(), table, values);
    } catch (IllegalAccessException e) {
      // Reflection access problems become unchecked exceptions for the caller.
      throw new IllegalStateException(e);
    }

    return values;
  }

  /**
   * Get column names and values for implicit dataclass.
   *
   * @param dataClass data class
   * @param table table object
   * @param values map - result.
   * @throws IllegalAccessException can occur when object doesn't have immediate access.
   */
  private static void getColumnsValues(Class<?> dataClass, EmptyTable table, Map<String, Object> values) throws IllegalAccessException {
    for (Field field : dataClass.getDeclaredFields()) {
      DatabaseField annotation = field.getAnnotation(DatabaseField.class);
      if (annotation != null) {
        String columnName = annotation.columnName();
        if (columnName.equals("")) {
          columnName = field.getName();
        }

        // Needed to read private and protected entity fields.
        field.setAccessible(true);
        Object value = field.get(table);

        // Subclass fields are stored first, so a superclass field mapped to the same column name
        // overwrites the subclass value.
        values.put(columnName, value);
      }
    }

    Class<?> superclass = dataClass.getSuperclass();
    if (superclass != null) {
      getColumnsValues(superclass, table, values);
    }
  }
}
