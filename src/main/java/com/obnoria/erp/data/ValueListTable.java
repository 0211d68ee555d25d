/*
 * Row pairing a stored value with its display presentation under a generated id. Setters return
 * this for chaining, and validate hands the runtime class and table name to LiteErpOrmHelper.
 * FilterTableDialog subclasses it so its filter columns can be listed in a ValueListSpinner.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.field.DatabaseField;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.io.Serializable;

public class ValueListTable implements EmptyTable, Validated, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names of the columns that the unannotated fields below map to by default.
	 */
	public static final String VALUE = "value";
	public static final String PRESENTATION = "presentation";

	@DatabaseField(columnName = "_id", generatedId = true)
	protected long _id;
	@DatabaseField
	protected String value;
	@DatabaseField
	protected String presentation;

	@Override
	public long getId() {
		return _id;
	}

	public String getValue() {
		return value;
	}

	public ValueListTable setValue(String value) {
		this.value = value;
		return this;
	}

	public String getPresentation() {
		return presentation;
	}

	public ValueListTable setPresentation(String presentation) {
		this.presentation = presentation;
		return this;
	}

	@Override
	public void validate(String tableName) throws ValidateException {
		LiteErpOrmHelper.validateAllColumnsPresence(getClass(), tableName);
	}

}
