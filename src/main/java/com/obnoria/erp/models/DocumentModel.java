/*
 * Holds one document while it is edited: its header record (a DocumentTable), its id, and new and
 * modified flags. The document is persisted through the EmptyTableDao that the ORM manager returns
 * for the metadata's table class. A document is started with newDocument or loaded with open, and
 * written with save, which inserts when isNew is set and updates otherwise. isNew is changed only
 * through setNew and restoreInstanceState. Line-item rows in sub-tables are linked through their
 * doc_id column; several instance methods filter on the current id, and static helpers take the
 * document id as an argument. This state is carried across recreation through saveInstanceState
 * and restoreInstanceState.
 */
package com.obnoria.erp.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.data.DocumentTableTable;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.data.ReferenceTable;
import com.obnoria.erp.data.SavedDocumentTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.metadata.Document;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentModel extends ModelBase {

	private static final Logger logger = LoggerFactory
			.getLogger(DocumentModel.class);
	/**
	 * The header record. It is null until it is set, created or loaded, and checkTable rejects a
	 * save while it is still null.
	 */
	private DocumentTable table;
	/**
	 * Set from the next free id in newDocument or from the argument in open. It is the doc_id used
	 * by the instance's sub-table queries and SQL builders, and it is 0 until one of those methods
	 * runs.
	 */
	private long id;
	private final EmptyTableDao dao;
	private boolean isNew;
	private boolean isModified;

	public DocumentModel(Document metadata) {
		super(metadata);
		dao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(metadata.getTableClass());
	}

	protected static EmptyTableDao getDocumentSubTablesDao(Class<? extends DocumentTableTable> subTableClass) {
		return LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(subTableClass);
	}

	protected EmptyTableDao getEmptyTableDao() {
		return dao;
	}

	public void setTable(DocumentTable table) {
		// The check goes in this direction: the argument's class must be the metadata table class
		// itself or a superclass of it. A subclass of the metadata class is rejected.
		if (!table.getClass().isAssignableFrom(getMetadata().getTableClass())) {
			throw new IllegalArgumentException(table.getClass().getName()
					+ " should be assignable from " + getMetadata().getTableClass());
		}

		this.table = table;
	}

	private void initTable(Class<? extends DocumentTable> tableClass) {
		try {
			this.table = tableClass.newInstance();
		} catch (IllegalAccessException | InstantiationException e) {

			throw new IllegalArgumentException(e);
		}
	}

	public Class<? extends DocumentTable> getTableClass() {
		// The DAO's class is cast without a check, so it is assumed to be a DocumentTable type.
		Class<?> cls = dao.getDaoClass();
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Class<? extends DocumentTable> tableClass = (Class<? extends DocumentTable>) cls;
		return tableClass;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DocumentTable getTable() {
		// The lazy instance comes from the no-argument constructor and gets no id, number or date,
		// unlike the record created by newDocument.
		if (table == null) {
			initTable((Class) getMetadata().getTableClass());
		}

		return table;
	}

	public void setModified(boolean modified) {
		isModified = modified;
	}

	public boolean isModified() {
		return isModified;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isNew() {
		return isNew;
	}

	protected void checkTable() throws DocumentException {
		if (table == null) {
			throw new DocumentException("Table isn't specified");
		}
	}

	@Override
	public Document getMetadata() {
		return (Document) super.getMetadata();
	}

	/**
	 * Creates the record from the DAO's class but does not insert it or set isNew. The number is
	 * the metadata prefix followed by the id; for example, prefix "INV-" and id 42 give "INV-42".
	 * The date is the current time in milliseconds. Failures of the id lookup are logged and
	 * converted into a generic DocumentException.
	 */
	public void newDocument() throws DocumentException {
		try {
			try {
				table = (DocumentTable) dao.getDaoClass().newInstance();
			} catch (Exception e) {
				throw new DocumentException("Error creating instance of " + dao.getDaoClass().toString());
			}
			this.id = LiteErpOrmHelper.getNextId(table.getClass());
			table.setNumber(String.format("%s%s", getMetadata().getPrefix(), id));
			table.setDateTime(System.currentTimeMillis());
		} catch (SQLiteException | IllegalArgumentException e) {
			logger.error("Error creating new document", e);
			throw new DocumentException("Error creating new document");
		}
	}

	public long getId() {
		return this.id;
	}

	/**
	 * id is assigned before the query runs, so it changes even if loading fails. When no row has
	 * this _id, an IllegalArgumentException is thrown and it is not converted into
	 * DocumentException. Only SQL errors are converted.
	 */
	public void open(long id) throws DocumentException {
		this.id = id;

		try {
			QueryBuilder<EmptyTable, Long> qb = getEmptyTableDao().getDao().queryBuilder();
			qb.where().eq("_id", id);

			List<EmptyTable> list = qb.query();
			if (list.isEmpty()) {
				throw new IllegalArgumentException("Error getting record by ID from "
						+ ReferenceTable.class.getName());
			}

			this.table = (DocumentTable) list.get(0);

		} catch (SQLException e) {
			logger.error("Error opening document with id: {}", id, e);
			throw new DocumentException(
					"Error opening document with id: " + id);
		}
	}

	/**
	 * The save timestamp is refreshed only for SavedDocumentTable records. isModified is cleared
	 * only after the create or update succeeds, because a failure throws before that point.
	 */
	public void save() throws DocumentException {
		checkTable();
		EmptyTableDao dao = getEmptyTableDao();
		if (table instanceof SavedDocumentTable) {
			((SavedDocumentTable) table).setSaveDateTime(System
					.currentTimeMillis());
		}
		if (isNew) {
			try {
				dao.getDao().create(table);
			} catch (SQLException e) {
				logger.error("Error while saving document into database", e);
				throw new DocumentException(
						"Error while saving document into database");
			}

		} else {
			try {

				dao.getDao().update(table);

			} catch (SQLException e) {
				logger.error("Error while updating document into database", e);
				throw new DocumentException(
						"Error while updating document into database");
			}
		}
		isModified = false;
	}

	public DocumentTable getDocumentTableById(long id) {
		try {
			// Returns null both when no row has this id and when the query fails.
			return (DocumentTable) dao.getDao().queryForId(id);
		} catch (SQLException e) {
			logger.error("Failed to get document table by ID: {}", id, e);
			return null;
		}
	}

	public EmptyTable getSubTableRecordById(Class<? extends DocumentTableTable> val, long id) {
		try {
			// Returns null both when the sub-table has no row with this id and when the query
			// fails.
			return (EmptyTable) getDocumentSubTablesDao(val).getDao().queryForId(id);
		} catch (SQLException e) {
			logger.error("Failed to get sub table record by ID: {}", id, e);
			return null;
		}
	}

	/**
	 * Loads every row linked to documentId, collects their ids, and removes them with a single
	 * deleteIds call.
	 */
	public void deleteSubTableRecords(Class<? extends DocumentTableTable> subTableClass, long documentId) throws DocumentException {
		List<EmptyTable> subTableRecords = getSubTablesRecords(subTableClass, documentId);
		List<Long> recordIds = new ArrayList<Long>();
		for (EmptyTable record : subTableRecords) {
			recordIds.add(record.getId());
		}

		deleteSubTableRecords(subTableClass, recordIds.toArray(new Long[]{}));
	}

	public void deleteSubTableRecords(Class<? extends DocumentTableTable> val, Long[] id) throws DocumentException {
		List<Long> ids = new ArrayList<Long>(Arrays.asList(id));
		try {
			getDocumentSubTablesDao(val).getDao().deleteIds(ids);
		} catch (SQLException e) {
			// The log and the exception report this model's document id, not the ids of the
			// records being deleted.
			logger.error("Error deleting document table record with id: {}", this.id, e);
			throw new DocumentException(
					"Error deleting document table record with id: " + this.id);
		}
	}

	public void deleteSubTableRecord(Class<? extends DocumentTableTable> val, long id) throws DocumentException {
		deleteSubTableRecords(val, new Long[]{id});
	}

	public List<EmptyTable> getSubTablesRecords(Class<? extends DocumentTableTable> tableClass) {
		// Uses the current document id, so before newDocument or open it queries doc_id 0.
		return getSubTablesRecords(tableClass, id);
	}

	public long getSubTablesRecordsCount(Class<? extends DocumentTableTable> tableClass) {
		QueryBuilder<EmptyTable, Long> qb = getDocumentSubTablesDao(tableClass)
				.getDao().queryBuilder();
		try {
			// Counts the rows in the database without loading them into memory.
			return qb.where()
					.eq("doc_id", id).countOf();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static List<EmptyTable> getSubTablesRecords(
			Class<? extends DocumentTableTable> tableClass, Long docId) {
		QueryBuilder<EmptyTable, Long> qb = getDocumentSubTablesDao(tableClass)
				.getDao().queryBuilder();
		try {
			return qb.where()
					.eq("doc_id", docId).query();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gets table ids for specified doc id. Use this function to reduce memory
	 * consuming.
	 */
	public List<Long> getSubTablesIds(
			Class<? extends DocumentTableTable> tableClass) {
		LiteErpOrmHelper ormLiteSqliteOpenHelper = LiteErpOrmHelper.getInstance();
		SQLiteDatabase db = ormLiteSqliteOpenHelper.getReadableDatabase();
		// Raw SQL bypasses the ORM and reads only the _id column. The table name is resolved from
		// the class and concatenated into the statement, while the document id is bound as a
		// string parameter. The cursor is closed by try-with-resources.
		try (Cursor cursor = db.rawQuery("SELECT _id FROM "
				+ LiteErpOrmHelper.getTableName(tableClass) + " WHERE doc_id=?",
				new String[] { Long.toString(id) })) {
			List<Long> result = new ArrayList<Long>(cursor.getCount());
			while (cursor.moveToNext()) {
				result.add(cursor.getLong(0));
			}
			return result;
		}
	}

	public static void createSubTablesRecords(Class<? extends DocumentTableTable> tableClass,
											List<EmptyTable> records) {
		// A null or empty list is a no-op, so no DAO is looked up in that case.
		if (records == null || records.isEmpty()) {
			return;
		}
		EmptyTableDao ds = getDocumentSubTablesDao(tableClass);
		// Creation stops at the first failure and the error is rethrown, so earlier rows stay
		// inserted.
		try {
			for (EmptyTable record : records) {
				ds.getDao().create(record);
			}
		} catch (SQLException e) {
			logger.error("Failed to create sub-table records", e);
			throw new IllegalStateException(e);
		}
	}

	public String getSubTableSqlNoHierarchy(String val) {
		// val is concatenated unchanged, so it must be a table name. The document id is inlined as
		// a number into the statement.
		return "SELECT * FROM " + val + " WHERE doc_id=" + getId();
	}

	public String getSubTableSqlWithHierarchy(String val) {
		// The ? placeholder is left for the caller to bind to the parent value.
		return "SELECT * FROM " + val + " WHERE doc_id=" + getId() + " AND parent"
				+ "=?";
	}

	public String getSubTableSqlParent(String val) {
		// The ? placeholder is left for the caller to bind to the code value.
		return "SELECT * FROM " + val + " WHERE doc_id=" + getId() + " AND code=?";
	}

	// -------------------------- Saving Instance state logic ---------------------------------

	@Override
	public void saveInstanceState(Bundle outState) {
		super.saveInstanceState(outState);
		// These keys must match the ones read back in restoreInstanceState. The header record is
		// stored as a Serializable, so it travels with the Bundle.
		outState.putLong("model_id",id);
		outState.putSerializable("model_table", table);
		outState.putBoolean("model_new", isNew);
		outState.putBoolean("model_modified", isModified);
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		// If a key is missing, the Bundle getters return their defaults: 0, false, or null for the
		// table. A null table then makes save fail in checkTable.
		id = savedInstanceState.getLong("model_id");
		table = (DocumentTable) savedInstanceState.getSerializable("model_table");
		isNew = savedInstanceState.getBoolean("model_new");
		isModified = savedInstanceState.getBoolean("model_modified");
	}
}
