/*
 * ORMLite row with a generated id, a name and a code. Setters return this for chaining, and
 * validate passes the runtime class and table name to LiteErpOrmHelper for a column-presence
 * check.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.field.DatabaseField;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

public class RelatedReferenceTable implements CodeTable, Validated {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "name";
	public static final String MAIN_REFERENCE_CODE = "main_reference_code";

	@DatabaseField(columnName = "_id", generatedId = true)
	protected long _id;
	/**
	 * With no columnName given, ORMLite takes the field name, so these columns are name and code,
	 * and name matches the NAME constant.
	 */
	@DatabaseField
	protected String name;
	@DatabaseField
	protected String code;

	@Override
	public long getId() {
		return _id;
	}

	@Override
	public String getCode() {
		return code;
	}

	public RelatedReferenceTable setCode(String code) {
		this.code = code;
		return this;
	}

	public String getName() {
		return name;
	}

	public RelatedReferenceTable setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public void validate(String tableName) throws ValidateException {
		LiteErpOrmHelper.validateAllColumnsPresence(getClass(), tableName);
	}
}
