/*
 * Serializable holder for a table's TableState; it starts with a fresh default state until one is
 * set.
 */
package com.obnoria.erp.models;

import com.obnoria.erp.widgets.tabletree.TableState;

import java.io.Serializable;

public class MetadataWithTableState implements Serializable{

	private TableState tableState = new TableState();

	public TableState getTableState() {
		return tableState;
	}

	public void setTableState(TableState tableState) {
		this.tableState = tableState;
	}

}
