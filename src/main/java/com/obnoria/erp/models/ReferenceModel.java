/*
 * Builds SQL templates for reading a reference table through its assigned EmptyTableDao, and loads
 * single records either through that DAO or through a raw query. setDaoModel must run before the
 * template methods, because they read the table name from the DAO. The templates filter on
 * parent=? for the caller to bind, and getSqLTemplateWithoutHierarchy rewrites that filter to list
 * rows whose group column is 0.
 */
package com.obnoria.erp.models;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.data.ReferenceTable;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.metadata.Reference;

public class ReferenceModel extends ModelBase
{

	public static String topParentCode = "";

	protected EmptyTableDao dao;

	public ReferenceModel(Reference metadata)
	{
		super(metadata);
	}

	@Override
	public Reference getMetadata()
	{
		return (Reference) super.getMetadata();
	}

	/**
	 * Uses the DAO's class when one is set. Otherwise it queries the metadata's table by _id and
	 * fills a ReferenceTable with code and name. Returns null when no row matches or when the
	 * table lacks a code or name column.
	 */
	public EmptyTable getRecordById(Long id)
	{

		if (getDaoModel() != null && getDaoModel().getDaoClass() != null)
		{
			return SQLiteHelper.getRecordById(getDaoModel().getDaoClass(), id);
		} else
		{
			ReferenceTable emptyTable = null;
			try (Cursor cursor = LiteErpOrmHelper.getInstance().getReadableDatabase()
					.rawQuery(this.getSqlSelectAll(getMetadata().getTableName()) + " WHERE " + getMetadata().getTableName() + "._id = " + id, null))
			{

				if (cursor.moveToFirst())
				{	
					emptyTable = new ReferenceTable();
					emptyTable.setId(id);
								
					int columnCode = cursor.getColumnIndex("code");
					int columnName = cursor.getColumnIndex("name");
					
					if (columnCode != -1 && columnName != -1) 
					{
						emptyTable.setCode(cursor.getString(columnCode))
						.setName(cursor.getString(columnName));
					}
					else
					{
						return null;
					}
				}
			}

			return emptyTable;
		}

	}

	/**
	 * For example, ("prices", "_id") gives "prices__id", the alias under which joined columns
	 * appear.
	 */
	public static String getAsJoinFieldName(String tableName, String fieldName)
	{
		return tableName + "_" + fieldName;
	}

	protected StringBuilder appendJoinTableField(StringBuilder sqlTemplate, String tableName, String fieldName)
	{
		sqlTemplate.append(',');
		sqlTemplate.append(tableName).append('.').append(fieldName);
		sqlTemplate.append(" AS ").append(getAsJoinFieldName(tableName, fieldName));

		return sqlTemplate;
	}

	public String getSqlTemplateForTable()
	{
		String tableName = dao.getTableName();
		return "SELECT " + tableName + ".* FROM " + tableName +
				" WHERE " + tableName + ".parent=?";
	}

	/**
	 * Selects the DAO table's columns plus each joinFields column of joinTableName, aliased by
	 * getAsJoinFieldName. The join is a LEFT JOIN on docId and matching code, so rows without a
	 * match keep null join columns. The join table's _id is added once whether or not it was
	 * requested.
	 */
	public String getSqlTemplateForTable(String joinTableName, long docId, String[] joinFields)
	{
		String tableName = dao.getTableName();
		StringBuilder sqlTemplate = new StringBuilder();
		boolean idIncluded = false;

		sqlTemplate.append("SELECT ").append(SQLiteHelper.getTableColumnsForSQL(tableName));

		for (String joinField : joinFields)
		{
			sqlTemplate = appendJoinTableField(sqlTemplate, joinTableName, joinField);

			if ("_id".equals(joinField))
			{
				idIncluded = true;
			}
		}

		if (!idIncluded)
		{
			sqlTemplate = appendJoinTableField(sqlTemplate, joinTableName, "_id");
		}

		sqlTemplate.append(" FROM ").append(tableName).append(" LEFT JOIN ").append(joinTableName);
		sqlTemplate.append(" ON ").append(joinTableName).append(".doc_id=").append(docId);
		sqlTemplate.append(" AND ").append(joinTableName).append(".code=").append(tableName).append(".code");
		sqlTemplate.append(" WHERE ").append(tableName).append(".parent=?");

		return sqlTemplate.toString();
	}

	/**
	 * Cuts the template at its last "WHERE " and puts a group = 0 filter in its place, dropping
	 * the parent=? condition and its parameter. For example, "... WHERE t.parent=?" becomes "...
	 * WHERE t."group"=0". group is quoted because it is an SQL keyword. Throws when the template
	 * has no WHERE.
	 */
	public String getSqLTemplateWithoutHierarchy(String sqlTemplate)
	{
		int i = sqlTemplate.lastIndexOf("WHERE ");

		if (i < 0)
		{
			throw new IllegalArgumentException("SQL template doesn't contain WHERE word; " + sqlTemplate);
		}

		String template = sqlTemplate.substring(0, i) + "WHERE "
				+ dao.getTableName()
				+ ".\"group\"=0";

		return template;
	}

	public String getSqlSelectAll(String tableName)
	{
		return "SELECT * FROM " + tableName;
	}

	public void setDaoModel(EmptyTableDao dao)
	{
		this.dao = dao;
	}

	public EmptyTableDao getDaoModel()
	{
		return dao;
	}


	/**
	 * Null until setDaoModel supplies a DAO.
	 */
	public Dao<EmptyTable, Long> getDao()
	{
		if (dao == null)
		{
			return null;
		} else
		{
			return dao.getDao();
		}
	}
}
