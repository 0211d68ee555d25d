/*
 * Copies a table from a separate SQLite file into the app's main database, either rebuilding it or
 * merging rows into it. installTable attaches the file under the alias update_db, validates the
 * incoming table for replace, and then runs the chosen steps in one transaction, detaching the
 * file in a finally block. The replace helpers read schema SQL from update_db.sqlite_master, so
 * they only work while the file is attached.
 */
package com.obnoria.erp.extensions.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoria.erp.data.ValidateException;
import com.obnoria.erp.data.Validated;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInstall {
	/**
	 * Alias for the attached source file; every query against the source puts it in front of the
	 * table names.
	 */
	private final static String UPDATE_DB_NAME = "update_db";
	private static final String TABLE_INFO = "PO_TablesInfo";

	private static Logger logger = LoggerFactory.getLogger(DbInstall.class);

	/**
	 * Rows are read from toTable in the attached file and written to fromTable in main.
	 */
	public void installTable(String fromDbPath, String fromTable, String toTable, InstallActionType action) throws ValidateException {
		SQLiteDatabase db = LiteErpOrmHelper.getInstance().getWritableDatabase();
		// ATTACH and DETACH stay outside the transaction because SQLite rejects both inside an
		// open transaction.
		db.execSQL("ATTACH DATABASE ? AS " + UPDATE_DB_NAME, new Object[]{fromDbPath});

		try {
			// Validation runs before the transaction, so a rejected table leaves main unchanged.
			if (action == InstallActionType.REPLACE)
				validateTable(fromTable, toTable);
			
			db.beginTransaction();
			try {			
				if (action == InstallActionType.REPLACE) {
					replaceTable(fromTable, toTable, db);
					createInfoTableIfNotExist(db);
					// Index statements from the source run unchanged, so they refer to toTable by
					// its source name; in the three-argument overload that name is also the name
					// of the recreated table.
					createIndexes(toTable, db);
					
					// SELECT * depends on the recreated table having the source's column order,
					// which holds because its CREATE statement was copied.
					db.execSQL("INSERT INTO main." + quoteIdentifier(fromTable) +
							" SELECT * FROM " +
							UPDATE_DB_NAME + '.' + quoteIdentifier(toTable));
				} else if (action == InstallActionType.UPDATE) {
					String[] fieldNames = SQLiteHelper.getColumnNames(UPDATE_DB_NAME, toTable);
					String fields = Utils.createStringWithSeparator(fieldNames, new String[]{"_id", "__id"}, ",");

					String sql;					
					// A source column __id points at an existing main row by its _id, so only
					// matched rows are updated and nothing is inserted. Example: a source row with
					// __id=5 overwrites main row _id=5, and a source row with __id=9 is ignored
					// when main has no _id 9.
					if (Arrays.asList(fieldNames).contains("__id")) {
						String destTable = "main." + quoteIdentifier(fromTable);
						String srcTable = UPDATE_DB_NAME + '.' + quoteIdentifier(toTable);
						
						String valTemplate = "{column}=(SELECT " +
								srcTable + ".{column}" +
								" FROM "+ srcTable +
								" WHERE " +	srcTable + ".__id=" + destTable + "._id)";
						StringBuilder valuesBuilder = new StringBuilder();
						
						boolean firstItem = true;
						for (String name : fieldNames) {
							if (name.equals("_id") || name.equals("__id"))
								continue;
							
							if (!firstItem)
								valuesBuilder.append(',');
							else
								firstItem = false;
														
							valuesBuilder.append(valTemplate.replace("{column}", name));
						}
						
						// WHERE EXISTS stops the subqueries from setting every column to NULL on
						// main rows that have no source match.
						sql = "UPDATE " + destTable + ' ' +
								"SET {sets} WHERE EXISTS (" +
								"SELECT " + fields +
								" FROM " + srcTable +
								" WHERE " + srcTable + ".__id=" + destTable + "._id)";								
						sql = sql.replace("{sets}", valuesBuilder);						
					} else {
						// Without __id, INSERT OR REPLACE adds the source rows, and where a row
						// clashes with a unique or primary key in main, the old row is deleted
						// first.
						sql = "INSERT OR REPLACE INTO main." + quoteIdentifier(fromTable) +
								" (" + fields + ") SELECT " +
								fields + " FROM " + UPDATE_DB_NAME +
								'.' + quoteIdentifier(toTable);
					}
					
					db.execSQL(sql);
				} else {
					// Throwing inside the transaction still runs both finally blocks, so nothing
					// is committed and the file is detached.
					throw new IllegalArgumentException("Illegal action: " + action);
				}
				
				SQLiteHelper.setTableCreationTime(db, fromTable, System.currentTimeMillis());
				SQLiteHelper.analyzeTable(fromTable);
				// Reached only if every step succeeded; otherwise endTransaction rolls back,
				// including the creation time.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.execSQL("DETACH DATABASE " + UPDATE_DB_NAME);
		}
	}
	
	public void installTable(String fromDbPath, String table, InstallActionType action) throws ValidateException {
		installTable(fromDbPath, table, table, action);
	}

	/**
	 * Looks up the model class by the main table name, and tables without one skip validation. The
	 * model checks the source table by its qualified update_db name, and reflection failures
	 * become a ValidateException.
	 */
	private void validateTable(String oTableName, String nTableName) throws ValidateException {
		Class<?> cls = LiteErp.getConfiguration().getOrmManager().getModelClass(oTableName);
		if (cls == null) return;
		
		Object object;
		try {
			object =cls.newInstance();
			if (object instanceof Validated)
				((Validated)object).validate(UPDATE_DB_NAME + '.' + nTableName);
		} catch (InstantiationException
				| IllegalAccessException e) {
			logger.error("Failed to validate table", e);
			throw new ValidateException(e.getMessage());
		}
	}

	/**
	 * If the source has no table with this name (compared case-insensitively), main is left
	 * untouched. Otherwise the main table is dropped when present and recreated in main under
	 * oTableName.
	 */
	private void replaceTable(String oTableName, String nTableName,
			SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT sql FROM " + UPDATE_DB_NAME + ".sqlite_master WHERE lower(tbl_name)=lower(?) AND type='table'",
				  new String[]{nTableName});
		
		if (c.getCount() > 0) {
			if (isTableExist(oTableName, db))
				db.execSQL("DROP TABLE main." + quoteIdentifier(oTableName));

			if (c.moveToFirst()) {
				do {
					// The arguments are passed in reverse of replaceTableName's parameter names,
					// so the source name is swapped for the main name.
					String createTableSql = replaceTableName(c.getString(0), nTableName, oTableName, "main.");					
					logger.debug("CreateTableSql: {}", createTableSql);
					db.execSQL(createTableSql);
				} while(c.moveToNext());
			}
		}
		
		c.close();
	}

	private boolean isTableExist(String tableName, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT sql FROM main.sqlite_master WHERE tbl_name=? AND type='table'",
					  new String[]{tableName});
		boolean res = c.getCount() > 0;
		c.close();

		return res;
	}

	private void createIndexes(String tableName, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT sql FROM " + UPDATE_DB_NAME + ".sqlite_master WHERE lower(tbl_name)=lower(?) AND type !='table'",
				  new String[]{tableName});
		
		if (c.moveToFirst()) {
			do {
				db.execSQL(c.getString(0));
			} while(c.moveToNext());
		}
		
		c.close();
	}

	/**
	 * Doubles any embedded double quotes and wraps the name in double quotes, e.g. Price"List
	 * becomes "Price""List".
	 */
	private static String quoteIdentifier(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/**
	 * Replaces the first occurrence of the old name, preferring a backquoted one. Example: CREATE
	 * TABLE `Goods` (...) with old Goods, new Items and prefix main. becomes CREATE TABLE
	 * main.`Items` (...).
	 */
	private String replaceTableName(String sql, String oTableName, String nTableName, String nTablePrefix) {
		String quotedOldName = '`' + oTableName + '`';
		String quotedNewName = '`' + nTableName + '`';
		if (sql.indexOf(quotedOldName) > 0) {
			return sql.replaceFirst(quotedOldName, nTablePrefix + quotedNewName);
		} else {
			return sql.replaceFirst(oTableName, nTablePrefix + quotedNewName);
		}
	}

	/**
	 * Copies the PO_TablesInfo definition from the source only when main lacks it; if neither
	 * database has it, nothing is created.
	 */
	private void createInfoTableIfNotExist(SQLiteDatabase db) {
		Cursor c = db.rawQuery(String.format("SELECT sql FROM main.sqlite_master WHERE tbl_name='%s' AND type='table'",
					  TABLE_INFO), null);

		if (c.getCount() == 0) {
			c.close();
			c = db.rawQuery(String.format("SELECT sql FROM " + UPDATE_DB_NAME + ".sqlite_master WHERE lower(tbl_name)=lower('%s') AND type='table'",
					  TABLE_INFO), null);
			
			if (c.moveToFirst()) {
				do {
					db.execSQL(c.getString(0).replace(TABLE_INFO, String.format("main.%s", TABLE_INFO)));
				} while(c.moveToNext());
				c.close();
			}
		}

		c.close();
	}
}
