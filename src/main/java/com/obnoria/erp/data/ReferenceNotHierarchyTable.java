/*
 * ORMLite row with a generated id, a name and an indexed code column. Its setters return this so
 * calls can be chained, and validate asks LiteErpOrmHelper to check its columns against the named
 * table.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.field.DatabaseField;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

public class ReferenceNotHierarchyTable implements EmptyTable, Validated {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "name";

	@DatabaseField(columnName = "_id", generatedId = true)
	protected long _id;
	@DatabaseField(columnName = "name")
	protected String name;
	@DatabaseField(columnName = "code", index = true)
	protected String code;

	@Override
	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public String getName() {
		return name;
	}

	public ReferenceNotHierarchyTable setName(String name) {
		this.name = name;
		return this;
	}

	public String getCode() {
		return code;
	}

	public ReferenceNotHierarchyTable setCode(String code) {
		this.code = code;
		return this;
	}

	@Override
	public void validate(String tableName) throws ValidateException {
		// Passes getClass() rather than this class literal, so a subclass such as ReferenceTable
		// is checked with its extra columns as well.
		LiteErpOrmHelper.validateAllColumnsPresence(getClass(), tableName);
	}

}
