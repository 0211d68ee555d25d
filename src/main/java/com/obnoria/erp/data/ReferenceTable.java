/*
 * Extends the flat reference row with a parent string and an integer group, read through the
 * HierarchyTable getters and set through chainable setters. The inherited validate covers these
 * columns too, since it passes the runtime class.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.field.DatabaseField;

public class ReferenceTable extends ReferenceNotHierarchyTable implements HierarchyTable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "parent")
	protected String parent;

	/**
	 * The defaultValue of 0 applies to rows inserted without this column, and an unset Java int is
	 * also 0.
	 */
	@DatabaseField(columnName = "group", defaultValue = "0")
	protected int group;

	@Override
	public String getParent() {
		return parent;
	}

	public ReferenceTable setParent(String parent) {
		this.parent = parent;
		return this;
	}

	@Override
	public int getGroup() {
		return group;
	}

	public ReferenceTable setGroup(int group) {
		this.group = group;
		return this;
	}

}
