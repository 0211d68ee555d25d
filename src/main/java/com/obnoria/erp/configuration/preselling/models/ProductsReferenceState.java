package com.obnoria.erp.configuration.preselling.models;

import com.obnoria.erp.models.MetadataWithTableState;

/**
 * Table state of a products reference plus the form it was shown in: 0 - table, 1 - tiles,
 * 2 - gallery. Saved in the session under "&lt;identifier&gt;state" by both twins, so the main menu
 * can reopen the form the user left.
 */
public class ProductsReferenceState extends MetadataWithTableState {

	private int viewType;

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
